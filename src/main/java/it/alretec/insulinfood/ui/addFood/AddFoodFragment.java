/*
 * Collects a new food's name, portion weight, insulin for carbohydrates and optional insulin for
 * lipids, plus an optional photo, then validates them and stores them as an Alimento through
 * IFDBHelper. Photo choice is handed to the host: tapping the image shows a list of sources and
 * passes the chosen index to the listener, which is expected to call setImage with the bitmap.
 * onSaveButton is called from outside. On success it inserts the record, moves the temporary photo
 * files to the new id, sends an analytics event and calls onSavedFood.
 */
package it.alretec.insulinfood.ui.addFood;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.db.IFDBHelper;
import it.alretec.insulinfood.helpers.IFBitmapsHelper;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.helpers.MathLib;
import it.alretec.insulinfood.hyperhuranium.Alimento;
import it.alretec.insulinfood.ui.UFragment;

public class AddFoodFragment extends UFragment {
	private EditText mNomeAlimento, mPesoAlimento, mInsCHOAlimento, mInsLipAlimento;
	private ImageView mPhotoIV;
	private Bitmap mBitmap;
	private OnAddFoodListener mListener;
	/**
	 * Set by setImage and never cleared here; decides whether the saved food is flagged as having
	 * a photo and whether the temporary photo files are moved.
	 */
	private boolean mHasImage = false;
	
	public AddFoodFragment()
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;

		super.onCreateView(inflater, container, savedInstanceState);

		v = inflater.inflate(R.layout.fragment_add_food, container, false);

		mNomeAlimento = (EditText) v.findViewById(R.id.food_name_et);
		mPesoAlimento = (EditText) v.findViewById(R.id.weight_et);
		mInsCHOAlimento = (EditText) v.findViewById(R.id.ins_cho_et);
		mInsLipAlimento = (EditText) v.findViewById(R.id.ins_lip_et);
		mPhotoIV = (ImageView) v.findViewById(R.id.photo_iv);
		ViewGroup.LayoutParams lp = mPhotoIV.getLayoutParams();
		int width = Math.round(IFHelper.widthPixels - (2 * getResources().getDimension(R.dimen.add_photo_image_padding)));
		// The photo area keeps an 11:9 ratio to the screen width minus padding on both sides, so a
		// width of 1100 gives a height of 900.
		int height = Math.round(width / 11f * 9f);
		lp.height = height;
		mPhotoIV.setLayoutParams(lp);
		mPhotoIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle(R.string.photo_source).setItems(R.array.photo_sources_array, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped entry in photo_sources_array; nothing
						// happens if no listener was set.
						if (mListener != null)
							mListener.onGetImage(which);
					}
				});
				builder.create().show();
			}
		});

		// The lipid field is made visible here only when the key_prefs_insert_values preference is
		// true, and it defaults to false.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("key_prefs_insert_values", false))
			((EditText) v.findViewById(R.id.ins_lip_et)).setVisibility(View.VISIBLE);

		// The placeholder is centred; setImage switches to CENTER_CROP for real photos.
		mPhotoIV.setScaleType(ImageView.ScaleType.CENTER);
		mPhotoIV.setImageResource(R.drawable.foto);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		mTracker = GoogleAnalytics.getInstance(getApplicationContext()).getTracker(IFHelper.ANALYTICS_TRACKER_ID);
		syncToAnalytics();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mBitmap != null) {
			// The view is cleared before recycling so it never draws a recycled bitmap.
			mPhotoIV.setImageBitmap(null);
			mBitmap.recycle();
			System.gc();
			mBitmap = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void setListener(OnAddFoodListener listener)
	{
		mListener = listener;
	}

	public void setImage(Bitmap bitmap)
	{
		// Any previous bitmap is released before the new one is taken, in the same order as in
		// onStop.
		if (mBitmap != null) {
			mPhotoIV.setImageBitmap(null);
			mBitmap.recycle();
			System.gc();
			mBitmap = null;
		}
		mBitmap = bitmap;
		mPhotoIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mPhotoIV.setImageBitmap(bitmap);
		mHasImage = true;
	}

	public void onSaveButton()
	{
		String nome, cap, val, valCho;
		float p, ins_cho, ins_lip;
		Alimento al;
		long id;

		// Each failed check shows a toast and returns without saving anything.
		nome = mNomeAlimento.getText().toString().trim();
		if (nome.length() == 0) {
			Toast.makeText(getActivity(), getText(R.string.no_food_name), Toast.LENGTH_SHORT).show();
			return;
		}

		val = mPesoAlimento.getText().toString().trim();
		valCho = mInsCHOAlimento.getText().toString().trim();
		if (val.length() == 0 || valCho.length() == 0) {
			Toast.makeText(getActivity(), getText(R.string.no_weight_ins), Toast.LENGTH_SHORT).show();
			return;
		}

		// Text that is not a number, or a weight of 0, counts as a missing value.
		try {
			p = Float.parseFloat(val);
			ins_cho = Float.parseFloat(valCho);
		} catch (NumberFormatException e) {
			p = 0;
			ins_cho = 0;
		}
		// Rejects both a weight of 0 and the value 0 set by the catch above.
		if (p <= 0.0f) {
			Toast.makeText(getActivity(), getText(R.string.no_weight_ins), Toast.LENGTH_SHORT).show();
			return;
		}
		val = mInsLipAlimento.getText().toString().trim();
		// insulina lip può anche mancare
		ins_lip = -1;
		try {
			ins_lip = Float.parseFloat(val);
		} catch (NumberFormatException e) {}

		// Insulin per portion must lie in the range 0 inclusive to 80 exclusive.
		if (ins_cho < 0.0f || ins_cho >= 80.0f) {
			Toast.makeText(getActivity(), getText(R.string.invalid_ins), Toast.LENGTH_SHORT).show();
			return;
		}

		al = new Alimento();
		// nome is not empty at this point, so substring(0, 1) is safe; "pasta" becomes "Pasta".
		cap = nome.substring(0, 1).toUpperCase();
		if (nome.length() == 1)
			nome = cap;
		else
			nome = cap + nome.substring(1);
		al.setDescrizione(nome);
		
		// Only the first portion slot gets the weight; the other two are -1.
		float[] qtValues={p,-1,-1};
		al.setQTValues(qtValues);
		// Converts insulin per portion into insulin per 100 g. For example 3 units over 150 g
		// gives 2.0.
		al.setInsCHO(MathLib.roundFloat(ins_cho / p * 100.0f,2));
		al.setInsLip(MathLib.roundFloat(ins_lip / p * 100.0f,2));
		if (mHasImage)
			al.setPresenzaFoto(1);

		// insert nel db
		id = IFDBHelper.insertAlimento(getActivity().getApplicationContext(), al);
		if (mHasImage) {
			// crea il preview associato
			IFBitmapsHelper.createPreviewFile(id, IFBitmapsHelper.loadTempBitmap(0));
			// sposta l'immagine temporanea sull'alimento
			IFBitmapsHelper.moveFromTemp(id, Math.round(al.getQTValues()[0]));
			IFBitmapsHelper.deleteTemp();
		}
		// The event's value is the portion weight rounded to whole grams.
		EasyTracker.getInstance(getApplicationContext()).send(MapBuilder.createEvent("Alimenti_Utente", "Aggiungi_Alimento", al.getDescrizione(), (long) Math.round(p)).build());
		// The host is notified only after the record, the photo files and the analytics event are
		// all done.
		mListener.onSavedFood();
	}
}
