/*
 * Shows the app logic screen under the shared bar and turns the bar's right icon into a share
 * action that sends the app logic text as plain text.
 */
package it.alretec.insulinfood.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.alretec.insulinfood.R;

public class AppLogicActivity extends InsFoodActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_logic);

		setBarTitle(getString(R.string.app_name));
		setBarRightButtonIcon(R.drawable.share);
		setBarRightButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SEND with text/plain lets the chooser list any app that accepts shared
				// text; the subject and body both come from string resources.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				String shareBody = getString(R.string.app_logic_text);
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_logic_title));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		});
		// Enables the icon that the listener setter has already made visible.
		setBarRightButtonEnabled(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
