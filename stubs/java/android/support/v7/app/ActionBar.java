/*
 * Stand-in for appcompat-v7's ActionBar (the library is not served): the members the app calls,
 * each handed on to the platform android.app.ActionBar.
 */
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {

	private final android.app.ActionBar mBar;

	ActionBar(android.app.ActionBar bar) {
		mBar = bar;
	}

	public void setDisplayShowTitleEnabled(boolean enabled) {
		mBar.setDisplayShowTitleEnabled(enabled);
	}

	public void setDisplayShowHomeEnabled(boolean enabled) {
		mBar.setDisplayShowHomeEnabled(enabled);
	}

	public void setDisplayShowCustomEnabled(boolean enabled) {
		mBar.setDisplayShowCustomEnabled(enabled);
	}

	public void setBackgroundDrawable(Drawable d) {
		mBar.setBackgroundDrawable(d);
	}

	public void setCustomView(View view) {
		mBar.setCustomView(view);
	}
}
