/*
 * Static helper that holds process-wide state: screen metrics, a bitmap cache, sync and update
 * flags, and the preference key strings used across the app. The first call to initApp measures
 * the display and copies alarm thresholds from the database into the default SharedPreferences, so
 * code that reads those keys depends on it having run. getICHOValues and getICHOValue read either
 * one I/CHO ratio for the whole day or five per-period ratios from preferences, and pick one by
 * time of day. Smaller helpers choose a supported locale, build intent flags, open the camera,
 * append to a log file and store a device id.
 */
package it.alretec.insulinfood.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.db.IFDBHelper;
import it.alretec.insulinfood.hyperhuranium.Alimento;
import it.alretec.insulinfood.hyperhuranium.BitmapCache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class IFHelper {
	
	/**
	 * Stays false until initApp completes its whole body, so only the first successful call does
	 * the setup.
	 */
	private static boolean isAppInited=false;
	
	/**
	 * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
	 */
	public static final long CONSUME_CHECK_TIMER=1000 * 60 * 60;
	
	/**
	 * Null until initApp creates it.
	 */
	public static BitmapCache cache=null;
	/**
	 * heightDP and widthDP are pixels divided by display density, set in initApp.
	 */
	public static float heightDP;
	/**
	 * Density scale factor taken from the resources, where 1.0 is the 160 dpi baseline.
	 */
	public static float screenDpiQ;
	
	public static float widthDP;
	
	/**
	 * screenLayout keeps only the size bits returned by getScreenLayout.
	 */
	public static int widthPixels, heightPixels, screenLayout;
	
	public static boolean checkParseSync=true;
	
	public static boolean syncThreadRunning=false;
	
	/**
	 * Reading a constant declared further down is legal here because static final int constants
	 * are inlined at compile time.
	 */
	public static int updateState=IFHelper.UPDATE_STATE_NULL;
	
	/**
	 * The five update states, numbered 0 to 4.
	 */
	public static final int UPDATE_STATE_NULL=0;
	public static final int UPDATE_STATE_DOWNLOADING=1;
	public static final int UPDATE_STATE_UNZIPPING=2;
	public static final int UPDATE_STATE_ERROR=3;
	public static final int UPDATE_STATE_ENDED=4;

	/**
	 * Starts null, and nothing in this class fills it.
	 */
	public static ArrayList<Alimento> foodList=null;
	
	/**
	 * Null until initApp reads it from the string resource.
	 */
	public static String ANALYTICS_TRACKER_ID;
	
	//IMPOSTAZIONI GENERALI
	public static final String KEY_TUTORIAL_VIEWED="key_tutorial_viewed";
	
	public static final String KEY_DISCLAIMER_ACCEPTED="key_disclaimer_accepted";
	
	public static final String KEY_PREFS_BOOKMARKS_ON_START="key_prefs_bookmarks_on_start";
	public static final String KEY_PREFS_MEASUREMENT_UNIT="key_prefs_measurement_unit";
	
	public static final String KEY_PREFS_INSERT_VALUES="key_prefs_insert_values";
	public static final String KEY_INS_MODE_CHOICE_VIEWED="key_ins_mode_choice_viewed";

	//RICERCA ALIMENTI
	public static final String KEY_USER_FOOD_ID="key_user_food_id";
	/**
	 * Each food alarm preference has its own key.
	 */
	public static final String KEY_PREFS_FOOD_ALARM_CHOLESTEROL="key_prefs_food_cholesterol";
	public static final String KEY_PREFS_FOOD_ALARM_SODIUM="key_prefs_food_sodium";
	public static final String KEY_PREFS_FOOD_ALARM_GLYCEMIC="key_prefs_food_glycemic";
	public static final String KEY_PREFS_FOOD_ALARM_FIBERS="key_prefs_food_fibers";
	public static final String KEY_PREFS_FOOD_ALARM_POTASSIUM="key_prefs_food_potassium";
	
	//PREFERENZE I/CHO
	public static final String KEY_PREFS_ANY_PERIOD="key_prefs_any_period";
	
	public static final String KEY_PREFS_MAX_BOOKMARKS="key_prefs_max_bookmarks";
	
	/**
	 * Read by getICHOValues into indices 1 to 5. They are ignored whenever KEY_PREFS_ANY_PERIOD
	 * holds a non-negative value.
	 */
	public static final String KEY_PREFS_FIRST_PERIOD="key_prefs_first_period";
	public static final String KEY_PREFS_SECOND_PERIOD="key_prefs_second_period";
	public static final String KEY_PREFS_THIRD_PERIOD="key_prefs_third_period";
	public static final String KEY_PREFS_FOURTH_PERIOD="key_prefs_fourth_period";
	public static final String KEY_PREFS_FIFTH_PERIOD="key_prefs_fifth_period";
	
	public static final String KEY_PREFS_INS_MODE="key_prefs_ins_mode";
	
	/**
	 * Written by setIMEI and read by getIMEI.
	 */
	public static final String KEY_IMEI="key_imei";
	
	public static final String KEY_BLOCK_DEVICE="key_block_device";
	public static final String KEY_BLOCK_DEVICE_MSG="key_block_device_msg";
	
	public static final String KEY_MONTHS_TO_SYNC="key_months_to_sync";
	
	//SETUP
	public static final String KEY_IMAGE_VERSION="key_image_version";
	
	/**
	 * Filled by loadSetupValues on every first initApp call. Each GIALLO and ROSSO pair holds two
	 * thresholds for one nutrient, and FIBRE and POTASSIO each have a single value.
	 */
	public static final String KEY_ALLARME_COLESTEROLO_GIALLO = "key_allarme_colesterolo_giallo";
	public static final String KEY_ALLARME_COLESTEROLO_ROSSO = "key_allarme_colesterolo_rosso";
	public static final String KEY_ALLARME_SODIO_GIALLO = "key_allarme_sodio_giallo";
	public static final String KEY_ALLARME_SODIO_ROSSO = "key_allarme_sodio_rosso";
	public static final String KEY_ALLARME_GLICEMIA_GIALLO = "key_allarme_glicemia_giallo";
	public static final String KEY_ALLARME_GLICEMIA_ROSSO = "key_allarme_glicemia_rosso";
	public static final String KEY_ALLARME_FIBRE = "key_allarme_fibre";
	public static final String KEY_ALLARME_POTASSIO = "key_allarme_potassio";

	/**
	 * The order matters: display values are measured first, then thresholds are written to
	 * preferences, and only after that is isAppInited set.
	 */
	public static void initApp(Activity actv) {
		if (!isAppInited) {
			cache = new BitmapCache(40);
						
			// getMetrics fills dpm with the default display's pixel size and density.
			DisplayMetrics dpm=new DisplayMetrics();
			actv.getWindowManager().getDefaultDisplay().getMetrics(dpm);
		
			screenDpiQ=actv.getResources().getDisplayMetrics().density;
			
		    screenLayout=getScreenLayout(actv);
		    
		    widthPixels=dpm.widthPixels;
		    heightPixels=dpm.heightPixels;
		    
		    // For example, 720 px at density 2.0 gives 360 dp.
		    widthDP=widthPixels/dpm.density;
		    heightDP=heightPixels/dpm.density;
		    
			loadSetupValues(actv.getApplicationContext());
		    
			ANALYTICS_TRACKER_ID=actv.getString(R.string.analytics_tracker_id);
		    
			// Set last, so if any step above throws, the flag stays false and the next call
			// repeats the whole setup.
			isAppInited=true;
		}
	}
	
	/**
	 * Copies eight named values from the map returned by IFDBHelper.getSetupValues into
	 * preferences. Each name must be present in the map, because a null Float cannot be unboxed
	 * for putFloat.
	 */
	private static void loadSetupValues(Context ctx){
		HashMap<String, Float> valuesMap=IFDBHelper.getSetupValues(ctx);
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putFloat(IFHelper.KEY_ALLARME_COLESTEROLO_GIALLO, valuesMap.get("ALLARME_COLESTEROLO"));
		editor.putFloat(IFHelper.KEY_ALLARME_COLESTEROLO_ROSSO, valuesMap.get("ALLARME_COLESTEROLO_ROSSO"));
		editor.putFloat(IFHelper.KEY_ALLARME_SODIO_GIALLO, valuesMap.get("ALLARME_SODIO"));
		editor.putFloat(IFHelper.KEY_ALLARME_SODIO_ROSSO, valuesMap.get("ALLARME_SODIO_ROSSO"));
		editor.putFloat(IFHelper.KEY_ALLARME_POTASSIO, valuesMap.get("ALLARME_POTASSIO"));
		editor.putFloat(IFHelper.KEY_ALLARME_GLICEMIA_GIALLO, valuesMap.get("ALLARME_INDICE_GLICEMICO"));
		editor.putFloat(IFHelper.KEY_ALLARME_GLICEMIA_ROSSO, valuesMap.get("ALLARME_INDICE_GLICEMICO_ROSSO"));
		editor.putFloat(IFHelper.KEY_ALLARME_FIBRE, valuesMap.get("ALLARME_RICCO_FIBRE"));
		// commit writes synchronously, so the thresholds can be read as soon as initApp returns.
		editor.commit();
	}
	
	public static String getSupportedLocale(Context ctx){
		// Takes the language code of the default locale and compares it against the array entries
		// from index 1 on; index 0 is the fallback when nothing matches.
		String locale=Locale.getDefault().getLanguage();
		String[] supportedLocale=ctx.getResources().getStringArray(R.array.supported_locale);
		String prefix=supportedLocale[0];
		// The match is exact and case-sensitive. For example, with an array of {"en","it"}, a
		// default language of "it" returns "it" and "de" returns "en".
		for (int i=1;i<supportedLocale.length;i++){
			if (locale.compareTo(supportedLocale[i])==0) {
				prefix=locale;
			}
		}
		return prefix;
	}
	
	public static int getScreenLayout(Context ctx){
	    // The result is one of Configuration's SCREENLAYOUT_SIZE_* values, such as SMALL, NORMAL,
	    // LARGE, XLARGE or UNDEFINED.
	    return (ctx.getResources().getConfiguration().screenLayout 
	              & Configuration.SCREENLAYOUT_SIZE_MASK); 
	}
	
	/**
	 * Index 0 holds the single value for any period, or -1 when per-period values are used
	 */
	public static float[] getICHOValues(Context ctx){

		// Index 0 holds the single all-day value, and indices 1 to 5 hold the five periods.
		float[] values=new float[6];
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(ctx);
		// -1 means not set. Any value of 0 or more, including 0, counts as set and is copied into
		// all six slots.
		float anyPeriodVal=prefs.getFloat(IFHelper.KEY_PREFS_ANY_PERIOD, -1.0f);
		if (anyPeriodVal>=0.0f) {
			for (int i=0;i<values.length;i++) {
				values[i]=anyPeriodVal;
			}
			return values;
		}
		
		// A -1 at index 0 tells getICHOValue to choose by time. Any period that was never set is
		// also returned as -1.
		values[0]=-1.0f;
		values[1]=prefs.getFloat(IFHelper.KEY_PREFS_FIRST_PERIOD, -1.0f);
		values[2]=prefs.getFloat(IFHelper.KEY_PREFS_SECOND_PERIOD, -1.0f);
		values[3]=prefs.getFloat(IFHelper.KEY_PREFS_THIRD_PERIOD, -1.0f);
		values[4]=prefs.getFloat(IFHelper.KEY_PREFS_FOURTH_PERIOD, -1.0f);
		values[5]=prefs.getFloat(IFHelper.KEY_PREFS_FIFTH_PERIOD, -1.0f);

		return values;
	}
	
	public static float getICHOValue(Context ctx, Calendar cal){
		float[] values=getICHOValues(ctx);
		float value;
		
		// The returned value can be -1 when the matching period was never set.
		if (values[0]>=0) {
			value = values[0];
		} else {
		    int h=cal.get(Calendar.HOUR_OF_DAY);
		    int m=cal.get(Calendar.MINUTE);
		    // Each period starts one minute past the hour: 00:00–05:00 uses index 1, 05:01–11:00
		    // index 2, 11:01–17:00 index 3, 17:01–22:00 index 4 and 22:01–23:59 index 5. For
		    // example, 17:00 gives index 3 and 17:01 gives index 4.
		    if (h>22 || (h==22 && m>=1)) {
		    	value=values[5];
		    } else if (h>17 || (h==17 && m>=1)) {
		    	value=values[4];
		    } else if (h>11 || (h==11 && m>=1)) {
		    	value=values[3];
		    } else if (h>5 || (h==5 && m>=1)) {
		    	value=values[2];
		    } else {
		    	value=values[1];
		    }
		}
		
	    return value;
	}
	
	public static int getClearHistoryFlags(){
		// NEW_TASK combined with CLEAR_TASK clears the existing task, so the started activity
		// becomes its root. Both branches below add CLEAR_TASK, so every SDK level gets the same
		// three flags.
		int flags=Intent.FLAG_ACTIVITY_NEW_TASK
        		| Intent.FLAG_ACTIVITY_CLEAR_TOP;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			flags=flags | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		} else {
			flags=flags | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		}
	    return flags;
	}
	
	/**
	 * Returns camera 0, or null if Camera.open throws. Callers must check for null.
	 */
	public static Camera getCameraInstance(){
	    Camera c = null;
	    try {
	        c = Camera.open(0);
	    }
	    catch (Exception e){
	    }
	    return c;
	}
	
	/**
	 * Each call opens the file, appends the text and a line separator, then closes it. An
	 * IOException is printed and never thrown to the caller.
	 */
	public static void appendLog(String text) {       
	   File logFile = new File("sdcard/insfoodlog.txt");
	   if (!logFile.exists()) {
	      try{
	         logFile.createNewFile();
	      } 
	      catch (IOException e) {
	         e.printStackTrace();
	      }
	   }
	   try{
	      //BufferedWriter for performance, true to set append to file flag
	      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	      buf.append(text);
	      buf.newLine();
	      // close flushes the buffer, and without it the text would not reach the file.
	      buf.close();
	   }
	   catch (IOException e) {
	      e.printStackTrace();
	   }
	}
	
	public static String getIMEI(Context ctx) {
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(ctx);
		// Null until setIMEI has stored a value.
		return prefs.getString(IFHelper.KEY_IMEI, null);
	}
	
	/**
	 * Reads the id from TelephonyManager.getDeviceId, which needs the READ_PHONE_STATE permission,
	 * and stores it under KEY_IMEI.
	 */
	public static void setIMEI(Context ctx) {
		TelephonyManager tm=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String imei=tm.getDeviceId();
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(ctx);
	    SharedPreferences.Editor editor=prefs.edit();
	    editor.putString(IFHelper.KEY_IMEI, imei);
	    editor.commit();
	}
	
}
