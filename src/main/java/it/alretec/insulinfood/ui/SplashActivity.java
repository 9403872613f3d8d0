/*
 * Shows the splash screen, marks that MainActivity should sync the login once, and after a 1.5
 * second wait on a background thread opens the first step the user has not finished: disclaimer,
 * tutorial, authentication, setup, then the main screen. Pausing interrupts the wait, and each
 * resume starts a new one.
 */
package it.alretec.insulinfood.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.Login;

@SuppressWarnings("ConstantConditions")
public class SplashActivity extends UActivity {

	private Thread mThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IFHelper.initApp(this);
		// Read and cleared by MainActivity, which then runs one background login sync.
		IFHelper.checkParseSync = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// preparo il Thread di caricamento; leaving the screen cancels the pending route
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupt during the wait returns without routing; one arriving after the
					// wait does not stop it.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					return;
				}
				goToNextActivity();
			}
		});
		mThread.start();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		mThread.interrupt();
	}

	public void goToNextActivity() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int flags = IFHelper.getClearHistoryFlags();
		Intent intent;
		// Steps are checked in a fixed order, and only the main screen is opened with the
		// clear-history flags.
		if (!prefs.getBoolean("key_disclaimer_accepted", false)) {
			intent = new Intent(SplashActivity.this, DisclaimerActivity.class);
			intent.putExtra("mode", DisclaimerActivity.MODE_SCROLL_TO_END);
		} else {
			if (!prefs.getBoolean("key_tutorial_viewed", false)) {
				intent = new Intent(SplashActivity.this, TutorialActivity.class);
				intent.putExtra("close_mode", TutorialActivity.CLOSE_FORWARD);
			} else {
				Login login = Login.getInstance(getApplicationContext());
				if (login.isProductActivated()) {
					if (!prefs.getBoolean("key_ins_mode_choice_viewed", false)) {
						intent = new Intent(SplashActivity.this, SetupActivity.class);
					} else {
						intent = new Intent(this, MainActivity.class);
						intent.setFlags(flags);
					}
				} else {
					intent = new Intent(this, AuthenticationActivity.class);
				}
			}
		}
		startActivity(intent);
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
