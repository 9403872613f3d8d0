/*
 * A ViewPager whose swiping can be turned off, and which exposes the current page's bitmap and
 * image view from its adapter.
 */
package it.alretec.insulinfood.ui.food;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MealsViewPager extends ViewPager
{
private boolean mIsTouchEnabled;

public MealsViewPager(Context context) {
	super(context);
	mIsTouchEnabled = true;
}

public MealsViewPager(Context context, AttributeSet attrs) {
	super(context, attrs);
	mIsTouchEnabled = true;
}

public Bitmap getCurrentBitmap()
{
	MealsPagerAdapter adapter;
	int pos;

	// The adapter must be a MealsPagerAdapter, or the cast fails.
	adapter = (MealsPagerAdapter) getAdapter();
	pos = getCurrentItem();
	return adapter.getBitmap(pos);
}

public ImageView getCurrentImageView()
{
	MealsPagerAdapter adapter;
	int pos;

	adapter = (MealsPagerAdapter) getAdapter();
	pos = getCurrentItem();
	return adapter.getImageView(pos);
}

public void setTouchEnabled(boolean isEnabled)
{
	mIsTouchEnabled = isEnabled;
}

@Override
public boolean onTouchEvent(MotionEvent ev) {
    if (mIsTouchEnabled)
        return super.onTouchEvent(ev);
    
    // When touch is disabled, events are consumed but ignored, so the pager cannot be swiped.
    return true;
}
}
