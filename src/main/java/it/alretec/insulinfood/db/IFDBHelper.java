/*
 * Gives the rest of the app one-call access to the food, diary and setup stores. Each method
 * fetches the matching shared instance, calls open(), runs its one operation only when open()
 * returns true, and always calls close() afterwards. When open() fails the caller gets a default
 * instead: an empty list or map, null, -1, true, or nothing done. No state is kept here between
 * calls.
 */
package it.alretec.insulinfood.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import it.alretec.insulinfood.hyperhuranium.Alimento;
import it.alretec.insulinfood.hyperhuranium.DiarioDatiEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class IFDBHelper {
	
	/**
	 * Calls dumpDB and close without a preceding open(), unlike the other methods here.
	 */
	public static void dumpDB( Context ctx ) {
		
		IFDBAlimenti db = IFDBAlimenti.getAlimentiInstance( ctx );
		db.dumpDB();
		db.close();
	}
	
	public static ArrayList<Alimento> getFoodsList( Context ctx, String filter, boolean isUserFood ) {
		
		IFDBAlimenti db = IFDBAlimenti.getAlimentiInstance( ctx );
		// Starts as an empty list so a failed open() returns empty rather than null.
		ArrayList<Alimento> foodList = new ArrayList<Alimento>();
		if( db.open() )
			foodList = db.getFoods( filter, isUserFood );
		db.close();
		
		return foodList;
	}
	
	public static ArrayList<Alimento> getPreferiti( Context ctx ) {
		
		// Recupero il numero di preferiti da visualizzare
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( ctx );
    	
    	// Count comes from settings, defaulting to 5, and becomes the LIMIT of the favourites
    	// query: the top 5 by counter, then sorted by name.
    	int maxPreferiti = prefs.getInt("key_prefs_max_bookmarks", 5 );
    	
		IFDBAlimenti db = IFDBAlimenti.getAlimentiInstance( ctx );
		ArrayList<Alimento> foodList = new ArrayList<Alimento>();
		if( db.open() )
			foodList = db.getPreferiti( maxPreferiti );
		db.close();
		
		return foodList;
	}
	
	public static void getFoodData( Context ctx, Alimento food ) {
		
		IFDBAlimenti db = IFDBAlimenti.getAlimentiInstance( ctx );
		if( db.open() )
			db.loadFoodData( food );
		db.close();
	}
	
	public static Alimento getFood( Context ctx, long id ) {
		
		// Stays null when open() fails or no food has this id.
		Alimento food = null;
		
		IFDBAlimenti db = IFDBAlimenti.getAlimentiInstance( ctx );
		if( db.open() )
			food = db.getFood( id );
		db.close();
		return food;
	}
	
	public static void updateIns( Context ctx, long id, float lipIns, float choIns ) {
		
		IFDBAlimenti db = IFDBAlimenti.getAlimentiInstance( ctx );
		if( db.open() )
			db.updateInsCHO( id, lipIns, choIns );
		db.close();
	}
	
	/**
	 * Each call raises the food's favourite counter by one; removePreferito resets it to zero.
	 */
	public static void insertPreferito( Context ctx, long id ) {
		
		IFDBAlimenti db = IFDBAlimenti.getAlimentiInstance( ctx );
		if( db.open() )
			db.insertPreferito( id );
		db.close();
	}
	
	public static void removePreferito( Context ctx, long id ) {
		
		IFDBAlimenti db = IFDBAlimenti.getAlimentiInstance( ctx );
		if( db.open() )
			db.removePreferito( id );
		db.close();
	}
	
	public static long insertAlimento( Context ctx, Alimento food ) {
		
		// -1 signals that open() failed; otherwise the id comes from the stored user-food counter,
		// the first one being 4000001.
		long id = -1;
		
		IFDBAlimenti db = IFDBAlimenti.getAlimentiInstance( ctx );
		if( db.open() )
			id = db.insertFood( ctx, food );
		db.close();
		
		return id;
	}
	
	/**
	 * Also deletes every diary entry that references this food.
	 */
	public static void removeAlimento( Context ctx, long id ) {
		
		IFDBAlimenti db = IFDBAlimenti.getAlimentiInstance( ctx );
		if( db.open() )
			db.removeAlimento( id );
		db.close();
	}
	
	public static long insertDiarioDatiEntry( Context ctx, DiarioDatiEntry dde ) {
		
		long result = -1;
		
		IFDBDiario db = IFDBDiario.getDiarioInstance( ctx );
		if( db.open() )
			result = db.insertDiarioDatiEntry( dde );
		db.close();
		
		return result;
	}

	public static ArrayList<DiarioDatiEntry> getDiarioEntries( Context ctx ) {
		
		ArrayList<DiarioDatiEntry> ddel = new ArrayList<DiarioDatiEntry>();
		
		IFDBDiario db = IFDBDiario.getDiarioInstance( ctx );
		if( db.open() )
			ddel = db.getDiarioEntries();
		db.close();
		
		return ddel;
	}
	
	public static void removeDiarioEntry( Context ctx, long id ) {
		
		IFDBDiario db = IFDBDiario.getDiarioInstance( ctx );
		if( db.open() )
			db.removeDiarioEntry( id );
		db.close();
	}
	
	public static boolean isDiarioEmpty( Context ctx ) {
		
		// Defaults to true, so a store that fails to open reads as an empty diary.
		boolean result = true;
		
		IFDBDiario db = IFDBDiario.getDiarioInstance( ctx );
		if( db.open() )
			result = db.isDiarioEmpty();
		db.close();
		
		return result;
	}
	
	public static void eraseDiario( Context ctx ) {
		
		IFDBDiario db = IFDBDiario.getDiarioInstance( ctx );
		if( db.open() )
			db.eraseDiario();
		db.close();
	}
	
	public static HashMap<String,Float> getSetupValues( Context ctx ) {
		
		// Empty map when the setup store fails to open.
		HashMap<String,Float> map = new HashMap<String,Float>();

		IFDBSetup db = IFDBSetup.getSetupInstance( ctx );
		if( db.open() )
			map = db.getSetupValues();
		db.close();
		
		return map;
	}
}
