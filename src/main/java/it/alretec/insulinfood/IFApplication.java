package it.alretec.insulinfood;

import android.app.Application;

import com.parse.Parse;

/**
 * Connects the app to its Parse backend, at the address the settings give, before any screen
 * starts.
 */
public class IFApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity's onCreate, so every screen may call Parse at once.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
	}
}
