/*
 * Stores and reads meal diary rows: food id, grams, time and two insulin values. One shared
 * instance, built lazily with the supported locale, runs statements on the inherited mDb, which
 * IFDBHelper opens before and closes after each call. Listing joins the food tables; deletion
 * covers one entry or all.
 */
package it.alretec.insulinfood.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.DiarioDatiEntry;

import java.util.ArrayList;
import java.util.Calendar;

public class IFDBDiario extends IFDBManager {

	private static IFDBDiario mInstance = null;
	
	public static IFDBManager getInstance( Context ctx ) {
		
		return getDiarioInstance( ctx );
	}

	private IFDBDiario(Context ctx, String localePrefix) {
		
		super(ctx, localePrefix);
	}
	
	/**
	 * Only the first call builds the instance, so the locale and context chosen then stay for the
	 * life of the process; later contexts are ignored.
	 */
	public static IFDBDiario getDiarioInstance(Context ctx) {
		
		IFDBManager.getLock();
		
		String supportedLocale;
		
        if (mInstance == null) {

        	supportedLocale = IFHelper.getSupportedLocale(ctx);
			
			mInstance = new IFDBDiario(ctx, supportedLocale);
		}
        
        return mInstance;
	}
	
	/** Metodo per l'inserimento di una nuova entry nel diario */
	public long insertDiarioDatiEntry( DiarioDatiEntry dde ) {
		
		ContentValues cv = new ContentValues();
		
		cv.put( "Data", dde.getDataOra().getTimeInMillis() );
		cv.put( "IdAlimento", dde.getAlimentoId() );
		// Grams are rounded to a whole number, e.g. 12.5 becomes 13, and read back with getInt.
		cv.put( "Grammi", Math.round( dde.getQt() ) );
		cv.put( "insCho", dde.getInsCho() );
		cv.put( "insLip", dde.getInsLip() );
		cv.put( "isCustom", dde.isCustom() ? 1 : 0 );
		
		// Returns insert's result: the new row id, or -1 if the row could not be added.
		return mDb.insert( "Diario", null, cv );
	}
	
	public boolean isDiarioEmpty() {
		
		boolean diarioEmpty = true;
		
		String sql = "SELECT COUNT(*)" +
				"FROM Diario;";
		
		Cursor cur = mDb.rawQuery( sql, null );
		// COUNT(*) always yields exactly one row, so moving to it is valid even for an empty
		// table.
		cur.moveToFirst();
		
		diarioEmpty = cur.getInt(0) == 0;
		
		cur.close();
		
		return diarioEmpty;
	}
	
	/** Restituisce l'elenco degli alimenti presenti nel Diario */
	public ArrayList<DiarioDatiEntry> getDiarioEntries() {
		
		ArrayList<DiarioDatiEntry> ddel = new ArrayList<DiarioDatiEntry>();
		
		// LEFT JOINs keep entries whose food rows were deleted; their description and carbohydrate
		// columns come back null. Oldest entries come first.
		String sql = "SELECT d._id, " +
				"d.IdAlimento, " +
				"d.Grammi, " +
				"d.Data, " +
				"ar.Descrizione, " +
				"ad.Glicidi, " +
				"d.insLip, " +
				"d.insCho, " +
				"d.isCustom " +
				"FROM Diario d " +
				"LEFT JOIN AlimRic ar ON d.IdAlimento = ar._id " +
				"LEFT JOIN AlimDati ad ON d.IdAlimento = ad._id " +
				"ORDER BY d.Data ASC;";
		
		Cursor cur = mDb.rawQuery( sql, null );
		cur.moveToFirst();
		
		while ( !cur.isAfterLast() ) {
			
			DiarioDatiEntry dde = new DiarioDatiEntry();
			dde.setId( cur.getLong(0) );
			dde.setAlimentoId( cur.getLong(1) );
			dde.setQt( cur.getInt(2) );
			Calendar data = Calendar.getInstance();
			data.setTimeInMillis( cur.getLong(3) );
			dde.setDataOra( data );
			dde.setDescrizione( cur.getString(4) );
			dde.setGlicidi( cur.getFloat(5) );
			dde.setInsLip( cur.getFloat(6) );
			dde.setInsCho( cur.getFloat(7) );
			dde.setIsCustom( cur.getInt(8) == 1 );
			ddel.add( dde );
			cur.moveToNext();
		}
		
		cur.close();
		return ddel;
	}
	
	/** Metodo per cancellare la entry di riferimento */
	public void removeDiarioEntry( long id ) {
		
		mDb.delete( "Diario", "_id = " + id, null );
	}
	
	// Metodo per cancellare tutte le voci del diario
	public void eraseDiario() {
		
		// A null where clause deletes every row.
		mDb.delete( "Diario", null, null );
	}
}
