/*
 * Shows one food record, loaded by the "id" extra of the launching intent, with its nutrients,
 * calorie shares, warnings and insulin units for a chosen quantity. It lets the user change that
 * quantity, set or delete custom insulin values, erase parts of the food photo, and add the food
 * to the diary. The shared field mQuantity is the pivot: the pager page, the weight spinners, the
 * typed entry and the paint view each set it and then call updateData, which reads mFood at that
 * quantity and rewrites the value views. onCreate binds views and handlers, and onStart then
 * builds the pager adapter that the page-change and confirm handlers use. The favourite and diary
 * inserts run on background threads; the custom insulin updates run on the UI thread.
 */
package it.alretec.insulinfood.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.db.IFDBHelper;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.MathLib;
import it.alretec.insulinfood.helpers.Measures;
import it.alretec.insulinfood.hyperhuranium.Alimento;
import it.alretec.insulinfood.hyperhuranium.DiarioDatiEntry;
import it.alretec.insulinfood.hyperhuranium.Porzione;
import it.alretec.insulinfood.ui.food.MealsPagerAdapter;
import it.alretec.insulinfood.ui.food.MealsViewPager;
import it.alretec.insulinfood.ui.food.OnMealsPagerAdapterListener;
import it.alretec.insulinfood.ui.food.OnSwipeTouchListener;
import it.alretec.insulinfood.ui.widgets.OnPaintViewListener;
import it.alretec.insulinfood.ui.widgets.PaintView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the pager adapter listener (onUpdateClick) and the paint view listener (onPaint), so
 * both widgets call back into this screen.
 */
public class FoodActivity extends InsFoodActivity implements OnMealsPagerAdapterListener, OnPaintViewListener
{
	/**
	 * Both warning objects are built once in onCreate from the food record and the preference
	 * thresholds, so they do not change when the quantity changes.
	 */
	private BadWarnings mBadWarning;
	private GoodWarnings mGoodWarning;
	private Alimento mFood;
	private MealsViewPager mViewPager;
	private Button mAddBtn;
	private ImageButton mWeightBtn;
	private TextView mChoUiTV;
	private TextView mLipUiTV;
	private boolean[] mIsDrawn;
	private TextView mWeightTV;
	private TextView mCaloriesTV;
	private TextView mGlycidolTV;
	private TextView mGlycidolPercTV;
	private TextView mProteinsTV;
	private TextView mProteinsPercTV;
	private TextView mLipidsTV;
	private TextView mLipidsPercTV;
	private TextView mFibersTV;
	private TextView mGlycemicGradeTV;
	private ViewGroup mGlycemicGradeVG;
	private ViewGroup mQtVG;
	private Button mQtCancelBtn;
	private Button mQtConfirmationBtn;
	/**
	 * Default quantities from the food, indexed like the pager pages. Cancel, a page change and an
	 * edit-mode toggle all reset mQuantity to the entry of the current page.
	 */
	private float[] mQtValues;
	/**
	 * The quantity that every value shown, the custom insulin conversion and the diary entry are
	 * based on.
	 */
	private float mQuantity;
	private Spinner mPortionsSpinner;
	private Spinner mQtSpinner;
	private Spinner mFractionSpinner;
	private ViewGroup mCustomCHOVG;
	private Button mCustomCHOCancelBtn;
	private Button mCustomCHOConfirmationBtn;
	private Spinner mCustomCHOInsSpinner;
	private Spinner mCustomLipInsSpinner;
	/**
	 * Parallel to the items of mQtSpinner: the float at position i is the quantity that item i
	 * stands for.
	 */
	private ArrayList<Float> mPortionsQtValues;
	/**
	 * Parallel to the items of mFractionSpinner: 0 for "-", then a quarter, a half and three
	 * quarters of the portion weight.
	 */
	private ArrayList<Float> mPortionsFractionsValues;
	/**
	 * Parallel to the custom insulin spinners, holding the unit values behind each label.
	 */
	private ArrayList<Float> mCustomCHOValues;
	private ArrayList<Float> mCustomLipValues;
	private ImageButton mCustomCHOBtn;
	private ImageButton mCustomLipInsBtn;
	private ImageButton mAlertCustomCHOBtn;
	private ImageButton mAlertCustomLipInsBtn;
	/**
	 * Set in onCreate from the id range, and used together with isEditable to decide whether the
	 * photo erase button is enabled.
	 */
	private boolean mIsUserFood;
	private EditText mQuantityET;
	private MealsPagerAdapter mAdapter;
	private ViewGroup mIndicatorLL;
	private ViewGroup mAlarmVG;
	private ViewGroup mGoodAlarmVG;
	private TextView mGoodAlarmTV;
	private ViewGroup mBadAlarmVG;
	private TextView mBadAlarmTV;
	private PaintView mPaintView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requires a long "id" extra in the intent. loadData runs before any getter on the food is
		// used below.
		mFood = IFDBHelper.getFood(getApplicationContext(),getIntent().getExtras().getLong("id"));
		mFood.loadData(getApplicationContext());
		
		// inserisce l'alimento consultato tra i preferiti
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				IFDBHelper.insertPreferito(getApplicationContext(),mFood.getId());
			}
		}).start();

		mBadWarning = new BadWarnings(mFood);
		mGoodWarning = new GoodWarnings(mFood);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mIsDrawn = new boolean[3];
		// Only ids from 4000000 to 4999998 set this; all other ids leave the default false.
		if(mFood.getId()>=4000000 && mFood.getId()<4999999)
			mIsUserFood = true;
		setContentView(R.layout.activity_food);
		String title = mFood.getDescrizione();
		// Photo samples get " *" appended to the bar title.
		if(mFood.isPhotoSample())
			title += " *";
		setBarTitle(title);
		mAddBtn = (Button)findViewById(R.id.add_btn);
		mChoUiTV = (TextView)findViewById(R.id.cho_ui_val_tv);
		mLipUiTV = (TextView)findViewById(R.id.lip_ui_val_tv);
		mWeightTV = (TextView)findViewById(R.id.weight_val_tv);
		mCaloriesTV = (TextView)findViewById(R.id.calories_val_tv);
		mGlycidolTV = (TextView)findViewById(R.id.glycidol_val_tv);
		mGlycidolPercTV = (TextView)findViewById(R.id.glycidol_perc_val_tv);
		mProteinsTV = (TextView)findViewById(R.id.proteins_val_tv);
		mProteinsPercTV = (TextView)findViewById(R.id.proteins_perc_val_tv);
		mLipidsTV = (TextView)findViewById(R.id.lipids_val_tv);
		mLipidsPercTV = (TextView)findViewById(R.id.lipids_perc_val_tv);
		mFibersTV = (TextView)findViewById(R.id.fibers_val_tv);
		mGlycemicGradeTV = (TextView)findViewById(R.id.glycemic_grade_val_tv);
		mGlycemicGradeVG = (ViewGroup)findViewById(R.id.glycemic_grade_rl);
		mWeightBtn = (ImageButton)findViewById(R.id.weight_btn);
		mQtVG = (ViewGroup)findViewById(R.id.qt_ll);
		mQtCancelBtn = (Button)findViewById(R.id.qt_cancel_btn);
		mQtConfirmationBtn = (Button)findViewById(R.id.qt_confirmation_btn);
		mPortionsSpinner = (Spinner)findViewById(R.id.portions_sp);
		mQtSpinner = (Spinner)findViewById(R.id.qt_sp);
		mFractionSpinner = (Spinner)findViewById(R.id.fraction_sp);		
		mCustomCHOBtn = (ImageButton)findViewById(R.id.custom_cho_btn);
		mCustomLipInsBtn = (ImageButton)findViewById(R.id.custom_lip_cho_btn);
		mCustomCHOVG = (ViewGroup)findViewById(R.id.custom_cho_ll);
		mCustomCHOCancelBtn = (Button)findViewById(R.id.custom_cho_cancel_btn);
		mCustomCHOConfirmationBtn = (Button)findViewById(R.id.custom_cho_confirmation_btn);
		mCustomCHOInsSpinner = (Spinner)findViewById(R.id.custom_cho_ins_sp);
		mCustomLipInsSpinner = (Spinner)findViewById(R.id.custom_lip_ins_sp);		
		mAlertCustomCHOBtn = (ImageButton)findViewById(R.id.alert_custom_cho_btn);
		mAlertCustomLipInsBtn = (ImageButton)findViewById(R.id.alert_custom_lip_cho_btn);
		mQuantityET = (EditText)findViewById(R.id.weight_et);
		mAlarmVG = (ViewGroup)findViewById(R.id.alarm_ll);
		mGoodAlarmVG = (ViewGroup)findViewById(R.id.good_alarm_ll);
		mGoodAlarmTV = (TextView)findViewById(R.id.good_alarm_tv);
		mBadAlarmVG = (ViewGroup)findViewById(R.id.bad_alarm_ll);
		mBadAlarmTV = (TextView)findViewById(R.id.bad_alarm_tv);
		mIndicatorLL = (ViewGroup)findViewById(R.id.indicator_ll);
		mPaintView = (PaintView)findViewById(R.id.paint_view);		
		setBarRightButtonIcon(R.drawable.gomma_button_selector);
		
		// se l'alimento dispone di almeno una foto ed e' modificabile, abilita la cancella foto
		if(mFood.hasImage(getApplicationContext(),mFood.getQTValues()[0]) && (mFood.isEditable() && !mIsUserFood))
			setBarRightButtonEnabled(true);
		else
			setBarRightButtonEnabled(false);
		// entra in modalita' edit immagine
		setBarRightButtonListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				enableEditMode(true);
			}
		});
		
		// quantita' con cui si visualizza l'immagine di default
		mQtValues = mFood.getQTValues();
		// Starts at the first page's quantity, matching the pager's initial item.
		mQuantity = mQtValues[0];	
		final ImageView[] indicators = {
				(ImageView)findViewById(R.id.indicator1_iv),
				(ImageView)findViewById(R.id.indicator2_iv),
				(ImageView)findViewById(R.id.indicator3_iv)};
		mViewPager = (MealsViewPager)findViewById(R.id.viewpager);			
		// cambia la visualizzazione del viewPager portate quando il contenuto cambia
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int pos)
			{
				// Paired with the setTransparent call in the weight confirm handler, which acts on
				// the page that was current then.
				mAdapter.clearTransparency();
				for(int i=0;i<3;i++)
				{
					if(pos==i)
					{
						indicators[i].setImageResource(R.drawable.indicator_full);
	
					}
					else
					{
						indicators[i].setImageResource(R.drawable.indicator);		

					}
					// The selected page's default quantity becomes current, and all values,
					// percentages included, are recomputed.
					mQuantity = mQtValues[pos];
					updateData(true);
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		// inizializza le portate
		ViewGroup.LayoutParams lp = mViewPager.getLayoutParams();
		lp.width = IFHelper.widthPixels;
		if(mFood.getPresenzaFoto()>0) 
		{
			float margin = getResources().getDimension(R.dimen.view_pager_margin);
			// With a photo, the pager is sized to a 11:9 frame inside the width minus both
			// margins. Example: width 1080 px and margin 20 px give (1080-40)/11*9 ≈ 850.9,
			// rounded to 851 px.
			lp.height = Math.round((IFHelper.widthPixels - 2*margin)/11f*9);
		}
		else
		{
			// Without a photo the pager has a fixed height. Swipes on the data scroll view then
			// move it by one page, except for user foods, whose pager touch is also disabled
			// further down.
			lp.height = Math.round(getResources().getDimension(R.dimen.food_activity_portions_height));
			((ScrollView)findViewById(R.id.data_sv)).setOnTouchListener(new OnSwipeTouchListener(FoodActivity.this)
			{
				public void onSwipeRight() 
				{
					if(!mFood.isUtente())
					{
						int ci = mViewPager.getCurrentItem();
						mViewPager.setCurrentItem(ci-1, true);
					}
				}
				public void onSwipeLeft()
				{
					if(!mFood.isUtente())
					{
						int ci = mViewPager.getCurrentItem();
						mViewPager.setCurrentItem(ci+1, true);
					}
				}
			});
		}
		mViewPager.setLayoutParams(lp);
		
		// abilita i valori i.c. Lipidi (se opzione abilitata)
		if(prefs.getBoolean("key_prefs_insert_values",false))
		{		
			((ViewGroup)findViewById(R.id.lip_ui_rl)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.ins_from_lip_tv)).setVisibility(View.VISIBLE);
			((ViewGroup)findViewById(R.id.custom_lip_ins_rl)).setVisibility(View.VISIBLE);
		}		
		
		// abilita pulsante peso
		mWeightBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The portions spinner is rebuilt on every open, so the panel starts again from
				// the weight-unit entry.
				initPortionsSpinner();
				mQtVG.setVisibility(View.VISIBLE);
				// While the bottom panel is open, the pager swipe and the weight button are
				// disabled; closing calls this again with false.
				onBottomLayoutActive(true);
			}
		});
		
		//abilita pulsante annulla nel layout di selezione del peso
		mQtCancelBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Cancel drops any spinner or typed choice by restoring the current page's default
				// quantity.
				mQuantity = mQtValues[mViewPager.getCurrentItem()];
				updateData(true);
				mQtVG.setVisibility(View.GONE);
				onBottomLayoutActive(false);
			}
		});
		
		//abilita pulsante conferma nel layout di selezione del peso
		mQtConfirmationBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				int l = mPortionsSpinner.getCount();
				boolean isValid = true;
				// gestisci input manuale
				if(mPortionsSpinner.getSelectedItemPosition()==l-1)
				{
					isValid = checkCustomQt();
					if(!isValid)
					{
						mQuantityET.setText("");
						Toast.makeText(FoodActivity.this, getString(R.string.invalid_quantity), Toast.LENGTH_SHORT).show();
						// resta nel layout solo se la quantita' inserita e' invalida
						return;
					}
					// checkCustomQt has just parsed this same text without error, so this parse
					// succeeds.
					mQuantity = Float.parseFloat(mQuantityET.getText().toString());
					updateData(true);
				}
				int currentItem = mViewPager.getCurrentItem();
				// After a confirmed weight, the adapter is told to mark and redraw the current
				// page.
				mAdapter.setTransparent(currentItem);
				mAdapter.invalidateView(currentItem);
				mQtVG.setVisibility(View.GONE);
				onBottomLayoutActive(false);
			}
		});
		
		// abilita pulsante custom cho
		mCustomCHOBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// mostra il dialog di cancellazione se il valore risulta gia' inserito
				if(mFood.getInsCHO()<0 || mFood.isUtente())
					showCustomCHODialog();
				else
					showCustomCHODeleteDialog();
			}
		});
		
		// abilita pulsante custom lip cho
		mCustomLipInsBtn.setOnClickListener(new View.OnClickListener()
		{
			
			// Branches on the CHO value exactly as the CHO button does, so both buttons open the
			// same dialogs.
			@Override
			public void onClick(View v)
			{
				// mostra il dialog di cancellazione se il valore risulta gia' inserito
				if(mFood.getInsCHO()<0 || mFood.isUtente())
					showCustomCHODialog();
				else
					showCustomCHODeleteDialog();
			}
		});
		
		// gestisci pulsante annulla valori custom nei dati insulina
		mCustomCHOCancelBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				mCustomCHOVG.setVisibility(View.GONE);
				onBottomLayoutActive(false);
			}
		});
		
		// gestisci pulsante conferma valori custom nei dati insulina
		mCustomCHOConfirmationBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				mCustomCHOVG.setVisibility(View.GONE);
				onBottomLayoutActive(false);
				// The panel closes first; the confirmation dialog then reads the spinner
				// selections and stores them.
				showCustomCHODialogConfirmation();				
			}
		});
		
		// aggiungi alimento a diario
		mAddBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
				String desc = mFood.getDescrizione();
				// Sends an analytics event carrying the food description, with the quantity
				// rounded to whole units as the event value.
				easyTracker.send(MapBuilder
						.createEvent("UI_Action","Aggiunta_Alimento",desc,(long)Math.round(mQuantity))
						.build()
				);
				// si appoggia al db helper
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{						
						DiarioDatiEntry dde = new DiarioDatiEntry();
						dde.setAlimentoId(mFood.getId());
						dde.setDataOra(Calendar.getInstance());
						dde.setQt(mQuantity);
						boolean isCustom = false;
						try
						{
							// Units are taken from the displayed text. The "-" placeholder fails
							// to parse, so -1 is stored as "no value". isCustom becomes true only
							// when the parse succeeds and the food has a custom CHO ratio.
							dde.setInsCho(Float.parseFloat(mChoUiTV.getText().toString()));
							// il valore e' personalizzato se l'alimento ha un i.c. custom
							isCustom = mFood.getInsCHO()>=0;
						}
						catch(NumberFormatException nfe)
						{
							dde.setInsCho(-1);
						}	
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FoodActivity.this);
						// abilita i valori i.c. Lipidi (se opzione abilitata)
						if(prefs.getBoolean("key_prefs_insert_values",false))
						{
							try
							{
								// Same rule for the lipid units: "-" gives -1, and a stored custom
								// lipid value marks the entry custom.
								dde.setInsLip(Float.parseFloat(mLipUiTV.getText().toString()));
								// il valore e' personalizzato se l'alimento ha un i.c. lipidi custom
								if(mFood.getInsLip()>=0)
									isCustom = true;
							}
							catch(NumberFormatException nfe)
							{
								dde.setInsLip(-1);								
							}
						}
						dde.setIsCustom(isCustom);

						IFDBHelper.insertDiarioDatiEntry(getApplicationContext(),dde);
					}
				}).start();
				finish();
			}
		});
		
		// alla pressione di invio della tastiera
		mQuantityET.setOnKeyListener(new View.OnKeyListener()
		{
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// If the event is a key-down event on the "enter" button
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER))
				{					
					boolean isValid = checkCustomQt();
					if(!isValid)
					{
						mQuantityET.setText("");
						Toast.makeText(FoodActivity.this, getString(R.string.invalid_quantity), Toast.LENGTH_SHORT).show();
					}
					else
					{
						mQuantity = Float.parseFloat(mQuantityET.getText().toString());
						updateData(true);
					}
					return true;
				}
				return false;
			}
		});
				
		// gestisci visibilita' rispetto al tipo di alimento
		if(mFood.isUtente())
		{
			((ViewGroup)findViewById(R.id.calorie_rl)).setVisibility(View.GONE);
			((ViewGroup)findViewById(R.id.glycidol_rl)).setVisibility(View.GONE);
			((ViewGroup)findViewById(R.id.proteins_rl)).setVisibility(View.GONE);
			((ViewGroup)findViewById(R.id.lipids_rl)).setVisibility(View.GONE);
			((ViewGroup)findViewById(R.id.fibers_rl)).setVisibility(View.GONE);
			((ViewGroup)findViewById(R.id.glycemic_grade_rl)).setVisibility(View.GONE);
			mIndicatorLL.setVisibility(View.INVISIBLE);
			mViewPager.setTouchEnabled(false);
			((TextView)findViewById(R.id.user_food_tv)).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onStart()
	{
		// inizializzo l'adapter dopo il metodo onCreate, all'avvio dell'activity
		super.onStart();
		// mAdapter is created here, not in onCreate, so the handlers that use it work only after
		// onStart. A new adapter is set each time the activity starts.
		mAdapter = new MealsPagerAdapter(mFood);
		mAdapter.setListener(this);
		mViewPager.setAdapter(mAdapter);	
		// aggiorna tutti i dati
		updateData(true);
	}
	
	/**
	 * Recomputes every displayed value from mQuantity. With updatePerc true it first recomputes
	 * the calorie shares from the per-record values, which do not depend on quantity. onPaint
	 * passes false because scaling the quantity leaves those shares unchanged.
	 */
	private void updateData(boolean updatePerc)
	{
		// aggiorna il display ui
		float calories = 0;
		float proteins = 0;
		float lipids = 0;
		float alcohol = 0;
		float glycidol;
		float choUI;
		float lipUI;
		float proteinsPerc = 0;
		float lipidsPerc = 0;
		float glycidolPerc;
		float glycemicGrade;
		float fibers;
		float alcoholPerc = 0;
		String percSymbol = getString(R.string.perc_symbol);
		
		if(updatePerc)
		{
			calories = mFood.getCalorie();
			proteins = mFood.getProteine();
			lipids = mFood.getLipidi();
			glycidol = mFood.getGlicidi();
			alcohol = mFood.getAlcool();
			// Each share is energy from the nutrient (4, 9 or 7 kcal per gram) over total
			// calories, rounded to one decimal and capped at 100. Example: 200 kcal, 10 g protein
			// and 5 g lipids give round(200)/10 = 20.0 and round(225)/10 = 22.5.
			proteinsPerc = (float)Math.round((4f*proteins/calories*1000))/10;
			if(proteinsPerc>100)
				proteinsPerc = 100;
			lipidsPerc = (float)Math.round((9f*lipids/calories*1000))/10;
			if(lipidsPerc>100)
				lipidsPerc = 100;
			alcoholPerc = (float)Math.round((7f*alcohol/calories*1000))/10;
			if(alcoholPerc>100)
				alcoholPerc = 100;
			// Carbohydrates get the remainder. For the example above, 100 - 20.0 - 22.5 - 0 =
			// 57.5.
			glycidolPerc = ((float)Math.round((100-proteinsPerc-lipidsPerc-alcoholPerc)*10)/10);
			if(glycidolPerc>100)
				glycidolPerc = 100;
			// se la somma delle percentuali fra proteine, lipidi e alcool supera 100 i glicidi vanno a zero
			if((proteinsPerc+lipidsPerc+alcoholPerc)>100)
			{
				glycidolPerc = 0;
				proteinsPerc = ((float)Math.round((100-lipidsPerc-alcoholPerc)*10))/10;
			}
			if(glycidolPerc<0)
				glycidolPerc = 0;
			mGlycidolPercTV.setText(Float.toString(MathLib.roundFloat(glycidolPerc, 2))+percSymbol);
			mLipidsPercTV.setText(Float.toString(MathLib.roundFloat(lipidsPerc, 2))+percSymbol);
			mProteinsPercTV.setText(Float.toString(MathLib.roundFloat(proteinsPerc, 2))+percSymbol);
		}	
		// From here on the values come from the Alimento getters that take mQuantity.
		calories = mFood.getCalorie(mQuantity);
		proteins = mFood.getProteine(mQuantity);
		lipids = mFood.getLipidi(mQuantity);
		glycidol = mFood.getGlicidi(mQuantity);
		fibers = mFood.getFibraTot(mQuantity);
		glycemicGrade = mFood.getCaricoGlicemico(mQuantity);
		alcohol = mFood.getAlcool(mQuantity);
		choUI = mFood.getInsCHO();
		lipUI = mFood.getInsLip();
		String grams = getString(R.string.grams_unit);
		// Weight and calories are shown as integers: rounded to one decimal, then truncated by the
		// int cast.
		mWeightTV.setText(Integer.toString((int)MathLib.roundFloat(mQuantity, 1)));
		mCaloriesTV.setText(Integer.toString((int)MathLib.roundFloat(calories, 1)));
		mProteinsTV.setText(Float.toString(MathLib.roundFloat(proteins, 2))+grams);		
		mLipidsTV.setText(Float.toString(MathLib.roundFloat(lipids, 2))+grams);
		mGlycidolTV.setText(Float.toString(MathLib.roundFloat(glycidol, 2))+grams);
		mFibersTV.setText(Float.toString(MathLib.roundFloat(fibers, 3))+grams);
		// The glycemic-load row is shown only for positive values.
		if(glycemicGrade>0)
		{
			mGlycemicGradeTV.setText(Float.toString(MathLib.roundFloat(glycemicGrade, 2))+grams);
			mGlycemicGradeVG.setVisibility(View.VISIBLE);
		}
		else
			mGlycemicGradeVG.setVisibility(View.GONE);
			
		// aggiorna le informazioni sugli allarmi
		if(mBadWarning._level!=BadWarnings.LEVEL_NO_ALARM)
		{
			mBadAlarmTV.setText(mBadWarning.toString());
			int bgColor;
			if(mBadWarning._level==-1)
				bgColor = getResources().getColor(R.color.alarm_green);
			else if(mBadWarning._level==BadWarnings.LEVEL_YELLOW)
				bgColor = getResources().getColor(R.color.alarm_yellow);
			else
				bgColor = getResources().getColor(R.color.alarm_red);
			mBadAlarmVG.setBackgroundColor(bgColor);
			mBadAlarmVG.setVisibility(View.VISIBLE);
		}
		
		if(mGoodWarning._level!=GoodWarnings.LEVEL_NO_ALARM)
		{
			mGoodAlarmTV.setText(mGoodWarning.toString());
			int bgColor = getResources().getColor(R.color.alarm_green);
			// The good alarm colours the outer alarm container, not the good-alarm row itself.
			mAlarmVG.setBackgroundColor(bgColor);
			mGoodAlarmVG.setVisibility(View.VISIBLE);
		}	
		
		// setta il dato sull'i.c.
		if(choUI<0)
		{
			float iChoValue = IFHelper.getICHOValue(getApplicationContext(), Calendar.getInstance());
			// conversione diretta
			if(iChoValue>=0)
				choUI = glycidol/iChoValue;
			mAlertCustomCHOBtn.setVisibility(View.GONE);
		}
		else
		{
			// With a custom value, the food's own per-quantity figure is used, and the alert icon
			// marks it as custom.
			choUI = mFood.getInsCHO(mQuantity);
			mAlertCustomCHOBtn.setVisibility(View.VISIBLE);
		}
		if(choUI>=0)
			mChoUiTV.setText(Float.toString(MathLib.roundFloat(choUI, 2)));
		else
			mChoUiTV.setText("-");
		
		// Se non si riesce a calcolare anche il dato sull'i.c. dei Lipidi si inserisce un segnaposto
		if(lipUI<0)
		{
			mAlertCustomLipInsBtn.setVisibility(View.GONE);
			mLipUiTV.setText("-");	
		}
		else
		{
			// se esiste un valore predefinito
			lipUI = mFood.getInsLip(mQuantity);
			mAlertCustomLipInsBtn.setVisibility(View.VISIBLE);
			mLipUiTV.setText(Float.toString(MathLib.roundFloat(lipUI, 2)));
		}
	}

	@Override
	public void onUpdateClick()
	{
		//parte l'activity per l'aggiornamento
		startActivity(new Intent(FoodActivity.this,UpdatesActivity.class));
	}
	
	/**
	 * Enabled, the paint view is sized to the current image's drawable bounds, loaded with the
	 * current bitmap, and shown in place of the pager. The bar buttons are rebound: the right one
	 * toggles the paint mode and the left one exits. Disabled, the paint view is recycled and
	 * collapsed to 0x0, and the bar is restored as in onCreate. Both ways reset mQuantity to the
	 * page default and recompute.
	 */
	private void enableEditMode(boolean isEnabled)
	{
		ViewGroup.LayoutParams lp = mPaintView.getLayoutParams();
		if(isEnabled)
		{
			Rect bounds = mViewPager.getCurrentImageView().getDrawable().getBounds();
			int w = bounds.width();
			int h = bounds.height();
			lp.width = w;
			lp.height = h;
			mPaintView.setLayoutParams(lp);
			mPaintView.init(mViewPager.getCurrentBitmap());
			mPaintView.setListener(this);
		}
		else
		{
			mPaintView.recycle();
			lp.width = 0;
			lp.height = 0;
			mPaintView.setLayoutParams(lp);
		}
		// resetta la quantita'
		mQuantity = mQtValues[mViewPager.getCurrentItem()];
		mPaintView.setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);
		mIndicatorLL.setVisibility(!isEnabled ? View.VISIBLE : View.INVISIBLE);
		mViewPager.setVisibility(!isEnabled ? View.VISIBLE : View.INVISIBLE);
		setButtonEnabled(!isEnabled);
		if(isEnabled)
		{
			setBarRightButtonIcon(R.drawable.ripristina);
			setBarRightButtonEnabled(true);
			setBarRightButtonListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// alterna tra le due modalita' di disegno (0 e 1)
					int paintMode = mPaintView.getPaintMode();
					// The icon shows "ripristina" while in MODE_CANCEL and "gomma" while in
					// MODE_ADD.
					if(paintMode==PaintView.MODE_CANCEL)
						paintMode = PaintView.MODE_ADD;
					else
						paintMode = PaintView.MODE_CANCEL;
					mPaintView.setPaintMode(paintMode);
					setBarRightButtonIcon(paintMode==PaintView.MODE_CANCEL ? R.drawable.ripristina : R.drawable.gomma);
				}
			});
			setBarLeftButtonIcon(R.drawable.indietro);
			setBarLeftButtonListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					enableEditMode(false);					
				}
			});
		}
		else
		{
			// ripristina immagine originale
			setBarRightButtonIcon(R.drawable.gomma_button_selector);
			// se l'alimento dispone di almeno una foto ed e' modificabile, abilita la cancella foto
			if(mFood.hasImage(getApplicationContext(),mFood.getQTValues()[0]) && (mFood.isEditable() && !mIsUserFood))
				setBarRightButtonEnabled(true);
			else
				setBarRightButtonEnabled(false);
			// entra in modalita' edit immagine
			setBarRightButtonListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					enableEditMode(true);
				}
			});
			setBarLeftButtonIcon(0);
		}
		updateData(true);
	}

	/**
	 * The quantity scales with the share of the image left after painting. Example: a 150 g page
	 * with 40 left gives 150/100*40 = 60 g.
	 */
	@Override
	public void onPaint(int perc)
	{
		// quantita' proporzionale alla percentuale dell'immagine rimasta
		mQuantity = (mQtValues[mViewPager.getCurrentItem()]/100f)*perc;
		updateData(false);
	}
	
	/**
	 * Item layout: position 0 is the weight unit picked by the measurement-unit preference, then
	 * one entry per Porzione in array order, then the keyboard entry last. Portion positions
	 * therefore map to porzioni[pos-1].
	 */
	private void initPortionsSpinner()
	{
		// inizializza il portionsSpinner
		mPortionsQtValues = new ArrayList<Float>();
		mPortionsFractionsValues = new ArrayList<Float>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		List<String> list = new ArrayList<String>();		
		String weightUnit = getResources().getStringArray(R.array.measurement_units)[prefs.getInt("key_prefs_measurement_unit", 0)];
		list.add(weightUnit);
		Porzione[] porzioni = mFood.getPorzioni();
		if(porzioni!=null)
		{
			for(Porzione porzione : porzioni)
				list.add(porzione.mDesc);			
		}
		list.add(getString(R.string.keyboard));
		final int l = list.size();
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mPortionsSpinner.setAdapter(dataAdapter);
		mPortionsSpinner.setOnItemSelectedListener(null);
		// selezioniamo per default il quantita'
		mPortionsSpinner.setSelection(0);
		mPortionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// se si seleziona l'opzione QUANTITA' custom
				if(pos==l-1)
				{
					//nascondi spinner quantita'
					mQtSpinner.setVisibility(View.GONE);
					mFractionSpinner.setVisibility(View.GONE);
					// mostra il campo di inserimento custom
					mQuantityET.setVisibility(View.VISIBLE);
					// The hint shows the accepted range from valMin to valMax, rounded to whole
					// grams, which checkCustomQt enforces.
					String hintText = getString(R.string.grams)+" min. "+Math.round(mFood.getValMin())+"g - "+Math.round(mFood.getValMax())+"g";
					mQuantityET.setHint(hintText);
				}
				else
				{
					// mostra spinner quantita'
					mQtSpinner.setVisibility(View.VISIBLE);
					mFractionSpinner.setVisibility(View.VISIBLE);
					// nascondi il campo di inserimento custom
					mQuantityET.setVisibility(View.GONE);
					// Position 0 fills the quantity spinner with weight steps; any other position
					// passes its Porzione, then applies the current selections.
					if(pos==0)
					{
						initQtSpinner(null);
					}
					else
					{
						Porzione p = mFood.getPorzioni()[pos-1];
						initQtSpinner(p);
					}
					setQuantityFromPortions();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Fills the quantity spinner for the default weight entry directly, without waiting for
		// the selection handler.
		initQtSpinner(null);
	}

	/**
	 * User foods keep their hidden indicator and locked pager, so only the weight button is
	 * toggled for them.
	 */
	private void onBottomLayoutActive(boolean isActive)
	{
		if(!mFood.isUtente())
		{
			mIndicatorLL.setVisibility(isActive ? View.INVISIBLE : View.VISIBLE);
			mViewPager.setTouchEnabled(!isActive);
		}
		setButtonEnabled(!isActive);
	}
	
	private void setButtonEnabled(boolean areEnabled)
	{
		mWeightBtn.setEnabled(areEnabled);
	}
	
	/**
	 * With no portion, the items are steps from valMin to valMax in quantum increments, and the
	 * step exactly equal to mQuantity is preselected (position 0 if none matches). Example: min
	 * 50, max 200, quantum 50 give 50, 100, 150, 200, and 150 g selects position 2. With a
	 * portion, the items are counts 0 to 100 worth i times the portion weight, with 1 preselected
	 * and the fraction spinner rebuilt.
	 */
	private void initQtSpinner(Porzione p)
	{
		List<String> list = new ArrayList<String>();
		int selectedPos = 0;
		if(p==null)
		{
			// inizializza lo spinner con le quantita'
			final float min = mFood.getValMin();
			final float max = mFood.getValMax();
			float qt = mFood.getQuantum();
			int pos = 0;
			mPortionsQtValues = new ArrayList<Float>();
			for(float i=min;i<=max;i+=qt)
			{
				mPortionsQtValues.add(i);
				list.add(Measures.getMeasureQtString(getApplicationContext(), i, mFood.getRatio(),mFood.getDescPorzione()));
				if(i==mQuantity)
					selectedPos = pos;
				pos++;
			}
			// Plain weight steps have no fractions, so the fraction spinner is hidden.
			mFractionSpinner.setVisibility(View.INVISIBLE);
		}
		else
		{
			mPortionsQtValues = new ArrayList<Float>();
			selectedPos = 1;
			for(int i=0;i<=100;i++)
			{
				list.add(Integer.toString(i));
				mPortionsQtValues.add(i*p.mWeight);
			}
			initFractionSpinner(p);
			mFractionSpinner.setVisibility(View.VISIBLE);
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mQtSpinner.setAdapter(dataAdapter);
		mQtSpinner.setOnItemSelectedListener(null);
		mQtSpinner.setSelection(selectedPos);
		mQtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				setQuantityFromPortions();				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	/**
	 * Rebuilds the fractions for the given portion. Example: a 120 g portion gives 0, 30, 60 and
	 * 90 g for "-", "1/4", "1/2" and "3/4", with "-" preselected.
	 */
	private void initFractionSpinner(Porzione p)
	{
		mPortionsFractionsValues = new ArrayList<Float>();
		List<String> list = new ArrayList<String>();
		list.add("-");
		mPortionsFractionsValues.add(0f);
		list.add("1/4");
		mPortionsFractionsValues.add(p.mWeight/4);
		list.add("1/2");
		mPortionsFractionsValues.add(p.mWeight/2);
		list.add("3/4");
		mPortionsFractionsValues.add(p.mWeight/4*3);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mFractionSpinner.setAdapter(dataAdapter);
		mFractionSpinner.setOnItemSelectedListener(null);
		mFractionSpinner.setSelection(0);
		mFractionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				setQuantityFromPortions();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	/**
	 * Reads all three spinners. Weight mode takes the step value alone; portion mode adds count
	 * times weight and the fraction. Example: 2 portions of 120 g plus "1/2" give 240 + 60 = 300
	 * g.
	 */
	private void setQuantityFromPortions()
	{
		int portionSelected = mPortionsSpinner.getSelectedItemPosition();
		int qtSelected = mQtSpinner.getSelectedItemPosition();
		int fractionSelected = mFractionSpinner.getSelectedItemPosition();
		if(portionSelected==0) // se la porzione e' misurata in quantita'
		{
			mQuantity = mPortionsQtValues.get(qtSelected);
		}
		else // se la quantita' e' misurata in porzioni
		{
			float qt = mPortionsQtValues.get(qtSelected);
			float frac = mPortionsFractionsValues.get(fractionSelected);
			mQuantity = qt+frac;
		}
		updateData(true);
	}
	
	/**
	 * Yes builds the custom spinners from the current displayed units, opens the custom panel and
	 * locks the pager; Cancel just closes.
	 */
	private void showCustomCHODialog()
	{
		// prepara l'alert dialog
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.alert));
		// imposta i dettagli del messaggio
		alertDialogBuilder.setMessage(R.string.alert_custom_cho);
		// imposta il messaggio da mostrare in caso di click sul pulsante
		alertDialogBuilder.setPositiveButton(getString(android.R.string.yes),new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
				initCustomCHOSpinner();
				mCustomCHOVG.setVisibility(View.VISIBLE);
				onBottomLayoutActive(true);
			}
		});
		alertDialogBuilder.setNeutralButton(getString(android.R.string.cancel),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();					
			}
		});
		// crea l'AlertDialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// visualizza il message
		alertDialog.show();		
	}
	
	private void showCustomCHODeleteDialog()
	{
		// prepara l'alert dialog
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.alert));
		// imposta i dettagli del messaggio
		alertDialogBuilder.setMessage(R.string.alert_custom_cho_delete);
		// imposta il messaggio da mostrare in caso di click sul pulsante
		alertDialogBuilder.setPositiveButton(getString(android.R.string.yes),new DialogInterface.OnClickListener() 
		{
			// Writes -1 for both values to the database and to the in-memory food, so updateData
			// falls back to the ratio-based CHO units and the "-" lipid placeholder.
			public void onClick(DialogInterface dialog, int id) 
			{
				// cancella i valori custom dall'i.c.
				IFDBHelper.updateIns(getApplicationContext(), mFood.getId(), -1, -1);					
				mFood.setInsCHO(-1);
				mFood.setInsLip(-1);
				updateData(true);
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNeutralButton(getString(android.R.string.cancel),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();					
			}
		});
		// crea l'AlertDialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// visualizza il message
		alertDialog.show();		
	}
	
	private void showCustomCHODialogConfirmation()
	{
		// prepara l'alert dialog
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.alert));
		// imposta i dettagli del messaggio
		alertDialogBuilder.setMessage(R.string.alert_custom_cho_confirmation);
		// imposta il messaggio da mostrare in caso di click sul pulsante
		alertDialogBuilder.setPositiveButton(getString(android.R.string.yes),new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				// The weight comes from the displayed integer text, and the chosen units are
				// stored per 100 of that weight. Example: 3.0 units at 150 g store 3.0/150*100 =
				// 2.0.
				float qt = Float.parseFloat(mWeightTV.getText().toString());
				float insCHO = mCustomCHOValues.get(mCustomCHOInsSpinner.getSelectedItemPosition());
				insCHO = (insCHO/qt)*100;
				float insLip = -1;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FoodActivity.this);
				// abilita i valori i.c. Lipidi (se opzione abilitata)
				if(prefs.getBoolean("key_prefs_insert_values",false))
				{
					// Unless the preference is on, insLip stays -1, so a confirmed custom CHO
					// value clears any lipid value.
					insLip = mCustomLipValues.get(mCustomLipInsSpinner.getSelectedItemPosition());
					insLip = (insLip/qt)*100;
				}
				// updateIns takes the lipid value before the CHO value, the same order as the -1,
				// -1 call in the delete dialog.
				IFDBHelper.updateIns(getApplicationContext(), mFood.getId(), insLip, insCHO);
				mFood.setInsCHO(insCHO);
				mFood.setInsLip(insLip);
				updateData(true);
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNeutralButton(getString(android.R.string.cancel),new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();					
			}
		});
		// crea l'AlertDialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// visualizza il message
		alertDialog.show();		
	}

	/**
	 * Valid only when the text parses as a float within valMin and valMax, both ends included.
	 * Empty text fails the parse and returns false.
	 */
	private boolean checkCustomQt()
	{
		boolean isValid = false;
		try
		{
			// controlla la validita' della quantita' inserita
			float qt = Float.parseFloat(mQuantityET.getText().toString());
			if(qt>=mFood.getValMin() && qt<=mFood.getValMax())
				isValid = true;
		}
		catch(NumberFormatException nfe)
		{
			isValid = false;
		}	
		return isValid;
	}
	
	private void initCustomCHOSpinner()
	{
		List<String> list = new ArrayList<String>();
		List<String> lipList = new ArrayList<String>();		
		mCustomCHOValues = new ArrayList<Float>();
		mCustomLipValues = new ArrayList<Float>();
		float val = 0;
		// -10 stays when the displayed text is "-" and cannot be parsed, so no entry matches and
		// position 0 is kept.
		float selectedCHOVal = -10;
		float selectedLipVal = -10;
		int selectedCHOPos = 0;
		int selectedLipPos = 0;
		try
		{
			selectedCHOVal = Float.parseFloat(mChoUiTV.getText().toString());
		}
		catch(NumberFormatException nfe) {}
		try
		{
			selectedLipVal = Float.parseFloat(mLipUiTV.getText().toString());
		}
		catch(NumberFormatException nfe) {}	
		// Builds entries from 0.0 up to 15 in 0.1 steps, rounding after each step so the values
		// stay on the grid used for labels and matching. A displayed value that is not on the 0.1
		// grid matches no entry and leaves the selection at 0.
		for(int i=0;val<=15;i++)
		{
			list.add(Float.toString(val)+" UI");
			lipList.add(Float.toString(val)+" UI");
			mCustomCHOValues.add(val);
			mCustomLipValues.add(val);
			if(val==selectedCHOVal)
				selectedCHOPos = i;
			if(val==selectedLipVal)
				selectedLipPos = i;
			val += 0.1f;
			val = MathLib.roundFloat(val, 2);
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mCustomCHOInsSpinner.setAdapter(dataAdapter);
		mCustomCHOInsSpinner.setSelection(selectedCHOPos);
		ArrayAdapter<String> lipDataAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, list);
		lipDataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mCustomLipInsSpinner.setAdapter(dataAdapter);
		mCustomLipInsSpinner.setSelection(selectedLipPos);
	}

	/**
	 * Checks the food's per-record potassium, sodium, cholesterol and glycemic index against
	 * thresholds stored in preferences. _alarms holds indices into alarms_array in that check
	 * order, and _level sums the weights of the hits.
	 */
	private class BadWarnings
	{		
		private static final int ALARM_FIBERS = 0;
		private static final int ALARM_SODIUM = 1;
		private static final int ALARM_CHOLESTEROL = 2;
		private static final int ALARM_GLYCEMY = 3;
		private static final int ALARM_POTASSIUM = 4;
		
		private static final int LEVEL_RED = 2;
		private static final int LEVEL_YELLOW = 1;
		private static final int LEVEL_NO_ALARM = 0;

		public int _level;
		public ArrayList<Integer> _alarms;
		
		public BadWarnings(Alimento food)
		{
			_level = LEVEL_NO_ALARM;
			_alarms = new ArrayList<Integer>();
			checkAlarms(food);
		}
		
		private void checkAlarms(Alimento food)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FoodActivity.this);
			// Potassium is off unless its preference is set, and a hit adds 1. A missing threshold
			// reads as -1.
			if(prefs.getBoolean("key_prefs_food_potassium",false) && food.getPotassio()>=prefs.getFloat("key_allarme_potassio", -1))
			{
				_level++;
				_alarms.add(ALARM_POTASSIUM);
			}
			// Sodium, cholesterol and the glycemic index are on by default. Reaching the red
			// threshold adds 2, otherwise reaching the yellow one adds 1. Example: yellow sodium
			// plus red cholesterol gives level 3.
			if(prefs.getBoolean("key_prefs_food_sodium",true) && food.getSodio()>=prefs.getFloat("key_allarme_sodio_giallo", -1))
			{
				_alarms.add(ALARM_SODIUM);
				if(food.getSodio()>=prefs.getFloat("key_allarme_sodio_rosso", -1))
					_level+=LEVEL_RED;
				else
					_level++;
			}
			if(prefs.getBoolean("key_prefs_food_cholesterol",true) && food.getColesterolo()>=prefs.getFloat("key_allarme_colesterolo_giallo", -1))
			{
				_alarms.add(ALARM_CHOLESTEROL);
				if(food.getColesterolo()>=prefs.getFloat("key_allarme_colesterolo_rosso", -1))
					_level+=LEVEL_RED;
				else
					_level++;
			}
			if(prefs.getBoolean("key_prefs_food_glycemic",true) && food.getIndiceGlicemico()>=prefs.getFloat("key_allarme_glicemia_giallo", -1))
			{
				_alarms.add(ALARM_GLYCEMY);
				if(food.getIndiceGlicemico()>=prefs.getFloat("key_allarme_glicemia_rosso", -1))
					_level+=LEVEL_RED;
				else
					_level++;
			}
		}
		
		/**
		 * Returns null with no alarm. Otherwise it joins the incipit and the alarm names: commas
		 * go between the first names, and " e " goes before the last. Example: three alarms give
		 * "incipit A, B e C".
		 */
		@Override
		public String toString()
		{
			String s;
			if(_level==LEVEL_NO_ALARM)
				s = null;
			else
			{
				s = getString(R.string.alarm_incipit)+" ";
				int l = _alarms.size();
				for(int i=0;i<l;i++)
				{
					if(i>0 && i<l-1)
						s+=", ";
					else if(i==l-1 && l>1)
						s+=" e ";					
					s+=getResources().getStringArray(R.array.alarms_array)[_alarms.get(i)];
				}
			}
			return s;
		}
		
	}
	
	/**
	 * Holds the single positive note, high fibre, shown in green.
	 */
	private class GoodWarnings
	{		
		private static final int ALARM_FIBERS = 0;
		
		private static final int LEVEL_GREEN = -1;
		private static final int LEVEL_NO_ALARM = 0;
		
		public int _level;
		public ArrayList<Integer> _alarms;

		public GoodWarnings(Alimento food)
		{
			_level = LEVEL_NO_ALARM;
			_alarms = new ArrayList<Integer>();
			checkAlarms(food);
		}
		
		private void checkAlarms(Alimento food)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FoodActivity.this);
			// The level becomes LEVEL_GREEN when the fibre preference is on (default true) and
			// total fibre reaches the threshold. The _level check is true on every call, since
			// only the constructor runs this.
			if(prefs.getBoolean("key_prefs_food_fibers", true) && _level==LEVEL_NO_ALARM && food.getFibraTot()>=prefs.getFloat("key_allarme_fibre", -1))
				_level = LEVEL_GREEN;
		}
		
		/**
		 * Returns the fibre entry of alarms_array for LEVEL_GREEN, and null for any other level.
		 */
		@Override
		public String toString()
		{
			String s;
			if(_level==LEVEL_NO_ALARM)
				s = null;
			else if(_level==LEVEL_GREEN)
				s = getResources().getStringArray(R.array.alarms_array)[ALARM_FIBERS];
			else
				s = null;
			return s;
		}
		
	}

}
