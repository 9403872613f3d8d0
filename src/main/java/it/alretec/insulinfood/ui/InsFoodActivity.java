/*
 * Base activity for the app's screens. It initialises the app through IFHelper, then replaces the
 * action bar with a custom layout holding a title, two text buttons and two icon buttons, and
 * subclasses fill these through protected setters after super.onCreate. On every start it reads
 * key_block_device from the default preferences and, if set, shows a dialog that cannot be
 * dismissed and whose only button finishes the activity. The setters use view references captured
 * in onCreate, so they work only after it has run.
 */
package it.alretec.insulinfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.ui.widgets.AutoResizeTextView;

public class InsFoodActivity extends UActivity {

	private ActionBar mActionBar;
	private ImageButton mLeftImageButton;
	private ImageButton mRightImageButton;
	private Button mLeftButton;
	private Button mRightButton;
	private AutoResizeTextView mTitleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// IFHelper.initApp is called before the bar is built; the title width below reads
		// IFHelper.widthPixels.
		IFHelper.initApp(this);

		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Inflated with a null parent and then handed to the action bar as its custom view.
		View cv = LayoutInflater.from(this).inflate(R.layout.bar_layout, null);
		mTitleTextView = (AutoResizeTextView) cv.findViewById(R.id.title_tv);
		// The title gets 70% of the screen width in pixels, rounded: 1080 px gives 756 px.
		int titleWidth = Math.round(IFHelper.widthPixels * 0.7f);
		mTitleTextView.setWidth(titleWidth);
		mLeftButton = (Button) cv.findViewById(R.id.left_tv);
		mRightButton = (Button) cv.findViewById(R.id.right_tv);
		mLeftImageButton = (ImageButton) cv.findViewById(R.id.left_btn);
		mRightImageButton = (ImageButton) cv.findViewById(R.id.right_btn);
		mActionBar.setCustomView(cv);
		mActionBar.setDisplayShowCustomEnabled(true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Check if device should be blocked
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Checked in onStart rather than onCreate, so a block flag set while the activity was
		// stopped takes effect on return. A missing key_block_device_msg shows an empty message.
		if(prefs.getBoolean("key_block_device", false)) {
			showBlockDialog(prefs.getString("key_block_device_msg", ""));
		}
	}
	
	public void showBlockDialog(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.alert));
		// setCancelable(false) ignores back presses, so the exit button, which finishes this
		// activity, is the only way out.
		alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Text buttons go GONE and free their space, while icon buttons go INVISIBLE and keep their
	 * slot in the bar; all four listeners are cleared.
	 */
	protected void resetBar() {
		mTitleTextView.setText(null);
		mLeftButton.setVisibility(View.GONE);
		mLeftButton.setOnClickListener(null);
		mRightButton.setVisibility(View.GONE);
		mRightButton.setOnClickListener(null);
		mLeftImageButton.setVisibility(View.INVISIBLE);
		mLeftImageButton.setOnClickListener(null);
		mRightImageButton.setVisibility(View.INVISIBLE);
		mRightImageButton.setOnClickListener(null);
	}

	protected void setBarTitle(String text) {
		mTitleTextView.setText(text);
	}

	/**
	 * Each icon or listener setter also makes its button visible, so calling either one shows it.
	 */
	protected void setBarRightButtonIcon(int icon) {
		mRightImageButton.setImageResource(icon);
		mRightImageButton.setVisibility(View.VISIBLE);
	}

	protected void setBarRightButtonListener(View.OnClickListener listener) {
		mRightImageButton.setOnClickListener(listener);
		mRightImageButton.setVisibility(View.VISIBLE);
	}

	protected void setBarRightButtonEnabled(boolean enabled) {
		mRightImageButton.setEnabled(enabled);
	}
	
	/**
	 * Toggles the left text button, not the left icon; icon buttons are hidden only by resetBar.
	 */
	protected void setBarLeftButtonVisible(boolean visible) {
		mLeftButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	protected void setBarLeftButtonIcon(int icon) {
		mLeftImageButton.setImageResource(icon);
		mLeftImageButton.setVisibility(View.VISIBLE);
	}

	protected void setBarLeftButtonListener(View.OnClickListener listener) {
		mLeftImageButton.setOnClickListener(listener);
		mLeftImageButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Like the left toggle, this acts on the right text button, not the right icon.
	 */
	protected void setBarRightButtonVisible(boolean visible) {
		mRightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	protected void setBarRightText(String text) {
		mRightButton.setText(text);
		mRightButton.setVisibility(View.VISIBLE);
	}

	protected void setBarRightTextListener(View.OnClickListener listener) {
		mRightButton.setOnClickListener(listener);
		mRightButton.setVisibility(View.VISIBLE);
	}

	protected void setBarLeftText(String text) {
		mLeftButton.setText(text);
		mLeftButton.setVisibility(View.VISIBLE);
	}

	protected void setBarLeftTextListener(View.OnClickListener listener) {
		mLeftButton.setOnClickListener(listener);
		mLeftButton.setVisibility(View.VISIBLE);
	}
}
