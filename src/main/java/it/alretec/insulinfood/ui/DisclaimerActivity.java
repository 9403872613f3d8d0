/*
 * Shows the disclaimer text and, with MODE_SCROLL_TO_END, makes acceptance wait until the user
 * scrolls to the bottom. The activity listens to its own MyScrollView and reveals the accept
 * button once the content's bottom meets the visible bottom. Accepting stores
 * key_disclaimer_accepted and picks the next screen from stored flags and the license state, while
 * rejecting just finishes. In MODE_NORMAL neither the button row nor the scroll listener is set
 * up.
 */
package it.alretec.insulinfood.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.analytics.tracking.android.GoogleAnalytics;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.Login;
import it.alretec.insulinfood.ui.widgets.MyScrollView;
import it.alretec.insulinfood.ui.widgets.MyScrollViewListener;

public class DisclaimerActivity extends InsFoodActivity implements MyScrollViewListener {

	public static final int MODE_NORMAL = 0;
	public static final int MODE_SCROLL_TO_END = 1;

	private int mMode = MODE_NORMAL;
	private Button mAcceptButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras() would otherwise be null; a
		// missing mode key reads as 0, which is MODE_NORMAL.
		mMode = extras.getInt("mode");

		setContentView(R.layout.activity_disclaimer);
		setBarTitle(getString(R.string.disclaimer));

		if (mMode == MODE_SCROLL_TO_END) {
			ViewGroup rl = (ViewGroup) findViewById(R.id.buttons_rl);
			rl.setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.reject_btn)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// mAcceptButton is assigned only in this branch, and the scroll listener that shows it
			// is registered only here too.
			mAcceptButton = ((Button) findViewById(R.id.accept_btn));
			mAcceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// set load disclaimer flags
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DisclaimerActivity.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("key_disclaimer_accepted", true);
					// commit() writes the flag synchronously before any navigation starts.
					editor.commit();

					int flags = IFHelper.getClearHistoryFlags();

					Intent intent = null;

					// Checks run in order: tutorial not seen goes to TutorialActivity with
					// CLOSE_FORWARD; otherwise a product that is not activated goes to
					// AuthenticationActivity; otherwise an unseen insulin mode choice goes to
					// SetupActivity; otherwise MainActivity.
					if (!prefs.getBoolean("key_tutorial_viewed", false)) {
						// load activity tutorial
						intent = new Intent(DisclaimerActivity.this, TutorialActivity.class);
						intent.putExtra("close_mode", TutorialActivity.CLOSE_FORWARD);
					} else {
						// get app license status
						Login login = Login.getInstance(getApplicationContext());
						// check if app has product activated
						if (login.isProductActivated()) {
							// check if choice insulin mode has done
							if (!prefs.getBoolean("key_ins_mode_choice_viewed", false)) {
								// choice insulin mode not done
								intent = new Intent(DisclaimerActivity.this, SetupActivity.class);
							} else {
								// choice insulin mode done
								intent = new Intent(DisclaimerActivity.this, MainActivity.class);
								intent.setFlags(flags);
							}
						} else {
							// app activation missed
							intent = new Intent(DisclaimerActivity.this, AuthenticationActivity.class);
						}
					}

					// The disclaimer is not finished here; only the MainActivity intent carries
					// the flags from getClearHistoryFlags.
					startActivity(intent);
				}
			});

			MyScrollView sv = (MyScrollView) findViewById(R.id.scroll_view);
			sv.setScrollViewListener(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mTracker = GoogleAnalytics.getInstance(getApplicationContext()).getTracker(IFHelper.ANALYTICS_TRACKER_ID);
		syncToAnalytics();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
		// The last child is the scrolled content, and diff is how far its bottom lies below the
		// visible bottom edge. For example, content bottom 2000, view height 800 and scrollY 1200
		// give 0, so accept appears. Only an exact 0 counts, and the button is never hidden again.
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

		if (diff == 0) {
			mAcceptButton.setVisibility(View.VISIBLE);
		}
	}
}
