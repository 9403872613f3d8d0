/*
 * Keeps one shared record of the user's login, trial end, in-app purchase end and activation code.
 * The record is loaded from the default shared preferences on first access, and each setter writes
 * it back. sync asks the Parse IAPINFO and LOGIN classes about the current username, merges the
 * purchase end date with the server in either direction, and refreshes the active flag.
 * isProductActivated and showTrialEndedMessage compare the stored dates with the current clock.
 * sync uses blocking Parse calls, so it should not run on the UI thread.
 */
package it.alretec.insulinfood.hyperhuranium;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.Networking;
import it.alretec.insulinfood.helpers.ParseHelper;

import java.util.Calendar;
import java.util.List;

public class Login {
	
	static private Login instance = null;
	
	private String mUsername;
	private String mPassword;
	private String mEmail;
	private Calendar mTrialEnd;
	private Calendar mIapEnd;
	private String mActivationCode;
	private boolean mIsActivationCodeEnabled;
	
	/**
	 * Defaults to true, so a user with no stored or server value counts as active.
	 */
	private boolean mIsActive = true;
	private boolean mIsUserLogged = false;
	
	public static final String KEY_USER_LOGGED = "key_user_logged";
	public static final String KEY_PARSE_USERNAME = "key_parse_username";
	public static final String KEY_PARSE_PASSWORD = "key_parse_password";
	public static final String KEY_PARSE_EMAIL = "key_parse_email";
	public static final String KEY_PARSE_USER_ACTIVE = "key_activation_user_active";
	public static final String KEY_ACTIVATION_TRIAL = "key_activation_trial";
	public static final String KEY_ACTIVATION_IAPINFO = "key_activation_iapinfo";
	public static final String KEY_ACTIVATION_CODE = "key_activation_code";
	public static final String KEY_ACTIVATION_CODE_ENABLED = "key_activation_code_enabled";
	public static final String KEY_TRIAL_ENDED_MSG = "key_trial_ended_msg";
	
	private Login(Context ctx) {
		readDataFromPrefs(ctx);
	}
	
	/**
	 * The Context is used only when the instance is first built; later calls ignore it and return
	 * the same object.
	 */
	public static Login getInstance(Context ctx) {
		if(instance == null){
			instance = new Login(ctx);
		}
		return instance;	
	}
	
	public String getUsername() {
		return mUsername;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public String getEmail() {
		return mEmail;
	}
	
	public boolean isUserLogged() {
		return mIsUserLogged;
	}
	
	public Calendar getTrialEnd() {
		return mTrialEnd;
	}
	
	public Calendar getIapEnd() {
		return mIapEnd;
	}
	
	public String getActivationCode() {
		return mActivationCode;
	}
	
	public boolean isActivationCodeEnabled() {
		return mIsActivationCodeEnabled;
	}
	
	/**
	 * Returns the later of the two dates, or the only one that is set. For example, a trial ending
	 * 10 March and a purchase ending 5 March give 10 March.
	 */
	public Calendar getActivationEnd() {
		return (mTrialEnd == null && mIapEnd == null) ? null :
			   (mTrialEnd != null && mIapEnd == null) ? mTrialEnd :
			   (mTrialEnd == null && mIapEnd != null) ? mIapEnd :
			    mTrialEnd.after(mIapEnd) ? mTrialEnd :
			    mIapEnd;
	}
	
	/**
	 * Persists locally first. When syncToParse is set, it also adds a new LOGIN row keyed by the
	 * device IMEI, with ATTIVO "1" only if setActive. That save runs in the background and its
	 * outcome is not reported.
	 */
	public void saveLogin(Context ctx, String username, String password, String email, boolean setActive, boolean syncToParse) {
		mIsUserLogged = true;
		mUsername = username;
		mPassword = password;
		mEmail = email;
		
		saveDataToPrefs(ctx);
		
		if(syncToParse) {
			ParseObject po = new ParseObject("LOGIN");
			po.put("TOKEN", IFHelper.getIMEI(ctx));
			po.put("USER", username);
			if(setActive)
				po.put("ATTIVO", "1");
			po.saveInBackground();
		}
	}
	
	public boolean isActive() {
		return mIsActive;
	}
	
	public void setTrialEnd(Context ctx, int yy, int mm, int dd) {
		mTrialEnd = Calendar.getInstance();
		// Calendar months are zero-based, so mm 0 is January; 23:59:59 makes the whole last day
		// count.
		mTrialEnd.set(yy, mm, dd, 23, 59, 59);
		
		saveDataToPrefs(ctx);
	}
	
	public void setTrialEnd(Context ctx, Calendar trialEnd) {
		mTrialEnd = trialEnd;
		
		saveDataToPrefs(ctx);	
	}
	
	public void setIapEnd(Context ctx, int yy, int mm, int dd) {
		mIapEnd = Calendar.getInstance();
		mIapEnd.set(yy, mm, dd, 23, 59, 59);
		
		saveDataToPrefs(ctx);
	}
	
	public void setIapEnd(Context ctx, Calendar iapEnd) {
		mIapEnd = iapEnd;
		
		saveDataToPrefs(ctx);
	}
	
	public void setActivationCode(Context ctx, String code, boolean enabled) {
		mActivationCode = code;
		mIsActivationCodeEnabled = enabled;
		
		saveDataToPrefs(ctx);
	}
	
	/**
	 * Discards the 1 or -1 status that internalSync returns.
	 */
	public void sync(Context ctx) {
		internalSync(ctx);
	}
	
	/**
	 * Returns 1 on success, or -1 when there is no username, the device is offline, a query fails
	 * or no LOGIN row exists.
	 */
	private int internalSync(Context ctx) {
		int iRet = -1;
		
		//  verifica se e' settato l'username
		if(mUsername == null) {
			return -1;
		}
		
	    if(!Networking.isOnline(ctx)) {
	        return -1;
	    }
	    
	    ParseQuery<ParseObject> pq = ParseQuery.getQuery("IAPINFO");
	    pq.whereEqualTo("USER", mUsername);
	    
	    List<ParseObject> pos = null;
	    try {
			pos = pq.find();
		} catch (ParseException e) {
			return -1;
		}
	    
	    // With no IAPINFO rows the trial is cleared, and any local purchase end is uploaded as a
	    // new row.
	    if(pos.size() == 0) {
	    	mTrialEnd = null;
	    	
	    	if(mIapEnd != null) {
			    ParseObject po = new ParseObject("IAPINFO");
			    po.put("IAPINFO", Integer.toString(ParseHelper.calToInt(mIapEnd)));
			    po.put("TOKEN", IFHelper.getIMEI(ctx));
				po.put("USER", mUsername);
	    	    try {
	    	    	po.save();
				} catch (ParseException e) {
				}
	    	}
	    }
	    else {
	    	Calendar iapEnd = null;
	    	Calendar trialEnd = null;
	    	
	    	// Rows with TRIAL set only supply the trial end, and the last usable one in query
	    	// order wins. Other rows supply IAPINFO, and the latest date is kept. Values "" and
	    	// "0" are skipped.
	    	for(ParseObject po : pos) {
	    		String trial = po.getString("TRIAL");
	    		String iapinfo = po.getString("IAPINFO");
	    		
	    		if(trial != null) {
	    			if(trial.compareTo("") != 0 &&
	    			   trial.compareTo("0") != 0)
	    				trialEnd = ParseHelper.dateStringToCalendar(trial);
	    		}
	    		else {
	    			if(iapinfo.compareTo("") != 0 &&
	    			   iapinfo.compareTo("0") != 0) {
	    				Calendar cTmp = ParseHelper.dateStringToCalendar(iapinfo);
	    				if(iapEnd == null) {
	    					iapEnd = cTmp;
	    				} else {
	    					if(cTmp.after(iapEnd)) {
	    						iapEnd = cTmp;
	    					}
	    				}
	    			}
	    		}
	    	}
	    	
	    	mTrialEnd = trialEnd;
	    	
	    	boolean syncFromServer = false;
	    	boolean syncToServer = false;
	    	
	    	// Moves the local end back one second in place before comparing. A server date equal
	    	// to the stored one therefore counts as later and is pulled. The shifted value stays
	    	// in mIapEnd when no server date replaces it.
	    	if(mIapEnd != null) mIapEnd.add(Calendar.SECOND, -1);
	    	
	    	// If there is no local date, pull, even if the server has none. If there is no server
	    	// date, push. Otherwise the later date wins, and equal dates change nothing.
	    	if(mIapEnd == null) {
	    		syncFromServer = true;
	    	} else if(iapEnd == null && mIapEnd != null) {
	    		syncToServer = true;
	    	} else {
	    		if(iapEnd.after(mIapEnd)) syncFromServer = true;
	    		else if(iapEnd.before(mIapEnd)) syncToServer = true;
	    	}
	    	
	    	if(syncFromServer) 
	    		mIapEnd = iapEnd;
	    	if(syncToServer) {
	    		// Adds a new IAPINFO row rather than editing an existing one; a failed save is
	    		// silently ignored.
	    		ParseObject po = new ParseObject("IAPINFO");
			    po.put("IAPINFO", Integer.toString(ParseHelper.calToInt(mIapEnd)));
			    po.put("TOKEN", IFHelper.getIMEI(ctx));
				po.put("USER", mUsername);
	    	    try {
	    	    	po.save();
				} catch (ParseException e) {
				}
	    	}
	    }
	    
		pq = ParseQuery.getQuery("LOGIN");
        pq.whereEqualTo("USER", mUsername);
        
        try {
			pos = pq.find();
		} catch (ParseException e) {
			return -1;
		}
        
        if(pos.size() == 0) {
        	return -1;
        } 
        else {
        	// Only the first returned row is read; any ATTIVO other than "1", including a missing
        	// one, marks the user inactive.
        	mIsActive = "1".equals(pos.get(0).getString("ATTIVO"));
        	saveDataToPrefs(ctx);
        }
        
        iRet = 1;
	    
	    return iRet;
	}
	
	/**
	 * The dates and the activation code are set only when their keys exist, so values never saved
	 * stay null.
	 */
	private void readDataFromPrefs(Context ctx) {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		mIsUserLogged = prefs.getBoolean(KEY_USER_LOGGED, false);
		mUsername = prefs.getString(KEY_PARSE_USERNAME, null);
		mPassword = prefs.getString(KEY_PARSE_PASSWORD, null);
		mEmail = prefs.getString(KEY_PARSE_EMAIL, null);
		mIsActive = prefs.getBoolean(KEY_PARSE_USER_ACTIVE, true);
		if(prefs.contains(KEY_ACTIVATION_TRIAL)) {
			mTrialEnd = Calendar.getInstance();
			mTrialEnd.setTimeInMillis(prefs.getLong(KEY_ACTIVATION_TRIAL, 0));
		}
		if(prefs.contains(KEY_ACTIVATION_IAPINFO)) {
			mIapEnd = Calendar.getInstance();
			mIapEnd.setTimeInMillis(prefs.getLong(KEY_ACTIVATION_IAPINFO, 0));
		}
		if(prefs.contains(KEY_ACTIVATION_CODE)) {
			mActivationCode = prefs.getString(KEY_ACTIVATION_CODE, "");
		}
		mIsActivationCodeEnabled = prefs.getBoolean(KEY_ACTIVATION_CODE_ENABLED, false);
	}
	
	/**
	 * Null dates and a null code are not written, so a value stored earlier stays in preferences
	 * and comes back on the next load. commit writes synchronously.
	 */
	private void saveDataToPrefs(Context ctx) {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		android.content.SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_USER_LOGGED, mIsUserLogged);
		editor.putString(KEY_PARSE_USERNAME, mUsername);
		editor.putString(KEY_PARSE_PASSWORD, mPassword);
		editor.putString(KEY_PARSE_EMAIL, mEmail);
		editor.putBoolean(KEY_PARSE_USER_ACTIVE, mIsActive);
		if(mTrialEnd != null)
			editor.putLong(KEY_ACTIVATION_TRIAL, mTrialEnd.getTimeInMillis());
		if(mIapEnd != null)
			editor.putLong(KEY_ACTIVATION_IAPINFO, mIapEnd.getTimeInMillis());
		if(mActivationCode != null) {
			editor.putString(KEY_ACTIVATION_CODE, mActivationCode);
		}
		editor.putBoolean(KEY_ACTIVATION_CODE_ENABLED, mIsActivationCodeEnabled);
		editor.commit();
	}
	
	/**
	 * Always true while the activation code is enabled. Otherwise it needs now to be before the
	 * trial end or the purchase end. For example, a trial that ended yesterday with no purchase
	 * gives false.
	 */
	public boolean isProductActivated() {
		boolean bRet = true;
		
		if(!mIsActivationCodeEnabled) {
			Calendar cal = Calendar.getInstance();
			
			if(!((mTrialEnd != null && cal.before(mTrialEnd)) ||
					(mIapEnd != null && cal.before(mIapEnd)))) {
				bRet = false;
			}
		}
		
		return bRet;
	}
	
	/**
	 * Clears only the identity fields; the dates, activation code and active flag remain in memory
	 * and in preferences.
	 */
	public void resetLogin(Context ctx) {
		mUsername = null;
		mPassword = null;
		mEmail = null;
		mIsUserLogged = false;
		
		saveDataToPrefs(ctx);
	}
	
	/**
	 * True only for a user with a trial but no purchase date, once the trial has ended, and only
	 * until trialEndedMessageShown sets the flag.
	 */
	public boolean showTrialEndedMessage(Context ctx) {
		boolean bRet = false;
		
		if(mTrialEnd != null && mIapEnd == null) {
			Calendar cal = Calendar.getInstance();
			// Nothing happens while the trial is still running.
			if(cal.before(mTrialEnd)) {
			} else {
				if(!PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_TRIAL_ENDED_MSG, false)) 
					bRet = true;
			}
		}
		
		return bRet;
	}
	
	/**
	 * Sets the flag for good; no code here ever clears it.
	 */
	public void trialEndedMessageShown(Context ctx) {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		android.content.SharedPreferences.Editor editor = prefs.edit();		

		editor.putBoolean(KEY_TRIAL_ENDED_MSG, true);
		editor.commit();
	}
}
