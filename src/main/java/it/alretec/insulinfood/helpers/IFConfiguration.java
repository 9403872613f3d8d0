package it.alretec.insulinfood.helpers;

/**
 * Global configuration parameters 
 */
public class IFConfiguration {

	/**
	 * App debug configuration
	 */
	public static final boolean DEBUG = false;
	
	/**
	 * Google Play In-App configuration
	 */
	public static final boolean IN_APP_BILLING = true;
	
	/**
	 * Google Play In-App configuration
	 */
	public static final boolean FAKE_IN_APP = false;
	
	/**
	 * Technical support email to contact
	 */
	public static final String SUPPORT_EMAIL = "support@app-support.example";
	
	/**
	 * Folder for external storage
	 */
	public static final String EXTERNAL_STORAGE_DIR = "/InsAndFood/";
	
	/**
	 * Whether auto trial period is active
	 */
	public static final boolean AUTO_TRIAL = true;
	
}
