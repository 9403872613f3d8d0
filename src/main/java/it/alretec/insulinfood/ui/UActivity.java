/*
 * Base activity that logs every lifecycle callback under the tag "ThisApp" while VERBOSE is set.
 * It sends an analytics "end" hit on stop when a subclass has given it a tracker, and
 * syncToAnalytics sends the matching "start" hit. It also offers runtime permission check and
 * request helpers; results come back to the subclass's onRequestPermissionsResult under the
 * request codes declared here.
 */
package it.alretec.insulinfood.ui;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import it.alretec.insulinfood.helpers.AnalyticsHelper;

@SuppressLint("Registered") public class UActivity extends ActionBarActivity {
	/**
	 * A compile-time constant, so setting it to false lets the compiler drop every log line it
	 * guards.
	 */
	protected final static boolean VERBOSE = true;

	/**
	 * Each code is returned as requestCode in onRequestPermissionsResult, where SplashActivityNew
	 * matches 0 and UpdatesActivity matches 1, so the values must stay distinct.
	 */
	protected final static int REQUEST_PERMISSIONS_READ_PHONE_STATE_GET_ACCOUNTS = 0;
	protected final static int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 1;
	protected UActivity mActv;
	
	/**
	 * Left null here; a subclass assigns it, as UpdatesActivity does in onStart. onStop checks it
	 * for null, but syncToAnalytics does not.
	 */
	protected Tracker mTracker;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActv = this;
        
        if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onCreate()");
    }
    
	@Override
    protected void onStart() {
    	super.onStart();
    	if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onStart()");
    }
	
	@Override
    protected void onResume() {
    	super.onResume();
    	if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onResume()");
    }
	
	@Override
    protected void onPause() {
    	super.onPause();
    	if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onPause()");
    }
	
	@Override
    protected void onStop() {
    	super.onStop();
    	if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onStop()");
        
    	// Sends a hit only when a tracker exists and AnalyticsHelper maps this class name to a
    	// screen name. "&sc" set to "end" closes the analytics session, and "&cd" carries the
    	// screen name.
    	if(mTracker!=null)
    	{
    		AnalyticsHelper ah = AnalyticsHelper.getInstance();
    		String keyName = ah.getScreenName(this.getClass().getName());
    		if(keyName!=null)
    		{
    			mTracker.set("&sc", "end");
    			mTracker.send(MapBuilder.createAppView().set("&cd", keyName).build());
    		}
    	}
    }
	
	@Override
    protected void onRestart() {
    	super.onRestart();
    	if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onRestart()");
    }
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onDestroy()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onSaveInstanceState()");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (VERBOSE) Log.d("ThisApp", "----- " + this.getClass().toString() + " - onConfigurationChanged()");
    }
	
    /**
     * Mirrors onStop with a "start" hit for the same screen name; mTracker must be assigned before
     * this is called.
     */
    protected void syncToAnalytics()
    {
    	// sincronizzo all'analytics la attivita' creata
		AnalyticsHelper ah = AnalyticsHelper.getInstance();
		String keyName = ah.getScreenName(this.getClass().getName());
		if(keyName!=null)
		{
			mTracker.set("&sc", "start");
			mTracker.send(MapBuilder.createAppView().set("&cd", keyName).build());
		}
    }
    
    @SuppressLint("NewApi")
	protected boolean checkReadPhoneStateGetAccountsPermission()
    {
    	// Starts as true, so below API 23, where permissions are granted at install time, it
    	// reports them as granted without checking.
    	boolean result = true;
    	// se il SDK è maggiore o uguale a 23
      	if(Build.VERSION.SDK_INT >= 23 ) {
  			// controllo se non abbiamo il permesso READ_PHONE_STATE
  			if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
  				// nulla da fare
  			}
  			// The returned value is set by this GET_ACCOUNTS check.
  			if (checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
  				result = true;
  			}else
  			{
  				result = false;
  			}
      	}
      	return result;
    }
    
    @SuppressLint("NewApi")
	protected void requestReadPhoneStateGetAccounts()
    {
    	// richiedo i permessi a runtime
    	requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.GET_ACCOUNTS}, REQUEST_PERMISSIONS_READ_PHONE_STATE_GET_ACCOUNTS);
    }
    
    @SuppressLint("NewApi")
	protected boolean checkWriteExternalStoragePermission()
    {
    	// Follows the same pattern: true below API 23, and on 23 or later false only while
    	// WRITE_EXTERNAL_STORAGE is not granted.
    	boolean result = true;
    	// se il SDK è maggiore o uguale a 23
      	if(Build.VERSION.SDK_INT >= 23 ) {
  			// controllo se non abbiamo il permesso WRITE_EXTERNAL_STORAGE
  			if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
  				// nulla da fare
  			}
  			else
  			{
  				result = false;
  			}
      	}
      	return result;
    }
    
    @SuppressLint("NewApi")
	protected void requestWriteExternalStoragePermission()
    {
    	// richiedo il permesso di scrittura a runtime
    	requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
    }

}
