/*
 * Shows the tutorial pages in a pager with eight page indicators, and marks the tutorial as seen
 * in the default preferences as soon as it opens. The close_mode extra decides whether closing
 * goes back to the caller or moves on to the main or authentication screen.
 */
package it.alretec.insulinfood.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import it.alretec.insulinfood.R;
import it.alretec.insulinfood.helpers.IFHelper;
import it.alretec.insulinfood.hyperhuranium.Login;
import it.alretec.insulinfood.ui.tutorial.TutorialPagerAdapter;
import it.alretec.insulinfood.ui.tutorial.TutorialViewPager;

public class TutorialActivity extends InsFoodActivity
{
	/**
	 * Values for the close_mode extra: CLOSE_BACK finishes back to the caller, and CLOSE_FORWARD
	 * opens the next screen instead.
	 */
	public static final int CLOSE_BACK = 0;
	public static final int CLOSE_FORWARD = 1;

	/**
	 * Holds one indicator per tutorial page; the loops bounded by 8 depend on this length.
	 */
	private ImageView[] mIndicators = new ImageView[8];
	private int mCloseMode = CLOSE_BACK;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // scrivo nelle preferenze che il tutorial è stato visualizzato
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Written on creation rather than on close, so leaving the tutorial by any route still
        // counts as viewed, and SplashActivityNew will not send the user here again.
        editor.putBoolean("key_tutorial_viewed", true);
        editor.commit();

        Bundle bundle = getIntent().getExtras();
        // getInt returns 0 when the key is absent, which is CLOSE_BACK, so a caller that passes no
        // mode gets a plain close.
        mCloseMode = bundle.getInt("close_mode");
        
		setContentView(R.layout.activity_tutorial);
		setBarTitle(getString(R.string.tutorial));

		TutorialViewPager tvp = (TutorialViewPager)findViewById(R.id.viewpager);
		tvp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				// Fills only the indicator at the selected position; for example, pos 2 fills the
				// third indicator and empties the other seven.
				for (int i = 0; i < 8; i++) {
					if(pos==i){
						mIndicators[i].setImageResource(R.drawable.indicator_full);
					}else{
						mIndicators[i].setImageResource(R.drawable.indicator);
					}
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			
			@Override
			public void onPageScrollStateChanged(int arg0) { }
		});
		tvp.setAdapter(new TutorialPagerAdapter());
		
		for (int i = 0; i < 8; i++) {
			// Looks up each id by its resource name, from "indicator1_iv" for i = 0 to
			// "indicator8_iv", so the layout must define all eight.
			int imageId = getResources().getIdentifier("indicator" + (i + 1) + "_iv", "id", getPackageName());
			mIndicators[i] = (ImageView)findViewById(imageId);
		}
		
		Button closeButton = (Button)findViewById(R.id.close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int clearHistoryFlags = IFHelper.getClearHistoryFlags();
				
				if(mCloseMode == CLOSE_BACK)
				{
					finish();
				}else
				{
					// controllo se l'utente ha validato il prodotto
					Login login = Login.getInstance(getApplicationContext());
					Intent intent;
					// A forward close sends an activated product to the main screen and any other
					// to authentication, clearing history in both cases.
					if(login.isProductActivated()) {
						intent = new Intent(TutorialActivity.this, MainActivity.class);
					}else
					{
						intent = new Intent(TutorialActivity.this, AuthenticationActivity.class);
					}
					intent.setFlags(clearHistoryFlags);
					startActivity(intent);
				}
			}
		});
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
       
    }
}
