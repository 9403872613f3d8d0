/*
 * Forwards every scroll-position change to one optional listener, passing itself and the new and
 * old offsets.
 */
package it.alretec.insulinfood.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener each scroll change.
 */
public class MyScrollView extends ScrollView {

	private MyScrollViewListener mListener;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(MyScrollViewListener listener) {
		mListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener set, scrolling behaves like a plain ScrollView.
		if (mListener != null) {
			mListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
