/*
 * Reuses the food list behaviour unchanged; after the base start begins loading, it stores the
 * app's analytics tracker in mTracker and calls syncToAnalytics.
 */
package it.alretec.insulinfood.ui.foodList;

import com.google.analytics.tracking.android.GoogleAnalytics;

import it.alretec.insulinfood.helpers.IFHelper;

public class FavouritesFragment extends FoodListFragment {
	
    @Override
    public void onStart(){
        super.onStart();
        mTracker = GoogleAnalytics.getInstance(getApplicationContext()).getTracker(IFHelper.ANALYTICS_TRACKER_ID);
        syncToAnalytics();
    }
	
}
