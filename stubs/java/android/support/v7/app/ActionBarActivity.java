/*
 * Stand-in for appcompat-v7's ActionBarActivity (the library is not served): a FragmentActivity
 * whose support action bar hands on to the platform ActionBar of the window's theme.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	private ActionBar mSupportActionBar;

	public ActionBar getSupportActionBar() {
		if (mSupportActionBar == null && getActionBar() != null) {
			mSupportActionBar = new ActionBar(getActionBar());
		}
		return mSupportActionBar;
	}
}
