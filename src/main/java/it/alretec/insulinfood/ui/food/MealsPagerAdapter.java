/*
 * Shows one food's three portions as pager pages. Each page shows either the portion's photo, a
 * download button when the food has photos but this one is not loaded, or a portion label when the
 * food has no photos. Views and bitmaps are kept by position in mViews and mImages, so
 * getImageView and invalidateView need the page to be instantiated. destroyItem drops the view and
 * recycles its bitmap. One page can be dimmed with setTransparent, and clearTransparency restores
 * it and redraws it.
 */
package it.alretec.insulinfood.ui.food;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFBitmapsHelper;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.Alimento;

public class MealsPagerAdapter extends PagerAdapter {
private Alimento mFood;
private OnMealsPagerAdapterListener mListener;
private SparseArray<View> mViews = new SparseArray<View>();
/**
 * One slot per page; a slot holds null when the image could not be loaded.
 */
private Bitmap[] mImages = new Bitmap[3];
/**
 * -1 means no page is dimmed.
 */
private int mTransparentItem = -1;

private View.OnClickListener mOnUpdateBtn = new View.OnClickListener() {
	@Override
	public void onClick(View v) {
		if (mListener != null)
			mListener.onUpdateClick();
	}
};

public MealsPagerAdapter(Alimento food)
{
	mFood = food;
}

@Override
public int getCount() {
	return 3;
}

@Override
public boolean isViewFromObject(View view, Object object) {
	return view == object;
}

@Override
public Object instantiateItem(View container, int pos) {
	ViewGroup view;
	Context ctx;

	ctx = container.getContext();
	// Inflated with no parent and then added to the pager by hand.
	view = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.view_meal, null);
	mViews.put(pos, view);
	((ViewPager) container).addView(view);
	updateView(ctx, pos, view);

	return view;
}

public Bitmap getBitmap(int pos)
{
	return mImages[pos];
}

public ImageView getImageView(int pos)
{
	// Valid only for instantiated positions, since mViews has no entry for the others.
	return (ImageView) mViews.get(pos).findViewById(R.id.image_iv);
}

private void updateView(Context ctx, int pos, View view) {
	float imageWidth, imageHeight;
	ImageView image_iv;

    imageWidth = IFHelper.widthPixels - ctx.getResources().getDimension(R.dimen.view_pager_margin)*2.0f;
    // The same 11:9 ratio as the add-food photo: 1100 px wide gives 900 px high.
    imageHeight = imageWidth/11f*9f;
    image_iv = (ImageView) view.findViewById(R.id.image_iv);
	
	// An alpha of 90 dims the page; 255 is fully opaque.
	if (mTransparentItem==pos)
		IFBitmapsHelper.setAlphaForView(image_iv, 90f);
	else
		IFBitmapsHelper.setAlphaForView(image_iv, 255f);
	
	// leggi l'immagine del pager
	if (mFood.isUtente())
		mImages[pos] = mFood.getImage(ctx, pos, Math.round(imageWidth), Math.round(imageHeight), false);
	else
		mImages[pos] = mFood.getImage(ctx,pos,Math.round(imageWidth), Math.round(imageHeight));

	// presenza foto?
	if (mFood.getPresenzaFoto() == 0) {
		// no => mostra il campo descrizione e nascondi image_iv
		image_iv.setVisibility(View.GONE);
		// popola il portion_tv
		TextView portion_tv = (TextView) view.findViewById(R.id.portion_tv);
		// Built-in foods label each page from portions_array by position; user foods show a
		// single-portion label.
		if (!mFood.isUtente())
			portion_tv.setText(ctx.getResources().getStringArray(R.array.portions_array)[pos]);
		else
			portion_tv.setText(ctx.getString(R.string.unique_portion));
		// mostra
		portion_tv.setVisibility(View.VISIBLE);
	}
	else {
		// sì => NON è presente in locale?
		if (mImages[pos]==null) {
			// nascondi l'image view
			image_iv.setVisibility(View.GONE);
			ImageButton image_btn = (ImageButton) view.findViewById(R.id.image_btn);
			// popola l'image_btn e mostra
			image_btn.setImageResource(R.drawable.download_button_selector);
			// Tapping the button forwards to the listener's onUpdateClick.
			image_btn.setOnClickListener(mOnUpdateBtn);
			image_btn.setVisibility(View.VISIBLE);
		}
		else {
			// altrimenti imposta il bitmap per l'image view e mostra
			image_iv.setImageBitmap(mImages[pos]);
			image_iv.setVisibility(View.VISIBLE);
			view.findViewById(R.id.image_btn).setVisibility(View.GONE);
		}
	}
}

@Override
public void destroyItem(View container, int pos, Object object) {
	mViews.remove(pos);
	((ViewPager) container).removeView((View) object);
	// The page's bitmap is recycled when the pager drops the page.
	if (mImages[pos] != null)
		mImages[pos].recycle();
}

public void setListener(OnMealsPagerAdapterListener listener)
{
	mListener = listener;
}

public void setTransparent(int pos)
{
	// Takes no effect until that page is next drawn by instantiateItem or invalidateView.
	mTransparentItem = pos;
}

public void clearTransparency()
{
	int old_item;
	
	if (mTransparentItem>=0) {
		old_item = mTransparentItem;
		// Reset before redrawing so updateView draws the old page fully opaque.
		mTransparentItem = -1;
		invalidateView(old_item);
	}
}

public void invalidateView(int pos)
{
	View view;
	
	view = mViews.get(pos);
	// Reloads the page's image through getImage as well as resetting its visibility and alpha.
	updateView(view.getContext(), pos, view);
}
}
