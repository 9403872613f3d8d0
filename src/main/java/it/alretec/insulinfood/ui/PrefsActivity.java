/*
 * Lets the user view and change the app settings: six carbohydrate-to-insulin ratios, the food
 * nutrient display switches, the bookmark limit, the measurement unit, and links to other screens.
 * Ratios are held in mValues in one unit, grams of carbohydrate per 1 U of insulin, and are
 * converted to or from one of three entry modes whenever they are read from or written to the six
 * fields. The mode is the one saved under key_prefs_ins_mode. An edit first passes the range
 * checks in checkValues, then goes into mValues through getValueFromField and getValuesFromFields,
 * and writeValuesToFields redraws it; saveValues persists mValues. Switches, the spinner and the
 * bookmark limit commit to the default SharedPreferences at once, while the ratios are saved on
 * Back or before opening the app-logic screen, once checkValuesOnExit accepts them.
 */
package it.alretec.insulinfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.GoogleAnalytics;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.MathLib;
import it.alretec.insulinfood.hyperhuranium.Login;

import java.util.Arrays;
import java.util.List;

public class PrefsActivity extends InsFoodActivity {
	private EditText mAnyPeriodET;
	private EditText mFirstPeriodET;
	private EditText mSecondPeriodET;
	private EditText mThirdPeriodET;
	private EditText mFourthPeriodET;
	private EditText mFifthPeriodET;
	private EditText mFoodMaxBookmarksET;
	private RadioButton mCarbsPer1UInsRadio, mInsPer10gCHORadio, mInsPer1gCHORadio;
	/**
	 * Ratios in grams of carbohydrate per 1 U; index 0 is the value for any period and 1 to 5 are
	 * the single periods, and a negative entry means the value is unset.
	 */
	private float[] mValues = new float[6];
	/**
	 * Same indices as mValues, so loops over 0..5 pair each field with its value.
	 */
	private EditText [] mValuesEditTexts = new EditText [6];
	/**
	 * Entry mode read once in onCreate: 0 grams per 1 U, 1 units per 10 g, 2 units per 1 g; -1
	 * when none is saved, which blocks editing of the ratio fields.
	 */
	private int mInsMode = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_prefs);

		setBarTitle(getString(R.string.app_name));
		
		// recupero le preferenze
		final SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is shared by every listener below, and each handler commits right away, so
		// each change is persisted on its own.
		final SharedPreferences.Editor editor = prefs.edit();
		
		// rapporti CHO/ins
		mAnyPeriodET = (EditText) findViewById(R.id.any_period_et);
		// Each field is stored at the index of its period and gets the same Done and focus
		// listeners, which validate and redraw all six fields.
		mValuesEditTexts[0] = mAnyPeriodET;
		mAnyPeriodET.setOnEditorActionListener(mValuesEditorActionListener);
		mAnyPeriodET.setOnFocusChangeListener(mValuesOnFocusChangeListener);
		mFirstPeriodET = (EditText) findViewById(R.id.first_period_et);
		mValuesEditTexts[1] = mFirstPeriodET;
		mFirstPeriodET.setOnEditorActionListener(mValuesEditorActionListener);
		mFirstPeriodET.setOnFocusChangeListener(mValuesOnFocusChangeListener);
		mSecondPeriodET = (EditText) findViewById(R.id.second_period_et);
		mValuesEditTexts[2] = mSecondPeriodET;
		mSecondPeriodET.setOnEditorActionListener(mValuesEditorActionListener);
		mSecondPeriodET.setOnFocusChangeListener(mValuesOnFocusChangeListener);
		mThirdPeriodET = (EditText) findViewById(R.id.third_period_et);
		mValuesEditTexts[3] = mThirdPeriodET;
		mThirdPeriodET.setOnEditorActionListener(mValuesEditorActionListener);
		mThirdPeriodET.setOnFocusChangeListener(mValuesOnFocusChangeListener);
		mFourthPeriodET = (EditText) findViewById(R.id.fourth_period_et);
		mValuesEditTexts[4] = mFourthPeriodET;
		mFourthPeriodET.setOnEditorActionListener(mValuesEditorActionListener);
		mFourthPeriodET.setOnFocusChangeListener(mValuesOnFocusChangeListener);
		mFifthPeriodET = (EditText) findViewById(R.id.fifth_period_et);
		mValuesEditTexts[5] = mFifthPeriodET;
		mFifthPeriodET.setOnEditorActionListener(mValuesEditorActionListener);
		mFifthPeriodET.setOnFocusChangeListener(mValuesOnFocusChangeListener);

		mCarbsPer1UInsRadio = (RadioButton) findViewById(R.id.carbs_per_1U_ins_radio);
		// Clicks do not change the mode; mOnCheckedClickListener re-checks the saved one.
		mCarbsPer1UInsRadio.setOnClickListener(mOnCheckedClickListener);
		mInsPer10gCHORadio = (RadioButton) findViewById(R.id.ins_per_10g_CHO_radio);
		mInsPer10gCHORadio.setOnClickListener(mOnCheckedClickListener);
		mInsPer1gCHORadio = (RadioButton) findViewById(R.id.ins_per_1g_CHO_radio);
		mInsPer1gCHORadio.setOnClickListener(mOnCheckedClickListener);
		
		mInsMode = prefs.getInt("key_prefs_ins_mode", -1);
		// An unsaved or unknown mode leaves all three buttons unchecked, so getCheckedButton
		// returns -1 and normalize and denormalize yield -1.
		switch (mInsMode) {
		case 0:
			mCarbsPer1UInsRadio.setChecked(true);
			break;
		case 1:
			mInsPer10gCHORadio.setChecked(true);
			break;
		case 2:
			mInsPer1gCHORadio.setChecked(true);
			break;
		}

		// switch inserimento valori
		final ToggleButton insertValuesToggle = (ToggleButton) findViewById(R.id.insert_values_toggle);
		// Defaults differ by switch: this one and bookmarks-on-start default to off, the four
		// nutrient switches to on; each switch reads its own key and writes the same key back.
		insertValuesToggle.setChecked(
				prefs.getBoolean("key_prefs_insert_values", false)
		);
		insertValuesToggle.setOnCheckedChangeListener(
				new ToggleButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						editor.putBoolean("key_prefs_insert_values", isChecked);
						editor.commit();

					}
		});

		// switch valori del sodio
		final ToggleButton foodSodiumToggle = (ToggleButton) findViewById(R.id.food_sodium_toggle);
		foodSodiumToggle.setChecked(
				prefs.getBoolean("key_prefs_food_sodium", true)
		);
		foodSodiumToggle.setOnCheckedChangeListener(
				new ToggleButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						editor.putBoolean("key_prefs_food_sodium", isChecked);
						editor.commit();

					}
		});

		// switch valori del colesterolo
		final ToggleButton foodCholesterolToggle = (ToggleButton) findViewById(R.id.food_cholesterol_toggle);
		foodCholesterolToggle.setChecked(
				prefs.getBoolean("key_prefs_food_cholesterol", true)
		);
		foodCholesterolToggle.setOnCheckedChangeListener(
				new ToggleButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						editor.putBoolean("key_prefs_food_cholesterol", isChecked);
						editor.commit();

					}
		});

		// switch valori delle fibre
		final ToggleButton foodFibersToggle = (ToggleButton) findViewById(R.id.food_fibers_toggle);
		foodFibersToggle.setChecked(
				prefs.getBoolean("key_prefs_food_fibers", true)
		);
		foodFibersToggle.setOnCheckedChangeListener(
				new ToggleButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						editor.putBoolean("key_prefs_food_fibers", isChecked);
						editor.commit();

					}
		});

		// switch valori dell'indice glicemico
		final ToggleButton foodGlycemicToggle = (ToggleButton) findViewById(R.id.food_glycemic_toggle);
		foodGlycemicToggle.setChecked(
				prefs.getBoolean("key_prefs_food_glycemic", true)
		);
		foodGlycemicToggle.setOnCheckedChangeListener(
				new ToggleButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						editor.putBoolean("key_prefs_food_glycemic", isChecked);
						editor.commit();

					}
		});

		// numero massimo di alimenti nei preferiti
		mFoodMaxBookmarksET = (EditText) findViewById(R.id.prefs_max_et);
		// Shows the stored limit, with 5 when none is stored.
		mFoodMaxBookmarksET.setText(Integer.toString(
				prefs.getInt("key_prefs_max_bookmarks", 5)
		));
		mFoodMaxBookmarksET.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                // Only the Done action saves: the text must parse and arePreferitiValid must
                // accept it (0 to 100), otherwise the field reverts to the stored value. Because
                // val is parsed without trimming, input with surrounding spaces passes
                // arePreferitiValid but still reverts. Returning false leaves the default Done
                // handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // recupero i dati dall'activity
                    int val = -1;
                    try {
                        val = Integer.parseInt(v.getText().toString());
                    } catch(NumberFormatException ex) {
                    }
                    // verifico dati numerici e coerenza dati preferiti
                    if (!arePreferitiValid() || val < 0) {
                        // ripristino un valore coerente
                        v.setText(Integer.toString(prefs.getInt(
                                "key_prefs_max_bookmarks",
                                5
                        )));
                        Toast.makeText(PrefsActivity.this,
                                getString(R.string.max_bookmarks_out_of_range), Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        // salvo la preferenza
                        editor.putInt("key_prefs_max_bookmarks", val);
                        editor.commit();
                    }
                }
                return false;
            }
        });

		// switch mostra alimenti preferiti all'avvio
		final ToggleButton bookmarksOnStartToggle = (ToggleButton) findViewById(R.id.bookmarks_on_start_toggle);
		bookmarksOnStartToggle.setChecked(
				prefs.getBoolean("key_prefs_bookmarks_on_start", false)
		);
		bookmarksOnStartToggle.setOnCheckedChangeListener(
				new ToggleButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						editor.putBoolean("key_prefs_bookmarks_on_start", isChecked);
						editor.commit();

					}
				});

		// spinner unità di misura
		Spinner measUnitsSpinner = (Spinner) findViewById(R.id.measurement_unit_spinner);
		List<String> list = Arrays.asList(getResources().getStringArray(R.array.measurement_units));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this, R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		measUnitsSpinner.setAdapter(dataAdapter);
		// The stored position is applied before the listener is set, so a selection callback for
		// it would only store the same position again.
		measUnitsSpinner.setSelection(prefs.getInt("key_prefs_measurement_unit", 0));
		measUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
				editor.putInt("key_prefs_measurement_unit", pos);
				editor.commit();
			}
			@Override
			public void onNothingSelected(final AdapterView<?> parent) { }
		});

        TextView imagesDownloadTV = (TextView) findViewById(R.id.images_download_tv);
        imagesDownloadTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PrefsActivity.this, UpdatesActivity.class);
                startActivity(intent);
            }
        });

        // letture di impostazioni logiche applicazione
		((TextView) findViewById(R.id.app_logic_tv)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // checkValuesOnExit pulls in the focused field and requires either all five
                // periods set or no ratio at all; on success the fields are read again and saved
                // before moving on. On failure, Yes in the dialog opens the screen without saving
                // the current fields.
                boolean areDataValid = checkValuesOnExit();
                if (areDataValid) {
                    getValuesFromFields(getCheckedButton());
                    saveValues();
                    Intent intent = new Intent(PrefsActivity.this, AppLogicActivity.class);
                    startActivity(intent);
                } else {
                    showExitDialog(new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Intent intent = new Intent(PrefsActivity.this, AppLogicActivity.class);
                            startActivity(intent);
                        }
                    });
                }

			}
		});
		
		// letture di impostazioni crediti applicazione
		((TextView) findViewById(R.id.credits_tv)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PrefsActivity.this, CreditsActivity.class);
				startActivity(intent);
			}
		});

		// tutorial
		((TextView) findViewById(R.id.tutorial_tv)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PrefsActivity.this, TutorialActivity.class);
				intent.putExtra("close_mode", TutorialActivity.CLOSE_BACK);
				startActivity(intent);
			}
		});

		// in-app
		((TextView) findViewById(R.id.in_app_tv)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PrefsActivity.this, AuthenticationActivity.class);
				intent.putExtra("from_prefs", true);
				startActivity(intent);
			}
		});
		if (Login.getInstance(getApplicationContext()).isActivationCodeEnabled()) {
			((ViewGroup) findViewById(R.id.in_app_ll)).setVisibility(View.GONE);
		}

		// reset periodo di prova
		((ViewGroup) findViewById(R.id.reset_trial_ll)).setVisibility(View.GONE);
        // Shows the version name and code from the package manager; a NameNotFoundException leaves
        // the label unchanged.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            int build = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            TextView versionTV = (TextView) findViewById(R.id.version_tv);
            versionTV.setText("Versione "+version+ " build "+ build);
        } catch (PackageManager.NameNotFoundException nnfe) {

        }
	}
	
	/**
	 * Maps the checked radio button to the mode number used by normalize and denormalize: 0, 1 or
	 * 2, or -1 when none is checked. writeValuesToFields(), normalize(float) and
	 * denormalize(float) repeat the same mapping.
	 */
	private int getCheckedButton() {
		int checkedButton = -1;
		if (mCarbsPer1UInsRadio.isChecked()) {
			checkedButton = 0;
		} else if (mInsPer10gCHORadio.isChecked()) {
			checkedButton = 1;
		} else if (mInsPer1gCHORadio.isChecked()) {
			checkedButton = 2;
		}

		return checkedButton;
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Values are reloaded on each start and shown in the unit of the checked button, which
		// onCreate has already set from the saved mode.
		loadValues();
		writeValuesToFields();
		
		// tracking Google Analytics
		mTracker = 
				GoogleAnalytics.getInstance(getApplicationContext()).getTracker(IFHelper.ANALYTICS_TRACKER_ID);
		// The tracker goes into the inherited mTracker field before syncToAnalytics runs.
		syncToAnalytics();
	}

	private void loadValues() {
		// Replaces the whole array with what IFHelper returns, discarding values that were read
		// from the fields but not saved.
		mValues = IFHelper.getICHOValues(getApplicationContext());
	}
	
	private void getValuesFromFields(int checkedButton) {
		float val;
		// Reads all six fields, rounds each with MathLib.roundFloat to 3 and converts it to grams
		// per 1 U; an empty or non-numeric field becomes -1, meaning unset. The reset text -1
		// converts to a negative value in every mode (-1, or 10 / -1 = -10 in mode 1), so it is
		// also treated as unset.
		for (int i = 0; i < 6; i++) {
			try {
				val = MathLib.roundFloat(
						Float.parseFloat(mValuesEditTexts[i].getText().toString()),
						3
				);
				mValues[i] = normalize(val, checkedButton);
			} catch(NumberFormatException nfe) {
				mValues[i] = -1.0f;
			}
		}
	}
	
	private void getValueFromField(final View et) {
		// Editing a single period clears the any-period field, so the next read stores -1 at index
		// 0 and writeValuesToFields shows the separate periods instead of copying one value to
		// all.
		if (et != mAnyPeriodET) {
			mAnyPeriodET.setText("");
		}
		getValuesFromFields(getCheckedButton());
	}
	
	private void writeValuesToFields() {
		int checkedButton = -1;
		if (mCarbsPer1UInsRadio.isChecked()) {
			checkedButton = 0;
		} else if (mInsPer10gCHORadio.isChecked()) {
			checkedButton = 1;
		} else if (mInsPer1gCHORadio.isChecked()) {
			checkedButton = 2;
		}
		writeValuesToFields(checkedButton);
	}

	private void writeValuesToFields(int checkedButton) {
		// A set any-period value wins: it is converted once and shown in all six fields, so a
		// later read copies it into every period. Example in mode 1: 8 g per U shows as 1.25 units
		// per 10 g in every field.
		if (mValues[0] >= 0) {
			float val = denormalize(mValues[0], checkedButton);
			for (int i = 0; i < 6; i++) {
				mValuesEditTexts[i].setText(Float.toString(val));
			}
		} else {
			float val;
			for (int i = 0; i < 6; i++) {
				val = denormalize(mValues[i], checkedButton);
				// Negative results, that is unset values, show as empty fields.
				if (val >= 0) {
					mValuesEditTexts[i].setText(Float.toString(val));
				} else {
					mValuesEditTexts[i].setText("");
				}
			}
		}
	}
	
	/**
	 * Writes all six values, including -1 for unset ones, each under its own key, and commits them
	 * together.
	 */
	private void saveValues() {
		// recupero le preferenze
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putFloat("key_prefs_any_period", mValues[0]);
		editor.putFloat("key_prefs_first_period", mValues[1]);
		editor.putFloat("key_prefs_second_period", mValues[2]);
		editor.putFloat("key_prefs_third_period", mValues[3]);
		editor.putFloat("key_prefs_fourth_period", mValues[4]);
		editor.putFloat("key_prefs_fifth_period", mValues[5]);
		
		editor.commit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean areDataValid = true;
		// Back first checks the bookmark limit the same way the Done handler does; an invalid
		// limit reverts, shows a message and consumes the key, so the screen stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// recupero i dati dall'activity
			int val = -1;
			try {
				val = Integer.parseInt(mFoodMaxBookmarksET.getText().toString());
			} catch(NumberFormatException ex) {
			}
			// recupero le preferenze
			final SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(this);
			// verifico dati numerici e coerenza dati preferiti
			if (!arePreferitiValid() || val < 0) {
				// ripristino un valore coerente
				mFoodMaxBookmarksET.setText(Integer.toString(prefs.getInt(
						"key_prefs_max_bookmarks",
						5
				)));
				Toast.makeText(PrefsActivity.this,
						getString(R.string.max_bookmarks_out_of_range), Toast.LENGTH_SHORT
				).show();
				// neanche bisogna uscire dall'applicazione: bisogna correggere il dato
				return true;
			} else {
				// salvo la preferenza
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("key_prefs_max_bookmarks", val);
				editor.commit();

				// The ratios are checked only after the limit is saved; a false result leads to
				// the exit dialog below.
				areDataValid = checkValuesOnExit();
			}
		}

		// Only Back, whose fields were checked above, saves them before the default handling;
		// other keys go straight on.
		if (areDataValid) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				getValuesFromFields(getCheckedButton());
				saveValues();
			}
			return super.onKeyDown(keyCode, event);
		} else {
			// Yes finishes the screen without saving the ratio fields, Cancel keeps it open, and
			// the key is consumed either way.
			showExitDialog(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					PrefsActivity.this.finish();
				}
			});
		}

		// abort!
		return true;
	}

	/**
	 * Validates the field that has focus, since its edit has not yet gone through the focus-loss
	 * listener, and if it is the any-period field, copies its value to periods 1 to 5. The data is
	 * then accepted only if periods 1 to 5 are all set or all six values are unset; for example,
	 * periods 1 and 2 set with 3 to 5 empty fails. Accepted data is saved here.
	 */
	private boolean checkValuesOnExit() {
		boolean areDataValid = true;
		View v;
		for (int i = 0; i < 6; i++) {
			v = mValuesEditTexts[i];
			if (v.hasFocus()) {
				if (checkValues()) {
					getValueFromField(v);
					// The other five fields still hold their old text at this point, so without
					// this copy periods 1 to 5 would keep their old values in mValues.
					if (i == 0) {
						for (int j = 1; j < 6; j++) {
							mValues[j] = mValues[0];
						}
					}
					writeValuesToFields();
				} else {
					areDataValid = false;
					break;
				}
			}
		}
		boolean areDataPresent = true;
		// Index 0 is not required; only the five periods decide whether the data is complete.
		for (int i = 1; i < 6; i++) {
			if (mValues[i] < 0) {
				areDataPresent = false;
				break;
			}
		}
		// se manca il valore di qualche periodo i dati sono accettabili
		// solo se tutti i campi sono vuoti
		if (!areDataPresent) {
			areDataPresent = true;
			for (int i = 0; i < 6; i++) {
				if (mValues[i] >= 0) {
					areDataPresent = false;
					break;
				}
			}
		}

        if (areDataPresent) {
            saveValues();
        } else {
            areDataValid = false;
        }

		return areDataValid;
	}

	/**
	 * Range-checks each non-empty field against the checked mode; empty or non-numeric fields are
	 * skipped, not rejected. The first failure restores that field's last accepted value (or
	 * empties it), shows a message and returns false, leaving the other fields as typed.
	 */
	private boolean checkValues() {
		// recupero i dati dall'activity
		float val;
		boolean reset = false;
		for (int i = 0; i < 6; i++) {
			EditText et = mValuesEditTexts[i];
			try {
				val = Float.parseFloat(et.getText().toString());
				// se il primo valore è 0 allora tutti i campi vanno resettati
				if (i == 0 && val == 0.0f) {
					reset = true;
					break;
				}
				// normalizzazione del valore in base al tipo
				val = normalize(val);
				// verifico dati numerici
				if (!calcRange(val)) {
					// ripristino un valore coerente
					if (mValues[i] >= 0) {
						et.setText(Float.toString(denormalize(mValues[i])));
					} else {
						et.setText("");
					}
					Toast.makeText(PrefsActivity.this,
							getString(R.string.ins_carb_factor_out_of_range), Toast.LENGTH_SHORT
					).show();
					return false;
				}
			} catch(NumberFormatException ex) {
			}
		}
		// se impostato 0 come valore da applicare a tutti i periodi allora
		// deve sparire
		if (reset) {
			for (int i = 0; i < 6; i++) {
				// -1 is written as text so that the next read stores a negative, unset value in
				// all six slots.
				mValuesEditTexts[i].setText("-1");
			}
		}
		
		// tutti i dati sono corretti, certamente per il range
		return true;
	}

	/**
	 * Bounds are in grams per 1 U and apply after normalize; in mode 1 they allow about 0.125 to 2
	 * units per 10 g, and in mode 2 about 0.0125 to 0.2 units per g.
	 */
	private boolean calcRange(float val) {
		// range accettabile in grammi di carboidrati per 1 U
		return val >= 5.0f && val <= 80.0f;
	}
	
	private float normalize(float val) {
		int checkedButton = -1;
		if (mCarbsPer1UInsRadio.isChecked()) {
			checkedButton = 0;
		} else if (mInsPer10gCHORadio.isChecked()) {
			checkedButton = 1;
		} else if (mInsPer1gCHORadio.isChecked()) {
			checkedButton = 2;
		}
	
		return normalize(val, checkedButton);
	}
	
	/**
	 * Converts an entered value to grams per 1 U: mode 0 leaves it unchanged, mode 1 takes 10 /
	 * val, mode 2 takes 1 / val, and any other mode gives -1. Example: 1.25 units per 10 g gives
	 * 10 / 1.25 = 8 g per 1 U.
	 */
	private float normalize(float val, int checkedButton) {
		float returnVal = -1.0f;
		switch (checkedButton) {
			case 0:
				returnVal = val;
				break;
			case 1:
				returnVal = insPer10gToCarbsPer1U(val);
				break;
			case 2:
				returnVal = insPer1gToCarbsPer1U(val);
				break;
		}
		
		return returnVal;
	}

	private float denormalize(float val) {
		int checkedButton = -1;
		if (mCarbsPer1UInsRadio.isChecked()) {
			checkedButton = 0;
		} else if (mInsPer10gCHORadio.isChecked()) {
			checkedButton = 1;
		} else if (mInsPer1gCHORadio.isChecked()) {
			checkedButton = 2;
		}
	
		return denormalize(val, checkedButton);
	}
	
	/**
	 * Inverse of normalize, used for display: 8 g per 1 U shows as 1 / (8 / 10) = 1.25 in mode 1
	 * and as 1 / 8 = 0.125 in mode 2. An unset -1 gives -10 in mode 1 and -1 in mode 2, which
	 * stays negative, so it is still shown as empty.
	 */
	private float denormalize(float val, int checkedButton) {
		float returnVal = -1.0f;
		switch (checkedButton) {
		case 0:
			returnVal = val;
			break;
		case 1:
			returnVal = carbsPer1UToInsPer10g(val);
			break;
		case 2:
			returnVal = carbsPer1UToInsPer1g(val);
			break;
		}
		
		return returnVal;
	}

	private float insPer10gToCarbsPer1U(final float insPer10g) {
		return MathLib.roundFloat(10.0f / insPer10g, 3);
	}
	
	private float insPer1gToCarbsPer1U(final float insPer1g) {
		return MathLib.roundFloat(1.0f / insPer1g, 3);
	}

	private float carbsPer1UToInsPer10g(final float carbPer1U) {
		// Same as 10 / carbPer1U.
		return MathLib.roundFloat(1.0f / (carbPer1U / 10.0f), 3);
	}

	private float carbsPer1UToInsPer1g(final float carbPer1U) {
		return MathLib.roundFloat(1.0f / carbPer1U, 3);
	}

	/**
	 * Mostra una dialog che chiede all'utente conferma prima di procedere
	 * quando i valori inseriti non sono validi
	 */
	private void showExitDialog(final DialogInterface.OnClickListener clickListener) {
		// build alert dialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.alert));
		alertDialogBuilder.setMessage(R.string.prefs_exit_msg);
		// Yes runs the caller's listener; the neutral Cancel button only closes the dialog.
		alertDialogBuilder.setPositiveButton(getString(android.R.string.yes), clickListener);
		alertDialogBuilder.setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// show it
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Mostra una dialog che invita l'utente a reinstallare l'applicazione
	 * per modificare la modalità di calcolo dei CHO
	 */
	private void showReinstallDialog() {
		// build alert dialog
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.alert));
		alertDialogBuilder.setMessage(R.string.prefs_reinstall_to_modify);
		// The only button closes the dialog and changes nothing.
		alertDialogBuilder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// show it
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

    private OnEditorActionListener mValuesEditorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
            // Done re-checks all fields; if they pass, the edited field decides whether the
            // any-period value or the separate periods are kept, and the fields are redrawn in the
            // checked unit. Returning false leaves the default Done handling in place.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
            	// verifico se i dati inseriti sono corretti
            	if (checkValues()) {
            		getValueFromField(v);
                	writeValuesToFields();
            	}
            }

            return false;
		}
    };

	private OnFocusChangeListener mValuesOnFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Without a saved mode the fields cannot be edited, because gaining focus shows the
			// dialog and drops focus at once. Losing focus validates the same way Done does; on
			// failure checkValues has already reverted the bad field.
			if (mInsMode < 0 && hasFocus) {
				showReinstallDialog();
				v.clearFocus();
			} else if (!hasFocus && (checkValues())) {
        		getValueFromField(v);
            	writeValuesToFields();
        	}
		}
	};
	
	private OnClickListener mOnCheckedClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            // Once saved, the mode is fixed: each click clears all three buttons and re-checks the
            // saved one, leaving none checked if mInsMode is -1.
            showReinstallDialog();

            mCarbsPer1UInsRadio.setChecked(false);
            mInsPer10gCHORadio.setChecked(false);
            mInsPer1gCHORadio.setChecked(false);
            switch (mInsMode) {
                case 0:
                    mCarbsPer1UInsRadio.setChecked(true);
                    break;
                case 1:
                    mInsPer10gCHORadio.setChecked(true);
                    break;
                case 2:
                    mInsPer1gCHORadio.setChecked(true);
                    break;
            }
		}
	};

	/**
	 * Accepts a trimmed whole number from 0 to 100; anything else, including empty text, is
	 * invalid.
	 */
	private boolean arePreferitiValid() {
		boolean valid = false;
		try {
			int val = Integer.parseInt(mFoodMaxBookmarksET.getText().toString().trim());
			if (val < 0 || val > 100) {
				valid = false;
			} else {
				valid = true;
			}
		} catch(NumberFormatException ex) {
			valid = false;
		}

		return valid;
	}
}
