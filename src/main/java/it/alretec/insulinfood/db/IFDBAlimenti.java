package it.alretec.insulinfood.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.Alimento;
import it.alretec.insulinfood.hyperhuranium.Porzione;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Food catalogue access over the shared database; a single instance per process, created on first
 * use with the supported locale.
 */
public class IFDBAlimenti extends IFDBManager {
	
	private static IFDBAlimenti mInstance = null;
	
	/**
	 * Returned as the base type; callers needing the food queries use getAlimentiInstance.
	 */
	public static IFDBManager getInstance( Context ctx ) {
		
		return getAlimentiInstance( ctx );
	}

	private IFDBAlimenti(Context ctx, String localePrefix) {
		
		super(ctx, localePrefix);
	}
	
	/**
	 * Takes the manager lock before checking and creating the instance, so concurrent first calls
	 * build only one object; the locale is fixed by the first caller's context.
	 */
	public static IFDBAlimenti getAlimentiInstance(Context ctx) {
		
		IFDBManager.getLock();
		
		String supportedLocale;
		
        if (mInstance == null) {

        	supportedLocale = IFHelper.getSupportedLocale(ctx);
			
			mInstance = new IFDBAlimenti(ctx, supportedLocale);
		}
        
        return mInstance;
	}
	
	// Metodo che recupera l'elenco degli Alimenti passata un filtro o nessuno
	// isUserFood = true restituisce solo gli alimenti inseriti dall'utente e redatti a partire da 4000000
	public ArrayList<Alimento> getFoods( String filter, boolean isUserFood ) {	
		
		ArrayList<Alimento> aList = new ArrayList<Alimento>();
		
		// Costruzione clausula WHERE per SQL
		String selection = "WHERE ar._id>0";
		
		// Se e' stato passato un filtro lo divido in parti con spazio
		// universale carattere di separazione delle parole
		if( filter != null ) {
		    
			// Splitting on single spaces means two consecutive spaces yield an empty word, giving
			// LIKE '%%', which matches every row and so narrows nothing.
			TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
			
		    // Set the string to be split
		    splitter.setString(filter);
		    
		    // Build the selection on the fly (apici raddoppiati per l'SQL)
		    for(String word: splitter) {
		        // Each word adds its own AND, so every word must appear somewhere in the
		        // description, in any order; "pane latte" matches "latte e pane".
		        selection = selection + " AND ar.Descrizione LIKE '%" + word.replace( "'", "''" ) + "%'";
		    }
			
		}
		
		if ( isUserFood ) {
			
			// User foods are numbered from 4000000 upward by insertFood, so this bound isolates
			// them from catalogue rows.
			selection = selection + " AND ar._id>=4000000";
		}
		
		// LEFT JOIN keeps foods with no AlimDati row; their Ins and InsCHO are read as 0 by
		// getFloat on NULL.
		String sql = "SELECT " +
				"ar._id AS _id, " +
				"ar.Descrizione AS Descrizione, " +
				"ar.PresenzaFoto AS PresenzaFoto, " +
				"ar.IdCategoria AS IdCategoria, " +
				"ar.IsEditable AS IsEditable, " +
				"ar.photoSample AS photoSample, " +
				"ad.Ins AS InsLip, " +
				"ad.InsCHO AS InsCHO " +
				"FROM AlimRic ar LEFT JOIN AlimDati ad ON ar._id = ad._id " +
				selection + " " +
				"ORDER BY ar.Descrizione;";
		
		// Column indexes read below follow the SELECT order; adding or moving a column shifts them
		// all.
		Cursor cur = mDb.rawQuery( sql, null );
		
		cur.moveToFirst();
		
		while( !cur.isAfterLast() ) {
			
			Alimento alimento = new Alimento();
			alimento.setId( cur.getLong(0) );
			alimento.setDescrizione( cur.getString(1) );
			alimento.setPresenzaFoto( cur.getInt(2) );
			alimento.setCategoryId( cur.getLong(3) );
			alimento.setIsEditable( cur.getInt(4) == 1 );
			alimento.setPhotoSample( cur.getInt(5) == 1 );
			alimento.setInsLip( cur.getFloat(6) );
			alimento.setInsCHO( cur.getFloat(7) );
			aList.add( alimento );
			cur.moveToNext();
		}
		
		cur.close();
		
		return aList;
	}
	
	// Metodo che recupera l'alimento di riferimento per id
	public Alimento getFood( long id ) {
		
		Alimento alimento = null;
		
		// Precarico i dati delle porzioni predefinite
		Cursor cur =  mDb.query(	
				"PorzioniAdv", 											// Table
				new String[] {"IdAlim", "Seq", "Msre_Desc", "Gm_Wgt", "DescrQt"}, 	// Columns
				"IdAlim=" + id,										// Query
				null, 																	// SelectionArgs
				null, 																	// GroupBy
				null, 																	// Having
				null 																	// OrderBy
		);
		
		// Portion rows are loaded first; with none, porzioni stays null rather than an empty
		// array.
		int portionCount = cur.getCount();
		
		Porzione[] porzioni = null;
		
		if ( portionCount > 0 ) {
			porzioni = new Porzione[portionCount];
		}

		Porzione porzione;
		
		cur.moveToFirst();
		
		int i = 0;
		
		// Looping on the count, not isAfterLast, keeps the array index and cursor position in
		// step.
		while( i < portionCount ) {
			
			porzione = new Porzione();
			porzione.mIdAlim	= cur.getLong(0);
			porzione.mSeq 		= cur.getInt(1);
			porzione.mDesc 		= cur.getString(2);
			porzione.mWeight 	= cur.getFloat(3);
			porzione.mDescQt    = cur.getInt( 4 );
			
			porzioni[i] = porzione;
				
			cur.moveToNext();		
			
			i++;
		}
		cur.close();
		
		// Recupero l'alimento di riferimento
		cur =  mDb.query(
				"AlimRic", 																								// Table
				new String[] {"_id", "Descrizione", "Quantum", "S", "M", "L", "PresenzaFoto", "DescPorzione", 
						"IdCategoria", "IsEditable", "ValMin", "ValMax", "ratioGr", "photoSample"},     	// Columns
				"_id=" + Long.toString( id ),																			// Query
				null, 																									// SelectionArgs
				null, 																									// GroupBy
				null, 																									// Having
				null 																									// OrderBy
		);
		
		// Only an exact single match builds the food; no row returns null, and portions already
		// read are discarded.
		if ( cur.getCount() == 1 ) {
			
			cur.moveToFirst();
			
			alimento = new Alimento();
			alimento.setId( cur.getLong(0) );
			alimento.setDescrizione( cur.getString(1) );
			alimento.setQuantum( cur.getFloat(2) );
			
			// Small, medium and large quantities, stored in that order in the array.
			float qtValues[] = new float[] { cur.getFloat(3), cur.getFloat(4), cur.getFloat(5) };
			
			alimento.setQTValues( qtValues );
			alimento.setPresenzaFoto( cur.getInt(6) );
			alimento.setDescPorzione( cur.getString(7) );
			alimento.setCategoryId( cur.getLong(8) );
			alimento.setIsEditable( cur.getInt(9) == 1 );
			alimento.setValMin( cur.getFloat(10) );
			alimento.setValMax( cur.getFloat(11) );
			alimento.setPorzioni( porzioni );
			alimento.setRatio( cur.getFloat(12) );
			alimento.setPhotoSample( cur.getInt(13) == 1 );
			
			cur.close();
		}
		else {
			
			cur.close();
		}
		return alimento;
	}
	
	// Metodo che carica i dati nutrizionali dell'alimento dalla tabella AlimDati
	public void loadFoodData( Alimento food ) {
		
		Cursor cur = mDb.query(
				"AlimDati",																									// Table
				new String[] {"Calorie", "Alcool", "Proteine", "Lipidi", "Glicidi", "Amido", "GlicSol", "FibraTot", 
						"indiceGlicemico", "caricoGlicemico", "choPerIG", "Colesterolo", "Sodio", "Potassio", "Ins", "InsCHO" },   	// Columns
				"_id=" + Long.toString( food.getId() ),																				// Query
				null, 																										// SelectionArgs
				null, 																										// GroupBy
				null, 																										// Having
				null 																										// OrderBy
		);
		
		// With no AlimDati row the food object is left unchanged.
		if ( cur.getCount() == 1 ) {
			cur.moveToFirst();
			
			food.setCalorie( cur.getFloat(0) );
			food.setAlcool( cur.getFloat(1) );
			food.setProteine( cur.getFloat(2) );
			food.setLipidi( cur.getFloat(3) );
			food.setGlicidi( cur.getFloat(4) );
			food.setAmido( cur.getFloat(5) );
			food.setGlicSol( cur.getFloat(6) );
			food.setFibraTot( cur.getFloat(7) );
			food.setIndiceGlicemico( cur.getFloat(8) );
			food.setCaricoGlicemico( cur.getFloat(9) );
			food.setCHOPerIG( cur.getFloat(10) );
			food.setColesterolo( cur.getFloat(11) );
			food.setSodio( cur.getFloat(12) );
			food.setPotassio( cur.getFloat(13) );
			food.setInsLip( cur.getFloat(14) );
			food.setInsCHO( cur.getFloat(15) );
		}
		cur.close();
	}
	
	// Metodo per aggiornare i dati Ins e InsCHO del db alimenti 
	public void updateInsCHO( long foodId, float lipIns, float choIns ) {
		
		ContentValues cv = new ContentValues();
		cv.put( "Ins", lipIns );
		cv.put( "InsCHO", choIns );
		mDb.update( "AlimDati", cv, "_id = " + foodId, null );
	}
	
	// Metodo per incrementare il contatore delle volte che l'alimento viene aggiunto tra i preferiti
	public void insertPreferito( long id ) {
		
		// A missing row leaves the counter at 0, so the update below touches nothing and the food
		// stays absent.
		Cursor cur =  mDb.query( "AlimRic", new String[] { "isPreferito" }, "_id=" + Long.toString( id ), null, null, null, null );
		
		int prefCounter = 0;
		
		if ( cur.getCount() == 1 ) {
			
			cur.moveToFirst();
			
			prefCounter = cur.getInt(0);
			
		}
		cur.close();
		
		// The counter grows on every call; higher values rank first in getPreferiti.
		prefCounter++;
		
		ContentValues cv = new ContentValues();
		cv.put( "isPreferito", prefCounter );
		mDb.update( "AlimRic", cv, "_id = " + id, null );
		
		// The re-read value is not returned or used.
		cur =  mDb.query( "AlimRic", new String[] { "isPreferito" }, "_id=" + Long.toString( id ), null, null, null, null );
		
		if ( cur.getCount() == 1 ) {
			
			cur.moveToFirst();
			
			prefCounter = cur.getInt(0);
			
		}
		cur.close();
	}
	
	// Metodo per azzerare il contatore delle volte che l'alimento viene aggiunto tra i preferiti
	public void removePreferito( long id ) {
		
		ContentValues cv = new ContentValues();
		cv.put( "isPreferito", 0 );
		mDb.update( "AlimRic", cv, "_id = " + id, null );
	}
	
	// Metodo che recupera i primi X (dove X dipende dai settaggi) alimenti tra i preferiti (quelli con isPreferiti > 0 ordinati positivamente)	
	public ArrayList<Alimento> getPreferiti( int limit ) {	
		
		ArrayList<Alimento> aList = new ArrayList<Alimento>();
		
		// Uso un Subquery perche' voglio gli alimenti con maggiore criterio di preferenza isPreferito
		// poi al suo interno riordino i dati in base all'ordine alfabetico
		String sql = "SELECT * " +
				"FROM (" +
					"SELECT " +
					"ar._id AS _id, " +
					"ar.Descrizione AS Descrizione, " +
					"ar.PresenzaFoto AS PresenzaFoto, " +
					"ar.IdCategoria AS IdCategoria, " +
					"ar.IsEditable AS IsEditable, " +
					"ar.photoSample AS photoSample, " +
					"ad.Ins AS InsLip, " +
					"ad.InsCHO AS InsCHO " +
					"FROM AlimRic ar " +
					"LEFT JOIN AlimDati ad ON ar._id = ad._id " +
					"WHERE ar.isPreferito > 0 AND ar._id > 0 " +	// Mi assicuro che abbia una priorita' e un id positivo
					"ORDER BY ar.isPreferito DESC, " +
					"ar.Descrizione ASC " +
					"LIMIT " + limit +
				") AS temp " +
				"ORDER BY Descrizione ASC;";
		
		Cursor cur = mDb.rawQuery( sql, null );
		
		cur.moveToFirst();
		
		while( !cur.isAfterLast() ) {
			
			Alimento alimento = new Alimento();
			alimento.setId( cur.getLong(0) );
			alimento.setDescrizione( cur.getString(1) );
			alimento.setPresenzaFoto( cur.getInt(2) );
			alimento.setCategoryId( cur.getLong(3) );
			alimento.setIsEditable( cur.getInt(4) == 1 );
			alimento.setPhotoSample( cur.getInt(5) == 1 );
			alimento.setInsLip( cur.getFloat(6) );
			alimento.setInsCHO( cur.getFloat(7) );
			aList.add( alimento );
			cur.moveToNext();
		}
		
		cur.close();
		
		return aList;
	}
	
	// Metodo per inserire un nuovo alimento
	public long insertFood( Context ctx, Alimento food ) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( ctx );
		
		// Stored value is the next candidate; the increment below means the first user food gets
		// 4000001.
		long id = prefs.getLong( "key_user_food_id", 4000000L ); 	// valore iniziale e' 4000000
		
		id++;
        
		ContentValues cv = new ContentValues();
		cv.put( "_id", id );
		cv.put( "Descrizione", food.getDescrizione() );
		
		cv.put( "Quantum", 5 );
		cv.put( "ValMin", 5 );
		cv.put( "ValMax", 1000 );
		// Only the small quantity is taken from the food; medium and large are marked absent with
		// -1.
		cv.put( "S", food.getQTValues()[0] );
		cv.put( "M", -1 );
		cv.put( "L", -1);
		
		if ( food.getPresenzaFoto() > 0 ) {
			// The photo column holds the food's own id when a photo exists, presumably naming the
			// image after the id.
			cv.put( "PresenzaFoto", id );
		}
		else {
			cv.put( "PresenzaFoto", 0 );
		}
		
		cv.put( "IdCategoria", -1 );
		cv.put( "ratioGr", -1 );
		cv.put( "IdGruppo", -1 );
		cv.put( "Ricetta", -1 );
		cv.put( "IdPortata", -1 );
		cv.put( "IdPorzioneDefault", -1 );
		cv.put( "DescPorzione", "g" );
		cv.put( "numDecimale", -1 );
		cv.put( "uInfo", -1 );
		
		Calendar now = Calendar.getInstance();
		
		cv.put( "dataCreazione", now.getTimeInMillis() );
		
		cv.put( "IsEditable", -1 );
		
		mDb.insert( "AlimRic", null, cv );
		
		cv = new ContentValues();
		cv.put( "_id", id );
		cv.put( "Calorie", -1 );
		cv.put( "Proteine", -1 );
		cv.put( "Lipidi", -1 );
		cv.put( "Glicidi", -1 );
		cv.put( "Alcool", -1 );
		cv.put( "FibraTot", -1 );
		cv.put( "Amido", -1 );
		cv.put( "GlicSol",  -1 );
		cv.put( "Ins", food.getInsLip() );
		cv.put( "InsCHO", food.getInsCHO() );
		
		mDb.insert( "AlimDati", null, cv );
		
		// Aggiorno l'id dell'ultimo alimento utente inserito
		Editor editor = prefs.edit();
		// Saves id + 1 while the next call increments again, so consecutive ids skip by two, e.g.
		// 4000001 then 4000003.
		editor.putLong( "key_user_food_id", id + 1 );
		editor.commit();
		
		return id;
	}
	
	// Metodo per rimuovere un alimento
	public void removeAlimento( long id ) {
		
		// Cancello l'alimento dal database degli alimenti
		mDb.delete( "AlimDati", "_id = " + id, null );
		mDb.delete( "AlimRic", "_id = " + id, null );
		
		// Cerco tutte le occorrenze di quell'alimento nel diario (presumibilmente solo alimeti utente) e le rimuovo
		// Diary rows referencing the food are also deleted so no entry points at a missing food.
		mDb.delete( "Diario", "IdAlimento = " + id, null );
	}

}
