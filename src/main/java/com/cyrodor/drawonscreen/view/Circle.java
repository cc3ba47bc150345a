package com.cyrodor.drawonscreen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import unnamed.DimenUtils;

/**
 * Preview of the pen: a filled circle in the pen colour whose diameter is the pen width in dp.
 */
public class Circle extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int size;

	public Circle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	public void setSize(int size) {
		// The size is in dp; the view does not redraw until it is invalidated.
		this.size = size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The pen width is capped by the smaller side so the circle fits: 40 dp at density 2 is 80
		// px, so a 60×100 view gets radius 30.
		float radius = Math.min(DimenUtils.dpToPixelsInt(getContext(), size), Math.min(getWidth(), getHeight())) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
	}
}
