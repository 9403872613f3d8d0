/*
 * Uses the food list unchanged; on each start, after the base load begins, it sets mTracker to the
 * app's analytics tracker and calls syncToAnalytics.
 */
package it.alretec.insulinfood.ui.foodList;

import com.google.analytics.tracking.android.GoogleAnalytics;

import it.alretec.insulinfood.helpers.IFHelper;

public class SearchFragment extends FoodListFragment {
	
    @Override
    public void onStart(){
        super.onStart();
        mTracker = GoogleAnalytics.getInstance(getApplicationContext()).getTracker(IFHelper.ANALYTICS_TRACKER_ID);
        syncToAnalytics();
    }
	
}
