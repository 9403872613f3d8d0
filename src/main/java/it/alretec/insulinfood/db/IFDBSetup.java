/*
 * Adds a reader for stored setup values on top of the shared database logic and holds its own
 * singleton, created the same way as the parent's. It uses the same getLock counter, so callers
 * pair it with close just like the base instance.
 */
package it.alretec.insulinfood.db;

import android.content.Context;
import android.database.Cursor;

import it.alretec.insulinfood.helpers.IFHelper;

import java.util.HashMap;

public class IFDBSetup extends IFDBManager {
	
	private static IFDBSetup mInstance = null;

	/**
	 * Hides the parent's static method, so a call through IFDBSetup returns the setup instance,
	 * while a call through IFDBManager returns the base one.
	 */
	public static IFDBManager getInstance(Context ctx) {
		return getSetupInstance(ctx);
	}
	
	private IFDBSetup(Context context, String pref) {
		super(context, pref);
	}

	public static IFDBSetup getSetupInstance(Context ctx) {
		getLock();
	    if (mInstance == null) {
	    	String locale = IFHelper.getSupportedLocale(ctx);
	        
	        mInstance = new IFDBSetup(ctx, locale);
	    }
		
	    return mInstance;
	}


	public HashMap<String, Float> getSetupValues() {
		HashMap<String, Float> m = new HashMap<String, Float>();
		// Reads mDb, so open must have succeeded first. Each row maps its key column to its value
		// as a float; when two rows share a key, the later row wins, and no matching rows gives an
		// empty map.
		Cursor cur = mDb.rawQuery("SELECT id, key, value FROM setup_altro "
									+"WHERE id == 25 OR id == 26 OR id == 27 OR id == 28 "
									+"OR id == 29 OR id == 32 OR id == 34 "
									+"OR id == 37;", null);

		cur.moveToFirst();
		while(!cur.isAfterLast()){
			m.put(cur.getString(1), cur.getFloat(2));
			cur.moveToNext();
		}
		cur.close();

		return m;
	}

}
