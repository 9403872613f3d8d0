/*
 * Supplies the eight pages of a tutorial ViewPager. Each page is inflated from one layout and
 * filled with a drawable chosen by its position, plus a title and a text taken from two string
 * arrays at the same index. Pages the pager currently holds are tracked by position so that
 * invalidateView can refill one in place.
 */
package it.alretec.insulinfood.ui.tutorial;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.alretec.insulinfood.R;

public class TutorialPagerAdapter extends PagerAdapter {

    /**
     * Holds the pages currently attached to the pager, keyed by position: instantiateItem adds
     * them and destroyItem removes them.
     */
    private SparseArray<View> mViews = new SparseArray<>();

    @Override
    public int getCount() {
        // Both string arrays need at least this many entries, since updateView indexes them by
        // position.
        return 8;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(View container, int pos) {
        Context ctx = container.getContext();
        ViewGroup v = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.view_tutorial, null);

        mViews.put(pos, v);

        ((ViewPager) container).addView(v);
        updateView(ctx, pos, v);

        return v;
    }

    private void updateView(Context ctx, int pos, View v) {
        // Position 0 looks up a drawable named scr1 and position 7 looks up scr8; getIdentifier
        // returns 0 when no drawable has that name.
        int imageId = ctx.getResources().getIdentifier("scr" + (pos + 1), "drawable", ctx.getPackageName());
        ((ImageView) v.findViewById(R.id.image_iv)).setImageResource(imageId);
        ((TextView) v.findViewById(R.id.title_tv)).setText(ctx.getResources().getStringArray(R.array.tutorial_tiles_array)[pos]);
        ((TextView) v.findViewById(R.id.text_tv)).setText(ctx.getResources().getStringArray(R.array.tutorial_array)[pos]);
    }

    @Override
    public void destroyItem(View container, int pos, Object object) {
        mViews.remove(pos);
        ((ViewPager) container).removeView((View) object);
    }

    public void invalidateView(int pos) {
        // Only positions the pager still holds are in mViews; for any other position get returns
        // null.
        View v = mViews.get(pos);
        updateView(v.getContext(), pos, v);
    }
}
