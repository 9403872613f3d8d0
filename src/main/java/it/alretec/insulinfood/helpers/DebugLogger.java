package it.alretec.insulinfood.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Appends timestamped lines to IF/IFLog.txt on external storage; the folder is created once, when
 * the first instance is built.
 */
public class DebugLogger {
    private static final String FILE_NAME_PATH = Environment.getExternalStorageDirectory() + "/IF/";
    private static final String FILE_NAME = "IFLog.txt";
    private static DebugLogger instance;
    
    public static final int PRIORITY_VERBOSE = 0;
    public static final int PRIORITY_DEBUG = 1;

    private DebugLogger(Context ctx){
    	//	Controllo esistenza cartella ed eventuale creazione.
    	File dir = new File(FILE_NAME_PATH);
    	if(!dir.exists()){
    		// mkdir makes only the last folder, so this fails when external storage is not
    		// mounted.
    		dir.mkdir();
	    }
    }
    
    public static DebugLogger getInstance(Context ctx) {
        if (instance == null)
        	instance = new DebugLogger(ctx);
        return instance;
    }

    /**
     * Writes the given text to the IF/IFLog.txt file on external storage,
     * adding a new line to the file, prefixed with the current datetime.
     *
     * @param text the text to be logged into the file.
     */
    public void appendToLog(String text) {
    	appendToLog(PRIORITY_DEBUG, text);
	}
    
    /**
     * VERBOSE is written as "VV" and every other value as "DD". Write errors, such as a missing
     * folder, are silently dropped.
     */
    public void appendToLog(int priority, String text) {
        Calendar now   = Calendar.getInstance();
        // Uses the device time zone, unlike DateParser, which works in UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		try {
			String prioriText = (priority == PRIORITY_VERBOSE)? "VV" : "DD";
			FileWriter writer = new FileWriter(FILE_NAME_PATH + FILE_NAME, true);
			try {
				writer.write(sdf.format(now.getTime()) + ": " + prioriText + " " + text + "\n");
				writer.flush();
			} finally {
				writer.close();
			}
		} catch (IOException e) {}
	}
    
    public String getLogPath(){
    	return FILE_NAME_PATH + FILE_NAME;
    }
}
