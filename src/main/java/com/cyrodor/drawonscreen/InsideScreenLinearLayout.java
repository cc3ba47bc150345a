/*
 * A LinearLayout that can cap how large it measures. onMeasure replaces the parent's width or
 * height spec with AT_MOST at the cap, but only when the parent gives no limit or more room than
 * the cap. A cap of zero means no limit.
 */
package com.cyrodor.drawonscreen;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import unnamed.R;

public class InsideScreenLinearLayout extends LinearLayout {

	/**
	 * Caps in pixels; 0 disables each one.
	 */
	private float maxHeight = 0;
	private float maxWidth = 0;
	
	public InsideScreenLinearLayout(Context context) {
		super(context);
	}

	public InsideScreenLinearLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		applyAttributes(attributeSet);
	}

	public InsideScreenLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		applyAttributes(attributeSet);
	}

	public InsideScreenLinearLayout(Context context, AttributeSet attributeSet, int defStyle, int defStyleResource) {
		super(context, attributeSet, defStyle, defStyleResource);
		applyAttributes(attributeSet);
	}

	/**
	 * Takes effect at the next measure pass.
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}
	
	/**
	 * With a cap of 400, a parent spec of EXACTLY 600 becomes AT_MOST 400, while AT_MOST 300 is
	 * passed through unchanged.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST lets the children be smaller than the cap, but never larger. Where the parent
		// gives less room than the cap, its own limit stays.
		super.onMeasure(maxWidth != 0 && (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(widthMeasureSpec) > maxWidth) ?
				MeasureSpec.makeMeasureSpec((int) maxWidth, MeasureSpec.AT_MOST) : widthMeasureSpec, 
				maxHeight != 0 && (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(heightMeasureSpec) > maxHeight) ?
				MeasureSpec.makeMeasureSpec((int) maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec);
	}
	
	/**
	 * Only the height cap comes from XML, in pixels; the width cap is only set through
	 * setMaxWidth.
	 */
	private void applyAttributes(AttributeSet attributeSet) {
		if (attributeSet != null) {
			TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.InsideScreenLinearLayout);
			maxHeight = typedArray.getDimension(R.styleable.InsideScreenLinearLayout_maxDialogHeight, 0);
			typedArray.recycle();
		}
	}

}
