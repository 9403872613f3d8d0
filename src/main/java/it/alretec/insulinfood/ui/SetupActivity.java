/*
 * The Go on button stores the checked mode and marks the choice as made, so the splash and
 * authentication screens skip this screen later. It then opens MainActivity.
 */
package it.alretec.insulinfood.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;

/**
 * Asks once how insulin is shown (0 = g of carbohydrate per 1 U, 1 = U per 10 g, 2 = U per 1 g),
 * stores it, then opens the main screen with the history cleared.
 */
public class SetupActivity extends InsFoodActivity {

	/**
	 * The index of each radio is the mode value stored, so this order must stay 0, 1, 2 as the
	 * class comment lists.
	 */
	private static final int[] MODE_RADIOS = {
			R.id.carbs_per_1U_ins_radio, R.id.ins_per_10g_CHO_radio, R.id.ins_per_1g_CHO_radio };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		setBarTitle(getString(R.string.app_name));

		final RadioGroup modeGroup = (RadioGroup) findViewById(R.id.ins_mode_rg);
		setBarRightText(getString(R.string.go_on));
		setBarRightTextListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no radio is checked, nothing matches, so nothing is stored and the screen
				// stays open.
				for (int mode = 0; mode < MODE_RADIOS.length; mode++) {
					if (MODE_RADIOS[mode] == modeGroup.getCheckedRadioButtonId()) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SetupActivity.this).edit();
						editor.putInt(IFHelper.KEY_PREFS_INS_MODE, mode);
						editor.putBoolean(IFHelper.KEY_INS_MODE_CHOICE_VIEWED, true);
						// commit writes synchronously, so MainActivity reads the new mode when it
						// starts.
						editor.commit();

						Intent intent = new Intent(SetupActivity.this, MainActivity.class);
						intent.setFlags(IFHelper.getClearHistoryFlags());
						startActivity(intent);
					}
				}
			}
		});
	}
}
