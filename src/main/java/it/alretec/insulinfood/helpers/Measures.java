/*
 * Converts quantities between metric and US customary units. It also builds display strings in the
 * unit chosen by KEY_PREFS_MEASUREMENT_UNIT, where 0 means metric. The per-food ratios gRatio and
 * mlRatio give grams per ounce and millilitres per fluid ounce; a ratio of zero or less falls back
 * to 28.35 or 29.5.
 */
package it.alretec.insulinfood.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Measures {
	
	//UNIVERSALI
	public static String getMeasureQtString(Context ctx, float val, float gRatio, String unit){	  
		String str;
		// Units "oz", "g" and "gr" are formatted as weight, and every other unit string as volume.
		if ((unit.compareTo("oz")==0) || (unit.compareTo("g")==0) || (unit.compareTo("gr")==0)) {
			str=getGramsQtString(ctx, val, gRatio);
		} else {
			str=getMlQtString(ctx, val, gRatio);
		} 
		return str;
	}
	
	//GRAMMI
	public static String getGramsQtString(Context ctx, float val, float gRatio) {
		String str;
		
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(ctx);

		// Unset defaults to 0, which gives metric; for example, 12.6 becomes "13g".
		if (prefs.getInt(IFHelper.KEY_PREFS_MEASUREMENT_UNIT, 0)==0){
			str = Math.round(val) + "g";
		} else {
			str = SIToSCSGrams(val, gRatio);
		}
		return str;
	}
	
	public static String SIToSCSGrams(float grams, float gRatio) {
		float oz;
		String str;
		
		if (gRatio<=0){
			gRatio=28.35f;
		}
		
		// For example, 500 g gives 1.10 lb. The remainder is 46.41 g, and with gRatio 28.35 that
		// is 1.64 oz, so the result is "1 lb, 1.64 oz". From 5000 g up only whole pounds are
		// shown, so 5000 g gives "11 lb".
		float lb = (float) (grams / 453.59237);
		
		if (grams < 5000) {
			float resto = (float) (grams % 453.59237);
			oz=Math.round(resto*100f/gRatio)/100f;
			  
			
			if (lb >= 1) {
				str = (int)lb + " lb, " + oz + " oz";
			} else {
				str = oz + " oz" ;
			}
		} else {
			str = (int) lb + " lb" ;
		}
		return str;		
	}
	
	public static float SCStoSIToz(float oz, float gRatio) {
		if (gRatio<=0) {
			gRatio=28.35f;
		}
		float g = oz*gRatio;
				
		return g;
	}
	
	public static float SITtoSCSg(float g, float gRatio) {
		if (gRatio<=0) {
			gRatio=28.35f;
		}
		// Rounds to two decimals: 100 g at 28.35 is 3.527, which becomes 3.53.
		float oz = Math.round(g/gRatio*100)/100f;
		return oz;
	}
	
	//ML
	public static String getMlQtString(Context ctx, float ml, float mlRatio) {
		String str;
		
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(ctx);

		if (prefs.getInt(IFHelper.KEY_PREFS_MEASUREMENT_UNIT, 0)==0){
			str = Math.round(ml) + "ml";
		} else {
			// For example, 250 ml at ratio 29.5 gives "8.47 fl oz".
			str = Float.toString(SITtoSCSml(ml, mlRatio)) + " fl oz";
		}
		
		return str;
	}
	
	public static float SCStoSITfloz(float floz, float mlRatio) {
		if (mlRatio<=0){
			mlRatio=29.5f;
		}
		
		float ml=floz*mlRatio;
		return ml;
	}
	
	public static float SITtoSCSml(float ml, float mlRatio) {
		float floz;
		
		if (mlRatio<=0){
			mlRatio=29.5f;
		}
		
		floz = Math.round(ml / mlRatio * 100) / 100f;
		
		return floz;
	}
	
	//PESO
	public static float SITtoSCSKg(float kg) {
		// Uses the fixed 0.45359237 kg per pound.
		float lb = (float) (kg / 0.45359237);
		return lb; 		
	}
	
	public static float SCStoSITKg(float lb) {
		float kg = (float) (lb * 0.45359237);
		return kg;
	}
	
	//ALTEZZA
	public static float SITtoSCSCm(float cm) {
		// Gives decimal feet: 180 cm becomes 5.905.
		float feet = (float) (cm/30.48);
		
		return feet;
	}
	
	public static long SCStoSITCm(float feet) {
		long cm = Math.round(feet * 30.48);
		
		return cm;
	}
	
	public static int SCSFeetInchestoSITCm(int feet, int inches) {
		int cm;
		// Adds feet and inches before rounding: 5 ft 11 in is 152.4 + 27.94 = 180.34, which rounds
		// to 180.
		cm = Math.round((float) (feet * 30.48) + (float) (inches * 2.54));
		return cm;
	}
	
}
