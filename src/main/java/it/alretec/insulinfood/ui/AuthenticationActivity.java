package it.alretec.insulinfood.ui;

import android.os.Bundle;

import it.alretec.insulinfood.R;

/**
 * The licence gate.
 */
public class AuthenticationActivity extends InsFoodActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBarTitle(getString(R.string.app_name));
	}
}
