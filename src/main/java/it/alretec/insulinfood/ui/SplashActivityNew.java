package it.alretec.insulinfood.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.Login;

/**
 * Splash screen that routes to disclaimer, tutorial, setup, main or authentication screen, after a
 * 1.5 second pause and a phone state and accounts permission check.
 */
public class SplashActivityNew extends UActivity {

	// Set while the permission request is on screen, so the resume that follows it starts no
	// second route.
	private volatile boolean mPermissionRequested = false;
	private Thread mThread;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IFHelper.initApp(this);
        // Set on every splash start, so a launch through this screen always leaves this flag true.
        IFHelper.checkParseSync = true;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_splash);
    }

	@Override
    protected void onResume() {
        super.onResume();
        if (mPermissionRequested) {
        	mPermissionRequested = false;
        	return;
        }
        
        // The wait runs on a plain thread, so endSplashActivity and the permission request are
        // called off the UI thread; each resume starts a new thread and a new route, and leaving
        // the screen cancels the pending one.
        mThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ex) {
                    return;
                }
                
                // The check only looks at GET_ACCOUNTS, so a granted accounts permission with
                // READ_PHONE_STATE denied goes straight on.
                if (!checkReadPhoneStateGetAccountsPermission()) {
                	mPermissionRequested = true;
                	requestReadPhoneStateGetAccounts();
                } else {
                	endSplashActivity();
                }
            }
        });
        mThread.start();
    }

	@Override
	protected void onPause() {
		super.onPause();
		mThread.interrupt();
	}
	
	
	/**
	 * Screens are checked in order: disclaimer, then tutorial, then activation, then setup choice;
	 * the first missing step wins.
	 */
	private void endSplashActivity() {
        
		Intent intent;
		
    	// richiamo le preferenze correnti
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // recupero le flags per pulire la activity history
        int clearHistoryFlags = IFHelper.getClearHistoryFlags();
        
        if(!mSharedPreferences.getBoolean("key_disclaimer_accepted", false))
        {
        	// apro la classe per visualizzare il disclaimer con una nuova activity
			intent = new Intent(this, DisclaimerActivity.class);
			// passo la modalità
			intent.putExtra("mode", DisclaimerActivity.MODE_SCROLL_TO_END);
        }else if(!mSharedPreferences.getBoolean("key_tutorial_viewed", false))
        {
    		// apro la classe tutorial e passo il parametro che indica di chiudere in avanti
    		intent = new Intent(this, TutorialActivity.class);
    		// CLOSE_FORWARD makes the tutorial's close button go on to main or authentication
    		// instead of back here.
    		intent.putExtra("close_mode", TutorialActivity.CLOSE_FORWARD);
        }else
        {
        	Login login = Login.getInstance(getApplicationContext());
        	if(login.isProductActivated()) {
        		if(!mSharedPreferences.getBoolean("key_ins_mode_choice_viewed", false))
        		{
        	        // apro la activity di scelta impostazione (solo se non l'ho ancora fatto)
        	        intent = new Intent(this, SetupActivity.class);
        		}else
        		{
        	        intent = new Intent(this, MainActivity.class);
        	        // Only the main screen clears the history; the other targets leave this
        	        // activity on the back stack.
        	        intent.setFlags(clearHistoryFlags);
        		}
        	}else
        	{
        		intent = new Intent(this, AuthenticationActivity.class);
        	}
        }
        
		startActivity(intent);
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Only the first result is read, so the grant of READ_PHONE_STATE alone decides
			// whether the app goes on.
			case REQUEST_PERMISSIONS_READ_PHONE_STATE_GET_ACCOUNTS: {
			    // If request is cancelled, the result arrays are empty.
			    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			       // permission was granted
			    	IFHelper.setIMEI(this);
			    	endSplashActivity();
			    } else
			    {
			    	// A denied or cancelled request closes the splash, so the app cannot get past
			    	// it without the permission.
			    	finish();
			    }
				break;
			}
			default: {
				break;
			}
		}
	}

}
