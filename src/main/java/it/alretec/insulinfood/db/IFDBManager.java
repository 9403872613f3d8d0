/*
 * Gives the process one shared SQLite helper per class, whose database file is named after the
 * supported locale and is seeded on first open from a zipped copy in the app assets. getInstance
 * waits on a static counter until no other holder has the instance, then claims it. close gives
 * that claim back, so each getInstance is matched by one close. open checks whether the file can
 * be opened; if not, it copies and unzips the asset, adds three columns to the Diario table, and
 * reopens the file read-write. The create and upgrade callbacks are empty, so the schema comes
 * only from the asset plus modifyTables.
 */
package it.alretec.insulinfood.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import it.alretec.insulinfood.helpers.AZip;
import it.alretec.insulinfood.helpers.IFHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IFDBManager extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "if";
	
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Belongs to this class only; IFDBSetup keeps its own mInstance, so the two are separate
	 * objects that share the same lock counter.
	 */
	private static IFDBManager mInstance = null;
	
	private String mLocalePrefix;
	private Context mCtx = null;
	/**
	 * Counts current holders: getLock increments it and releaseLock, called from close, decrements
	 * it; getLock polls until it reaches zero.
	 */
	static	private	volatile int lock = 0;	//simple locking pseudo-mechanism
	// Guards the count's updates; getLock keeps the class monitor while it waits.
	static	private	final Object lockGuard = new Object();
	
	/**
	 * Replaced in the constructor by the platform database directory plus a trailing slash, so
	 * every path built below is that directory followed by a file name.
	 */
	private static String DATABASE_PATH = "/data/data/it.alretec.insulinfood/databases/";
	protected SQLiteDatabase mDb;

	
	public static IFDBManager getInstance(Context ctx) {
		getLock();
	    if (mInstance == null) {
	        String locale = IFHelper.getSupportedLocale(ctx);
	        
	        // The locale is read only when the instance is created, so a later change of supported
	        // locale keeps the file already chosen.
	        mInstance = new IFDBManager(ctx, locale);
	    }
		
	    return mInstance;
	}
	
	protected IFDBManager(Context context, String pref) {
		// For prefix "it" the helper name is "it_if", while open and checkDatabase use
		// "it_if.sqlite" in the same directory.
		super(context, pref+"_"+DATABASE_NAME, null, DATABASE_VERSION);
		DATABASE_PATH = context.getDatabasePath(pref+"_"+DATABASE_NAME).getParent() + "/";

		mLocalePrefix = pref;
		mCtx = context;
	}
	
    public boolean open() {
        // checkDatabase builds its path from mLocalePrefix, not from this value.
        String locale = IFHelper.getSupportedLocale(mCtx);
    	
    	String path = DATABASE_PATH + mLocalePrefix + "_" + DATABASE_NAME + ".sqlite";
        
    	// Three cases: no handle yet means ensure the file exists and then open it, a closed
    	// handle is reopened, and an open handle is left as it is, returning true.
    	if (mDb == null) {
		    boolean dbExists = checkDatabase(locale);
		
		    if(!dbExists){
		    	try{
		    		copyDatabase();
			    	// modifyTables runs its SQL through mDb, so mDb has to be opened before it; it
			    	// is closed again and reopened at the next open call below.
			    	mDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		    		modifyTables();
		    		mDb.close();
		    		
		    	} catch(IOException e){
		    		// A failed copy returns false with mDb still null; exceptions thrown while
		    		// opening the file are not caught here.
		    		return false;
		    	}
		    }
	    	mDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
    	}else if(!mDb.isOpen())
	    	mDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	    return true;
    }
	
    private boolean checkDatabase(String locale){
        SQLiteDatabase checkDB = null;
        try {
            String myPath = DATABASE_PATH + mLocalePrefix + "_" + DATABASE_NAME + ".sqlite";
            // A read-only open serves as the existence probe, and any SQLiteException counts as
            // "missing" and triggers a fresh copy.
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
            
        } catch(SQLiteException e) {
        }
        if(checkDB != null)
        	checkDB.close();

        return checkDB != null;
    }
	
    private void copyDatabase() throws IOException{
    	// controllo esistenza cartella databases, se non esiste la crea
		File dir = new File(DATABASE_PATH);
		if(!dir.exists()){
			// mkdir creates a single level, so the parent of the databases folder must already
			// exist.
			dir.mkdir();
		}
    	// Recupero input stream del db compresso "zippato" nella cartella assets
    	InputStream myInput = mCtx.getAssets().open(mLocalePrefix + "_" + DATABASE_NAME + ".zip");
 
    	// copio nella cartella del package e lo unzippo...
    	String outFileName = DATABASE_PATH + mLocalePrefix + "_" + DATABASE_NAME + ".zip";
    	OutputStream myOutput = null;
    	try {
	    	myOutput = new FileOutputStream(outFileName);
	    	
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	while ((length = myInput.read(buffer))>0){
	    		myOutput.write(buffer, 0, length);
	    	}
	 
	    	myOutput.flush();
    	} finally {
	    	if(myOutput != null) myOutput.close();
	    	myInput.close();
    	}
 
    	// The archive is unpacked into the databases folder and then removed; open then expects a
    	// file named <prefix>_if.sqlite there.
    	AZip.unzip(DATABASE_PATH + mLocalePrefix + "_" + DATABASE_NAME + ".zip",DATABASE_PATH);
    	File zip = new File(DATABASE_PATH + mLocalePrefix + "_" + DATABASE_NAME + ".zip");
    	zip.delete();

    }
    
    /**
     * mDb must be non-null here; it is set to null so that the next open finds no file and copies
     * the asset again.
     */
    public boolean deleteDatabase() {
    	if(mDb.isOpen()) mDb.close();
    	mDb= null;
        File db = new File(DATABASE_PATH + mLocalePrefix + "_" + DATABASE_NAME + ".sqlite");
        return db.delete();
    }
    
    @Override
	public void onCreate(SQLiteDatabase db) {
	}
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
    
    // Adds the insulin and custom-entry columns to the freshly copied Diario table
    private void	modifyTables() {
    	// The defaults of -1 and 0 fill the new columns for rows already in the copied table; this
    	// runs only right after a fresh copy.
    	mDb.execSQL("ALTER TABLE Diario ADD insCho FLOAT NOT NULL DEFAULT -1");
    	mDb.execSQL("ALTER TABLE Diario ADD insLip FLOAT NOT NULL DEFAULT -1;");
    	mDb.execSQL("ALTER TABLE Diario ADD isCustom INTEGER NOT NULL DEFAULT 0;");
	}
	
	/**
	 * releaseLock runs even when no database was opened, so every call to close decrements the
	 * counter once.
	 */
	synchronized public void close() {
		if(mDb != null){
			try{
				mDb.close();
				super.close();
			} catch(SQLiteException e){
			}
		}
	    releaseLock();
	}
	
	/**
	 * Holds the class monitor while it sleeps in 50 ms steps, so other getLock callers queue
	 * behind it; releaseLock takes only lockGuard, which lets close finish while a caller waits
	 * here. Interrupts are swallowed and waiting goes on.
	 */
	protected static synchronized void getLock() {
		while(lock > 0){
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
		}
	    synchronized(lockGuard) { lock++; }
	}

	private static void releaseLock() {
	    // Not bounded below, so an extra close() makes the count negative and lets the next two
	    // callers in together.
	    synchronized(lockGuard) { lock--; }
	}
	
	// Debug Method
	public void dumpDB() {
		InputStream myInput = null;
		OutputStream myOutput = null;

		try {
			File dir = new File(DATABASE_PATH);
			if(!dir.exists()){
				dir.mkdir();
			}

	    	String inFileName = DATABASE_PATH + mLocalePrefix + "_" + DATABASE_NAME + ".sqlite";
	    	myInput = new FileInputStream(inFileName);
	    	// Copies the locale file to the root of external storage as "if.sqlite", without the
	    	// locale prefix; failures are only printed.
	    	String outFileName = Environment.getExternalStorageDirectory() + "/" + DATABASE_NAME + ".sqlite";
	    	myOutput = new FileOutputStream(outFileName);
	    	//transfer bytes from the inputfile to the outputfile
	    	byte[] buffer = new byte[1024];
	    	int length;
	    	while ((length = myInput.read(buffer))>0){
	    	myOutput.write(buffer, 0, length);
	    	}
	    	myOutput.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			//Close the streams
			try {
				if(myOutput != null) myOutput.close();
				if(myInput != null) myInput.close();
			} catch (IOException e) {}
		}
	}
	
}
