/*
 * A GestureDetector inspects each touch passed to onTouch, and turns a mostly horizontal, long and
 * fast enough fling into a call to onSwipeRight or onSwipeLeft. Subclasses override those two
 * empty methods.
 */
package it.alretec.insulinfood.ui.food;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports horizontal flings as swipes; the touched view still gets every event, so a scroll view
 * keeps scrolling.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	/**
	 * Both thresholds are raw pixels and pixels per second, not dp, so the needed distance varies
	 * with screen density.
	 */
	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector mGestureDetector;

	public OnSwipeTouchListener(Context ctx) {
		mGestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down makes the detector follow the gesture, so onFling can
				// fire.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float diffX = e2.getX() - e1.getX();
				float diffY = e2.getY() - e1.getY();
				// E.g. dx = -150, dy = 40 and vx = 300 pass all three tests, giving a left swipe;
				// dx = 80 is too short.
				if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
						&& Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffX > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// Returning false leaves the event to the view's own handling.
		return false;
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}
}
