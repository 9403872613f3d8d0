/*
 * Shows the credits screen under the shared bar. A right text button opens the disclaimer in
 * normal mode, a label shows the installed version from the package manager, and analytics
 * tracking is refreshed on every start.
 */
package it.alretec.insulinfood.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;

public class CreditsActivity extends InsFoodActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_credit);

		setBarTitle(getString(R.string.credits));

		setBarRightText(getString(R.string.disclaimer));
		setBarRightTextListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CreditsActivity.this, DisclaimerActivity.class);
				// MODE_NORMAL leaves the accept and reject buttons hidden, so the disclaimer is
				// read-only from here.
				i.putExtra("mode", DisclaimerActivity.MODE_NORMAL);
				startActivity(i);
			}
		});

		// set version
		PackageInfo pInfo;
		// The label reads versionName then versionCode; name 1.2 and code 5 show as "1.2 build 5".
		// If the lookup throws, the exception is swallowed and the label keeps its layout text.
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			((TextView) findViewById(R.id.versione_tv)).setText(pInfo.versionName + " " + "build " + pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// mTracker, declared higher up the hierarchy, is assigned here before syncToAnalytics is
		// called.
		mTracker = GoogleAnalytics.getInstance(getApplicationContext()).getTracker(IFHelper.ANALYTICS_TRACKER_ID);
		syncToAnalytics();
	}
}
