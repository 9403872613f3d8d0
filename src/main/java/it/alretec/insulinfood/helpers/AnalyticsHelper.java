/*
 * Maps fully qualified screen class names to the labels reported as screen names for analytics,
 * through a lazily created single instance. The table is a static map filled once, when the
 * constructor runs. getScreenName is an exact-name lookup, so a class not listed returns null.
 */
package it.alretec.insulinfood.helpers;

import java.util.HashMap;

public class AnalyticsHelper {

	private static AnalyticsHelper mInstance = null;
	
	/**
	 * Static, and filled only by the constructor, so lookups find it empty until getInstance has
	 * been called once.
	 */
	private static final HashMap<String, String> SCREEN_NAMES_MAP = new HashMap<String, String>();
	
	private AnalyticsHelper(){
		createMap();
	}
	
	public static AnalyticsHelper getInstance(){
		if(mInstance == null)
			mInstance = new AnalyticsHelper();
		return mInstance;
	}

	public String getScreenName(String className) {
		// Needs the exact fully qualified name; a subclass or a short name returns null.
		return SCREEN_NAMES_MAP.get(className);
	}

	private void createMap() {
		SCREEN_NAMES_MAP.put("it.alretec.insulinfood.ui.CreditsActivity", "About Screen");
		SCREEN_NAMES_MAP.put("it.alretec.insulinfood.ui.foodList.SearchFragment", "ListaAlimenti Screen");
		SCREEN_NAMES_MAP.put("it.alretec.insulinfood.ui.foodList.FavouritesFragment", "ListaPreferiti Screen");
		SCREEN_NAMES_MAP.put("it.alretec.insulinfood.ui.foodList.UserFoodsFragment", "ListaAlimentiUtente Screen");
		SCREEN_NAMES_MAP.put("it.alretec.insulinfood.ui.log.LogFragment", "Diario Screen");
		SCREEN_NAMES_MAP.put("it.alretec.insulinfood.ui.DisclaimerActivity", "Disclaimer Screen");
		SCREEN_NAMES_MAP.put("it.alretec.insulinfood.ui.UpdatesActivity", "ImmaginiDownload Screen");
		SCREEN_NAMES_MAP.put("it.alretec.insulinfood.ui.FoodActivity", "DettaglioAlimento Screen");
		SCREEN_NAMES_MAP.put("it.alretec.insulinfood.ui.addFood.AddFoodFragment", "AddAlimentoPersonalizzato Screen");
		SCREEN_NAMES_MAP.put("it.alretec.insulinfood.ui.PrefsActivity", "Setup Screen");
	}

}
