/*
 * Shows one of three food lists, chosen by the "type" argument: the general food table, the
 * favourites or the user's own foods. Each list has letter section headers, a search box and an
 * optional remove mode. onStart and switchRemoveMode start UpdateListThread, which queries
 * IFDBHelper off the UI thread and then builds a FoodAdapter on the UI thread, keeping the scroll
 * position. Typing rebuilds the adapter directly in the TextWatcher. A click logs an analytics
 * event and passes the food id to the listener. A removal confirmed in the adapter's dialog
 * deletes from the database on another thread and updates the adapter at once.
 */
package it.alretec.insulinfood.ui.foodList;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.db.IFDBHelper;
import it.alretec.insulinfood.helpers.IFBitmapsHelper;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.MathLib;
import it.alretec.insulinfood.helpers.Strings;
import it.alretec.insulinfood.hyperhuranium.Alimento;
import it.alretec.insulinfood.ui.UFragment;
import it.alretec.insulinfood.ui.widgets.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FoodListFragment extends UFragment {
	/**
	 * These are the values of the int "type" argument read in onCreateView; TYPE_USER_DEFINED is
	 * also what turns on the third argument of getFoodsList.
	 */
	public static final int TYPE_LIST=0;
	public static final int TYPE_PREFERRED=1;
	public static final int TYPE_USER_DEFINED=2;
	
	private MyListView mLv;
	private ViewGroup mSearchVg;
	private EditText mSearchEditText;
	/**
	 * Written by UpdateListThread on its background thread and read afterwards on the UI thread,
	 * when that thread's posted Runnable builds the adapter.
	 */
	private ArrayList<Alimento> mList;
	/**
	 * Holds the search text after cleaning, so a later reload of the general or user lists keeps
	 * the current filter; reloads of favourites ignore it.
	 */
	private String mSearchString="";
	private int mType;
	/**
	 * Read by getView when rows are bound; switchRemoveMode flips it and reloads, so every row is
	 * inflated again with or without its remove button.
	 */
	private boolean mRemoveMode=false;
	private ProgressBar mProgressBar;
	
	/**
	 * Replaced wholesale on each search change and each reload; the click handler reads items from
	 * it, so its positions count header rows too.
	 */
	private FoodAdapter mAdapter;
	private OnFoodSearchFragmentListener mListener;
		
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The arguments Bundle must be set; Bundle.getInt returns 0 for a missing key, which gives
		// TYPE_LIST.
		mType=getArguments().getInt("type");

		View v = inflater.inflate(R.layout.fragment_food_search, container, false);
		
		mLv = (MyListView)v.findViewById(R.id.listview);
		mSearchVg=(ViewGroup)v.findViewById(R.id.search_ll);
		mProgressBar=(ProgressBar)v.findViewById(R.id.progressBar);
		
		// Only the general list shows the search bar from the start; for other types
		// UpdateListThread shows it once a load returns 15 or more foods.
		if (mType==TYPE_LIST){
			mSearchVg.setVisibility(View.VISIBLE);
		}
		mSearchEditText=(EditText)v.findViewById(R.id.et);
		mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				//Log tracker user events
	            EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
	            // The cast holds because isEnabled makes header rows unclickable, so pos always
	            // lands on an Alimento entry.
	            String desc=((Alimento)mAdapter.getItem(pos)).getDescrizione();
	            switch(mType){
	            
	            case TYPE_LIST:
	            case TYPE_PREFERRED:
		            easyTracker.send(
			            	MapBuilder.createEvent(
			               "UI_Action", "Selezione_Alimento", desc, null).build()
			        );
		            break;
	            
	            case TYPE_USER_DEFINED:
					easyTracker.send(MapBuilder.createEvent("Alimenti_Utente", // Event category 
							"Selezione_Alimento", 	// Event action
							desc, 	            // Event label 
							null) 							// Event value
						   .build()
		        );
					
	            }
				
				// id comes from getItemId, which is the food's database id; mListener is used
				// without a check, so setListener must be called before any click.
				mListener.onFoodSearchItemClick(id);
			}
		});
		
		mSearchEditText.setTextColor(0xff333333);	
		
		final Button cancelBtn=(Button)v.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSearchEditText.setText("");
				cancelBtn.setVisibility(View.GONE);
			}
		});
		
		mSearchEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable arg0) {			
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
			}
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// Keeps only ASCII letters, digits and whitespace: "caffè-latte" becomes
				// "cafflatte".
				String s=cs.toString().replaceAll("[^a-zA-Z0-9\\s]", "");
				mSearchString=s;
				
				ArrayList<Alimento> list;
				
				// Favourites are filtered in memory by case-insensitive substring match on the
				// description, so "pAs" keeps "Pasta al pomodoro"; an empty string reloads them
				// all.
				if (mType==TYPE_PREFERRED){
					if (s.length()==0){
						list=IFDBHelper.getPreferiti(getApplicationContext());
					} else {
						// filter the favourites in memory by description
						ArrayList<Alimento> tempList=IFDBHelper.getPreferiti(getApplicationContext());
						list=new ArrayList<Alimento>();
						int l=tempList.size();
						for (int i=0; i<l; i++){
							String lowerCaseS=s.toLowerCase();
							String lowerCaseDesc=tempList.get(i).getDescrizione().toLowerCase();
							if (lowerCaseDesc.contains(lowerCaseS)){
								list.add(tempList.get(i));
							}
						}
					}
				} else {
					// The other lists are queried with the cleaned string, and the flag selects
					// the user's foods.
					list=IFDBHelper.getFoodsList(
							getActivity().getApplicationContext(), 
							mSearchString, 
							mType==TYPE_USER_DEFINED
					);
				}
				// The search path builds its adapter synchronously here. Fast scroll is switched
				// off around setAdapter and MyListView's section indexer is invalidated, so
				// scrolling follows the new adapter's sections and not the old ones.
				mAdapter=new FoodAdapter(list);
                mLv.setFastScrollEnabled(false);
				mLv.setAdapter(mAdapter);
                mLv.setFastScrollEnabled(true);
				mLv.invalidateSectionIndexer();
		
				// Text made only of stripped characters counts as empty here, so the cancel button
				// stays hidden.
				if (s.length()==0){
					cancelBtn.setVisibility(View.GONE);
				} else {
					cancelBtn.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
		mSearchEditText.setOnEditorActionListener(
				new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard is hidden only for IME_ACTION_NEXT; returning false leaves the
				// default handling of the action in place.
				if (actionId==EditorInfo.IME_ACTION_NEXT){
					InputMethodManager in = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mSearchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		return v;
	}
	
    @Override
    public void onStart(){
        super.onStart();
        // The first load, like switchRemoveMode and removal, runs off the UI thread while the
        // progress bar shows.
        new UpdateListThread().start();
    }
    
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
    }
	
	public void setListener(OnFoodSearchFragmentListener listener){
		mListener=listener;
	}
	
	/**
	 * The reload runs on its own thread, so the flag takes effect when UpdateListThread posts the
	 * rebuilt adapter.
	 */
	public void switchRemoveMode(){
		mRemoveMode=!mRemoveMode;
		new UpdateListThread().start();
	}
	
	public int getType(){
		return mType;
	}
	
	/**
	 * setText fires the TextWatcher, so recognised speech goes through the same cleaning and
	 * filtering as typed text.
	 */
	public void onVoiceRecognitionText(String text){
		mSearchEditText.setText(text);
	}
	
	@SuppressLint("DefaultLocale")
	private class FoodAdapter extends BaseAdapter implements SectionIndexer{

	    ArrayList<Object> _list=new ArrayList<Object>();
	    
	    /**
	     * Maps a header character to the index of that header inside _list.
	     */
	    HashMap<String, Integer> _ai;
	    /**
	     * Holds the distinct first characters, sorted; null when the adapter was built from a null
	     * list.
	     */
	    String[] _sections;
	    
	    /**
	     * A header is added only the first time a character is seen, so foods group under their
	     * letter only if fl arrives ordered by description. Matching is case-sensitive, so "a" and
	     * "A" form separate sections. Example: Arance, Avena, Burro gives _list ["A", Arance,
	     * Avena, "B", Burro] and _ai {A:0, B:3}.
	     */
	    FoodAdapter(ArrayList<Alimento> fl) {
	        if (fl!=null){
	            _ai=new HashMap<String, Integer>();
	            Set<String> set=new HashSet<String>();
	            for (int i=0, l=fl.size(), sectionHeaders=0; i<l; i++){
	                String s=fl.get(i).getDescrizione().substring(0, 1);
	                if (!_ai.containsKey(s)){
	                    String sectionHeader=s;
	                    _list.add(sectionHeader);
	                    _ai.put(s, i+sectionHeaders);
	                    sectionHeaders++;
	                }
	                set.add(s);
	                _list.add(fl.get(i));
	            }
	            _sections=set.toArray(new String[0]);
	            _sections=Strings.stringSort(_sections);
	        }
	    }
	    
	    @Override
	    public int getCount() {
	        return _list.size();
	    }

	    @Override
	    public Object getItem(int pos) {
	        return _list.get(pos);
	    }

	    @Override
	    public long getItemId(int pos) {
	        // Header rows report id 0; food rows report their database id.
	        return (_list.get(pos).getClass()==String.class) ? 0 : ((Alimento)_list.get(pos)).getId();
	    }
	    
	    private static final int TYPE_SEC_HEADER=0;
	    private static final int TYPE_FOOD=1;

	    @SuppressLint({"CutPasteId", "InflateParams"})
	    @Override
	    public View getView(int pos, View reuse, ViewGroup parent) {

	        // A new row is inflated for every call; the returned view never comes from reuse.
	        View v;
	        if (reuse==null){
	            if (getItemViewType(pos)==TYPE_SEC_HEADER){
	                getActivity().getLayoutInflater().inflate(
	                        R.layout.item_food_list_secheader, null);
	            } else {
	                getActivity().getLayoutInflater().inflate(
	                        R.layout.item_food_list, null);
	            }
	        }
	        
	        if (_list.get(pos).getClass()==String.class){
	            v=getActivity().getLayoutInflater().inflate(
	                        R.layout.item_food_list_secheader, null);
	            String s=(String) _list.get(pos);
	            TextView tv=(TextView)v.findViewById(
	                    R.id.list_elem_section_header_tv);
	            tv.setText(s);
	        
	        } else {
	            // Stays -1 unless the list is the user's own foods, where it is read from the
	            // database below.
	            float userDefinedQt=-1;
	            v=getActivity().getLayoutInflater().inflate(
	                    R.layout.item_food_list, null);
	            ImageView iv=(ImageView)v.findViewById(R.id.image);
	            final Alimento f=(Alimento) _list.get(pos);
	            TextView tv=(TextView)v.findViewById(R.id.text);
	            String desc=f.getDescrizione();
	            if (mType==TYPE_USER_DEFINED){
	                // Loads the full record to get the first QT value and appends it as grams,
	                // e.g. "Pasta 80.0g", since float concatenation keeps the decimal.
	                Alimento a=IFDBHelper.getFood(getApplicationContext(), f.getId());
	                userDefinedQt=a.getQTValues()[0];
	                desc+=" "+userDefinedQt+"g";
	            }
	            if (f.isPhotoSample()){
	            	desc+=" *";
	            }
	            tv.setText(desc);
	            // The text width is fixed at 300 pixels, whatever the screen size.
	            int textWidth=300;
	            ViewGroup.LayoutParams lp=tv.getLayoutParams();
	            lp.width=textWidth;
	            tv.setLayoutParams(lp);
	            // Reads from IFHelper.cache, which UpdateListThread passed to cachePreviews before
	            // the adapter was built.
	            Bitmap bm=f.getPreview(getActivity().getApplicationContext(), IFHelper.cache);
	            bm.getWidth();
	            bm.getHeight();
	            iv.setImageBitmap(bm);
	            ImageView customIV=((ImageView)v.findViewById(R.id.custom_iv));
	            // The marker appears when an insulin value is set (0 or more) or the food is the
	            // user's own, except in the user-food list. There the marker keeps whatever
	            // visibility the layout gives it.
	            if (f.getInsLip()>=0 || f.getInsCHO()>=0 || f.isUtente()){
	                if (mType!=TYPE_USER_DEFINED){
	                    customIV.setVisibility(View.VISIBLE);
	                }
	            } else {
	                customIV.setVisibility(View.GONE);
	            }
	            // pos is captured so the dialog can remove this exact entry from _list.
	            if (mRemoveMode){
	                ImageButton removeBtn=((ImageButton)v.findViewById(R.id.remove_btn));
	                removeBtn.setVisibility(View.VISIBLE);
	                removeBtn.setOnClickListener(new View.OnClickListener(){
	                    @Override
	                    public void onClick(View v) {
	                        showRemoveDialog(f, pos);
	                    }
	                });
	            }
	            /*
	             * se siamo nella lista degli alimenti personalizzati estraiamo dalla query
	             * l'insulina per 100g e la ricalcoliamo
	             */
	            if (mType==TYPE_USER_DEFINED){
	                // Scales the per-100 g value to the stored quantity: 5 per 100 g with 80 g
	                // gives 5/100*80 = 4.0, rounded to 2 decimals by MathLib.roundFloat.
	                float insCHO=f.getInsCHO()/100*userDefinedQt;
	                ((TextView)v.findViewById(R.id.ins_cho_tv)).setText(
	                        MathLib.roundFloat(insCHO, 2)+" "+
	                                getString(R.string.cho_ui).toUpperCase());
	                TextView insLipTv=(TextView)v.findViewById(R.id.ins_lip_tv);
	                // A negative lipid value means none is set, so its line is hidden.
	                if (f.getInsLip()>=0){
	                    float insLip=f.getInsLip()/100*userDefinedQt;
	                    insLipTv.setText(MathLib.roundFloat(insLip, 2)+" "+
	                            getString(R.string.lip_ui));
	                    insLipTv.setVisibility(View.VISIBLE);
	                } else {
	                    insLipTv.setVisibility(View.GONE);
	                }
	                ((ViewGroup)v.findViewById(R.id.ins_ll)).setVisibility(View.VISIBLE);
	            }
	        }
	        return v;
	    }

	    @Override
	    public int getPositionForSection(int section) {
	        int r = 0;
	        if (_sections!=null && _sections.length-1>=section){
	            if (_sections[section]!=null){
	                String s=_sections[section];
	                r=_ai.get(s);
	            }
	        }
	        return r;
	    }

	    @Override
	    public int getSectionForPosition(int position) {
	        return 1;
	    }

	    @Override
	    public Object[] getSections() {
	        return _sections;
	    }
	    
	    
	    @Override
	    public int getItemViewType(int position) {
	        return (getItem(position).getClass()==String.class) ? 
	                TYPE_SEC_HEADER : TYPE_FOOD;
	    }

	    @Override
	    public int getViewTypeCount() {
	        return 2;
	    }
	    
	    @Override
	    public boolean areAllItemsEnabled() {
	        return false;
	    }

	    /**
	     * Header rows are disabled, which keeps clicks and selection on food rows only.
	     */
	    @Override
	    public boolean isEnabled(int position) {
	        return getItemViewType(position)==TYPE_FOOD;
	    }
	    
	    /**
	     * For TYPE_LIST neither branch matches, so the message stays null.
	     */
	    private void showRemoveDialog(final Alimento a, final int pos){
	    	
	        AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(
	                getActivity());
	        alertDialogBuilder.setTitle(getString(R.string.alert));
	        String s = null;
	        if (mType==TYPE_PREFERRED){
	        	s=getString(R.string.remove_preferiti_confirmation_p1) + 
	        			" " + a.getDescrizione() + " " +
	        			getString(R.string.remove_preferiti_confirmation_p2);
	        } else if (mType==TYPE_USER_DEFINED) {
	        	s=getString(R.string.user_food_delete_confirmation);
	        }
	        alertDialogBuilder
	        .setMessage(s);
	        alertDialogBuilder.setPositiveButton(getString(android.R.string.yes), 
	                new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog,int id) {
	                // The database work runs on a plain thread. For favourites that thread then
	                // starts UpdateListThread, so the adapter is rebuilt a second time; user foods
	                // rely only on the local removal below.
	                Runnable r;
	                if (mType==TYPE_PREFERRED){
	                    r=new Runnable() {
	                        @Override
	                        public void run() {
	                            IFDBHelper.removePreferito(
	                                    getActivity().getApplicationContext(), a.getId());
	                            new UpdateListThread().start();
	                        }
	                    };
	                } else {
	                    r=new Runnable(){
	
	                        @Override
	                        public void run() {
	                            //Log tracker user events
	                    		EasyTracker easyTracker = EasyTracker.getInstance(getApplicationContext());
	                            String desc=a.getDescrizione();
	                    		easyTracker.send(MapBuilder.createEvent("Alimenti_Utente", // Event category 
	                    				"Elimina_Alimento", 	// Event action
	                    				desc, 	            // Event label 
	                    				null) 							// Event value
	                    			   .build()
					        );
	                            IFDBHelper.removeAlimento(
	                                    getActivity().getApplicationContext(), a.getId());
	                        }};
	                }
	                // The adapter is updated immediately on the UI thread, without waiting for the
	                // database thread to finish.
	                new Thread(r).start();
	                //remove from adapter without full update
	                _list.remove(pos);
	                //if there is a header on the top of the removed element
	                if (getItemViewType(pos-1)==TYPE_SEC_HEADER){
	                    //if not at the end of the list
	                    if (pos<_list.size()){
	                        //if the current position is a section header
	                        if (getItemViewType(pos)==TYPE_SEC_HEADER){
	                            //remove it too
	                            _list.remove(pos-1);
	                        }
	                    } else {
	                        //if we are at the end of the list,
	                        //remove the header on the top of the removed element
	                        _list.remove(pos-1);
	                    }
	                }
	                // Example: from ["A", Arance, "B", Burro], removing Burro at 3 leaves "B" at 2
	                // and pos equal to the size, so "B" is dropped before the redraw.
	                notifyDataSetChanged();
	                dialog.dismiss();
	            }
	        });
	        alertDialogBuilder.setNeutralButton(getString(android.R.string.cancel),
	                new DialogInterface.OnClickListener() {	
	            @Override
	            public void onClick(DialogInterface dialog, int arg1) {
	                dialog.dismiss();
	            }
	        });
	        AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();
	        
	    }
	}
	
    /**
     * Runs off the UI thread and posts all view changes back with runOnUiThread.
     */
    private class UpdateListThread extends Thread {
        @Override
        public void run() {            
            final Activity actv=getActivity();
            // A detached fragment has no activity, so nothing is loaded and the UI is left
            // untouched.
            if (actv==null) return;
            /*
             * remember the first visible position to restore it
             * after the list is reloaded
             */
            int position=-1;
            // With no adapter yet, as on the first load, position stays -1 and nothing is
            // restored.
            if (mLv.getAdapter()!=null){
                position=mLv.getFirstVisiblePosition();
            }
            final int listPos=position;
            // Favourites always reload in full here, even while search text is present.
            if (mType==TYPE_PREFERRED){
            	mList=IFDBHelper.getPreferiti(actv.getApplicationContext());
            } else {
            	mList = IFDBHelper.getFoodsList(
	                actv.getApplicationContext(), 
	                mSearchString,
	                mType==TYPE_USER_DEFINED);
            }
            final int l=mList.size();
            // Done before the posted Runnable so that getView's getPreview calls can find previews
            // in IFHelper.cache.
            IFBitmapsHelper.cachePreviews(
            		actv.getApplicationContext(), mList, IFHelper.cache, 20);
            
            actv.runOnUiThread(new Runnable(){
            	
                @SuppressLint("NewApi")
				@Override
                public void run(){
                    // Search and fast scroll are switched on only for lists of 15 or more foods;
                    // shorter lists keep the layout's settings.
                    if (l>=15){
                        mSearchEditText.setEnabled(true);
                        mSearchVg.setVisibility(View.VISIBLE);
                        mLv.setFastScrollEnabled(true);
                    }
                    mLv.setVisibility(View.VISIBLE);
                    // Made here, on the UI thread, like the search's adapter.
                    mAdapter=new FoodAdapter(mList);
                    mLv.setAdapter(mAdapter);
                    if (l>=15){
                        mLv.setFastScrollEnabled(true);
                    }
                    // Position 0 is skipped because a new adapter already starts at the top.
                    if (listPos>0){
                        mLv.setSelection(listPos);
                    }
                    // The progress bar is hidden once the first load has posted its adapter.
                    mProgressBar.setVisibility(View.GONE);
                }});
        }
    }
}
