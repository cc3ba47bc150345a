/*
 * Stand-in for the donut progress view of the circleprogress library, which no registry here
 * serves: a grey ring whose share set by setProgress (0 to 100) is drawn in blue.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();
	private int progress;

	public DonutProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	/**
	 * Draws no percentage text, which the library's view shows.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = getWidth() / 8f;
		paint.setStrokeWidth(stroke);
		ring.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		paint.setColor(0xFFE0E0E0);
		canvas.drawArc(ring, 0, 360, false, paint);
		paint.setColor(0xFF2196F3);
		canvas.drawArc(ring, -90, 360 * progress / 100f, false, paint);
	}
}
