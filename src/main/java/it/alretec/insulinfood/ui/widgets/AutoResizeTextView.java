/*
 * After each layout, the text is measured at its original size, and the size is cut one pixel at a
 * time while it overflows the content width. The floor is 8 sp. A text change requests a new
 * layout, which repeats the fit.
 */
package it.alretec.insulinfood.ui.widgets;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line TextView that shrinks its text size, down to a floor, until the text fits its width.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 8;
	/**
	 * The size from the XML or the theme, read once at construction, and the starting point of
	 * every fit, so text can grow back.
	 */
	private float mMaxTextSize;

	public AutoResizeTextView(Context context) {
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaxTextSize = getTextSize();
		setSingleLine(true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The width excludes compound padding, such as drawables and padding, on both sides.
		resizeText(right - left - getCompoundPaddingLeft() - getCompoundPaddingRight());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		requestLayout();
	}

	private void resizeText(int width) {
		CharSequence text = getText();
		if (width <= 0 || text == null) {
			return;
		}
		// At xhdpi, 8 sp is 16 px, so a 48 px text stops shrinking at 16 px even if it still
		// overflows.
		float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		paint.setTextSize(size);
		while (size > min && paint.measureText(text, 0, text.length()) > width) {
			size -= 1;
			paint.setTextSize(size);
		}
		// setTextSize triggers another layout; this check ends the cycle, because the second pass
		// computes the same size.
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
