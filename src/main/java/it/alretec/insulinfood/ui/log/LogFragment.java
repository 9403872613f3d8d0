/*
 * Shows the food log as a list and lets the user total it, delete single entries or erase it all.
 * Each reload reads the entries from the database on a background thread, then on the UI thread
 * installs a new LogListAdapter, or hides the main container when there are none. The adapter
 * draws the rows, reads mRemoveMode to decide whether rows get a delete button, and updates its
 * own list at once while the database delete runs on its own thread. The sum button asks the
 * current adapter for totals and shows them in a dialog.
 */
package it.alretec.insulinfood.ui.log;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.db.IFDBHelper;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.MathLib;
import it.alretec.insulinfood.hyperhuranium.DiarioDatiEntry;
import it.alretec.insulinfood.ui.UFragment;
import it.alretec.insulinfood.ui.widgets.MyListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@SuppressLint("DefaultLocale")
public class LogFragment extends UFragment
{
	/**
	 * Null until a reload finds at least one entry; a reload that finds none leaves the previous
	 * adapter in place.
	 */
	private LogListAdapter mAdapter;
	private MyListView mListView;
	private Button mCalcSumBtn;
	private ViewGroup mMainContainer;
	/**
	 * Read by the adapter while it binds rows, so a change shows only after the list is rebuilt.
	 */
	private boolean mRemoveMode = false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.fragment_diario, container, false);
		// The same preference also decides whether rows show their lipid units and whether the sum
		// dialog shows the lipid total.
		if(PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(
				"key_prefs_insert_values", false))
		{
			((TextView)v.findViewById(R.id.header_lp_ui_tv)).setVisibility(View.VISIBLE);
		}
		mListView = (MyListView) v.findViewById(R.id.listview);
		mMainContainer = (ViewGroup) v.findViewById(R.id.main_container);
		mCalcSumBtn = (Button) v.findViewById(R.id.sum_btn);
		mCalcSumBtn.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				// The map comes from calcSum, and its keys are the ones showSumDialog reads.
				HashMap<String, Float> map = mAdapter.calcSum();
				showSumDialog(map);				
			}
		});
				
		return v;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Reloads on every start so entries added while the fragment was stopped appear.
		updateList();
		
		// for Analytics
		mTracker = GoogleAnalytics.getInstance(getApplicationContext()).getTracker(IFHelper.ANALYTICS_TRACKER_ID);
		syncToAnalytics();
	}
	
	public void updateList()
	{
		new UpdateListThread().start();
	}
	

	@Override
	public void onResume()
	{
		super.onResume();
	
		
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows the carb units line when the current ratio from getICHOValue is non-negative, or when
	 * the total is positive and every entry has a carb value (flag -1). For example, with a
	 * negative ratio, a total of 3.5 and no missing values, the line is still shown. A negative
	 * weight prints the no-weight text instead of grams.
	 */
	public void showSumDialog(HashMap<String, Float> map)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		View v = getActivity().getLayoutInflater().inflate(R.layout.view_calc_sum, null);
		
		TextView insChoTv = (TextView)v.findViewById(R.id.ins_cho_tv);
		if(IFHelper.getICHOValue(getApplicationContext(), Calendar.getInstance()) >= 0 ||
				(map.get("cho_ui") > 0 && map.get("empty_dde_present") < 0))
		{
			insChoTv.setText(getString(R.string.log_sum_ins_cho)+ " " + MathLib.roundFloat(map.get("cho_ui"), 2) + " " + getString(R.string.ui).toUpperCase());
		}
		else
			insChoTv.setVisibility(View.GONE);
		
		if(PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(
				"key_prefs_insert_values", false))
		{
			((TextView)v.findViewById(R.id.lip_cho_tv)).setText(getString(R.string.log_sum_ins_lip)+ " " + MathLib.roundFloat(map.get("lip_ui"), 2) + " " + getString(R.string.ui).toUpperCase());
		}
		else
			((TextView)v.findViewById(R.id.lip_cho_tv)).setVisibility(View.GONE);
		
		TextView weightTv = (TextView)v.findViewById(R.id.weight_tv);
		if(map.get("weight") >= 0)
		{
			weightTv.setText(getString(R.string.log_sum_glyc)+ " " + MathLib.roundFloat(map.get("weight"), 2) + " " + getString(R.string.grams_unit));
		}
		else
		{
			weightTv.setText(getString(R.string.log_sum_glyc)+ " " + getString(R.string.no_weight));
		}
		
		
		alertDialogBuilder.setView(v);
		alertDialogBuilder.setPositiveButton(getString(R.string.go_on), new DialogInterface.OnClickListener()
		{	
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Reads the log off the UI thread, then posts the result back, because views may only be
	 * touched on the UI thread. Each run builds a new adapter, so removal and erase handlers act
	 * on the latest list. A fragment already left has no activity and is not updated.
	 */
	private class UpdateListThread extends Thread
	{
		public void run()
		{			
			final Activity activity = getActivity();
			if(activity == null)
				return;
			final ArrayList<DiarioDatiEntry> entries = IFDBHelper.getDiarioEntries(activity.getApplicationContext());
					
			activity.runOnUiThread(new Runnable() 
			{	
				@Override
				public void run()
				{
					if(entries.size() > 0)
					{
						mMainContainer.setVisibility(View.VISIBLE);
						mAdapter = new LogListAdapter(entries);
						mListView.setAdapter(mAdapter);
					}
					else
						mMainContainer.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
	
	/**
	 * Starts a reload instead of redrawing, so every row is bound again with the new mode.
	 */
	public void switchRemoveMode()
	{
		mRemoveMode = !mRemoveMode;
		
		new UpdateListThread().start();
	}
	
	/**
	 * Does nothing until a reload has installed an adapter.
	 */
	public void eraseLog()
	{
		if(mAdapter != null)
			mAdapter.showEraseLog();
	}
	
	
	private class LogListAdapter extends BaseAdapter
	{

		/**
		 * All rows are disabled, so rows do not react to taps and only the delete button in a row
		 * responds.
		 */
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}
		
		
		/**
		 * The constructor replaces this list, and the adapter then works on the same list the
		 * reload thread read.
		 */
		private ArrayList<DiarioDatiEntry> _list = new ArrayList<DiarioDatiEntry>();
		
		public LogListAdapter(ArrayList<DiarioDatiEntry> list)
		{
			_list = list;
		}
		
		@Override
		public int getCount() 
		{
			return _list.size();
		}

		@Override
		public Object getItem(int pos)
		{
			return _list.get(pos);
		}

		@Override
		public long getItemId(int pos) 
		{
			return _list.get(pos).getId();
		}

		/**
		 * Reuses the recycled row view when one is given. The quantity is rounded to whole grams,
		 * so a quantity of 12.6 shows as 13.
		 */
		@Override
		public View getView(final int pos, View v, ViewGroup parent)
		{
			if(v == null)
				v = getActivity().getLayoutInflater().inflate(R.layout.item_diario_list, null);
			
			final DiarioDatiEntry dde = _list.get(pos);
			String text = dde.getDescrizione() + " " + Math.round(dde.getQt()) + getString(R.string.grams_unit);
			((TextView)v.findViewById(R.id.desc_tv)).setText(text);
		
			if(PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(
					"key_prefs_insert_values", false))
			{
				TextView lipInsTV = (TextView)v.findViewById(R.id.lp_ui_tv);
				// A negative lipid value means the entry has none, and the view is hidden but
				// still takes its space.
				if(dde.getInsLip() >= 0)
				{
					lipInsTV.setVisibility(View.VISIBLE);
					float insLip = dde.getInsLip();
					lipInsTV.setText(Float.toString(MathLib.roundFloat(insLip, 2)) + " UI");
				}
				else
				{
					lipInsTV.setVisibility(View.INVISIBLE);
				}
			}
			
			TextView insChoTV = (TextView)v.findViewById(R.id.cho_ui_tv);
			float choUI = dde.getInsCho();
			// Values below 0.1, including the negative "no value" marker, are hidden, so 0.05 does
			// not show. Custom entries are drawn in the selected text colour.
			if(choUI < 0.1f)
			{
				insChoTV.setVisibility(View.INVISIBLE);
			}
			else
			{
				insChoTV.setVisibility(View.VISIBLE);
				insChoTV.setText(Float.toString(MathLib.roundFloat(choUI, 2)) + " UI");
				
				if(dde.isCustom())
				{
					insChoTV.setTextColor(getResources().getColor(R.color.default_text_color_selected));
				}
				else
					insChoTV.setTextColor(getResources().getColor(R.color.default_text_color));
			}
			
			if(mRemoveMode)
			{	
				ImageButton removeBtn = (ImageButton) v.findViewById(R.id.remove_btn);
				removeBtn.setVisibility(View.VISIBLE);
				// The listener is attached again each time the row is bound. After a removal,
				// notifyDataSetChanged rebinds the visible rows, so each button gets its new
				// position.
				removeBtn.setOnClickListener(new View.OnClickListener()
				{	
					@Override
					public void onClick(View v)
					{
						showRemoveDialog(dde, pos);						
					}
				});
			}
			
			return v;
		}
		
		/**
		 * Asks for confirmation before removing one entry. The entry is removed from the adapter
		 * right away and is not reloaded from the database.
		 */
		private void showRemoveDialog(final DiarioDatiEntry dde, final int pos)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(getString(R.string.alert));
			alertDialogBuilder.setMessage(R.string.remove_log_entry_confirmation);
			
			alertDialogBuilder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
			{	
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					new Thread(new Runnable()
					{
						
						@Override
						public void run()
						{
							IFDBHelper.removeDiarioEntry(getActivity().getApplicationContext(), dde.getId());
						}
					}).start();
					
					// Removal goes by the position captured when the row was bound. It runs
					// together with the database delete thread, which is not awaited.
					_list.remove(pos);
					// Hides the container when the last entry goes, the same as a reload that
					// finds no entries.
					if(_list.size() == 0)
						mMainContainer.setVisibility(View.INVISIBLE);
					
					notifyDataSetChanged();
					
					dialog.dismiss();
				}
			});
			
			alertDialogBuilder.setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
					dialog.dismiss();
				}
			});
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
		}
		
		/**
		 * Asks for confirmation, then wipes the whole log in the database on a background thread.
		 * The adapter is emptied at once, without waiting for that thread.
		 */
		public void showEraseLog()
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(getString(R.string.alert));
			alertDialogBuilder.setMessage(R.string.erase_log_confirmation);
			
			alertDialogBuilder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
			{	
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					new Thread(new Runnable()
					{
						
						@Override
						public void run()
						{
							IFDBHelper.eraseDiario(getActivity().getApplicationContext());
						}
					}).start();
					
					// A new empty list is used, so the list the reload thread read is left as it
					// was.
					_list = new ArrayList<DiarioDatiEntry>();
					notifyDataSetChanged();
					mMainContainer.setVisibility(View.INVISIBLE);
					
					
					dialog.dismiss();
				}
			});
			
			alertDialogBuilder.setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
					dialog.dismiss();
				}
			});
			
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
		}
		
		/**
		 * Totals the carb and lipid insulin units and the carbohydrate grams over the current
		 * list. Each entry's units are rounded to 2 decimals before adding, and the total is
		 * rounded again; for example 1.234 and 2.0 give 1.23 + 2.0 = 3.23.
		 */
		public HashMap<String, Float> calcSum()
		{
			boolean emptyDDEPresent = false;
			float choUI = 0, lipUI = 0;
			float weight = 0;
			for(DiarioDatiEntry dde : _list)
			{
				// A negative carb value marks a missing value. Such an entry adds nothing and sets
				// the empty flag that showSumDialog checks.
				if(dde.getInsCho() >= 0)
				{
					choUI += MathLib.roundFloat(dde.getInsCho(), 2);
				}
				else
					emptyDDEPresent = true;
				
				if(dde.getInsLip() >= 0)
					lipUI += MathLib.roundFloat(dde.getInsLip(), 2);
				
				// A user or custom entry sets the weight to -1000, which the dialog reads as "no
				// weight". Other entries add their carbohydrate grams for their quantity.
				if(dde.isUtente() || dde.isCustom())
					weight = -1000;
				else
					weight += dde.getGlicidi(dde.getQt());
			}
			
			HashMap<String, Float> map = new HashMap<String, Float>();
			map.put("cho_ui", MathLib.roundFloat(choUI, 2));
			map.put("lip_ui", MathLib.roundFloat(lipUI, 2));
			map.put("weight", weight);
			// The boolean is stored as 1 or -1 because the map holds only Float values.
			map.put("empty_dde_present", emptyDDEPresent ? 1f : -1f);
			
			return map;
		}
		
	}
}
