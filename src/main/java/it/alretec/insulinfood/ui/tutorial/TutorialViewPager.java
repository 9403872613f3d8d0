/*
 * Plain ViewPager subclass with the code and layout-inflation constructors; it adds no behaviour
 * of its own.
 */
package it.alretec.insulinfood.ui.tutorial;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tutorial's pager, declared in its layout.
 */
public class TutorialViewPager extends ViewPager {

	public TutorialViewPager(Context context) {
		super(context);
	}

	public TutorialViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
