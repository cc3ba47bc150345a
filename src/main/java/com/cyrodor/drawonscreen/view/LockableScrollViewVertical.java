package com.cyrodor.drawonscreen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroller that holds the toolbar's buttons while the toolbar stands at the left or
 * right edge.
 */
public class LockableScrollViewVertical extends ScrollView {

	/**
	 * Takes layout attributes so it can be inflated from XML; it adds nothing to ScrollView.
	 */
	public LockableScrollViewVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
