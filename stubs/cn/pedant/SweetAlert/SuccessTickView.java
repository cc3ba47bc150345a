/*
 * Stand-in for the tick view of the SweetAlert dialog library, which no registry here serves: a
 * green tick, drawn once startTickAnim has been called.
 */
package cn.pedant.SweetAlert;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SuccessTickView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean ticked;

	public SuccessTickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF4CAF50);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * Draws the whole tick at once; the library animates it.
	 */
	public void startTickAnim() {
		ticked = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (ticked) {
			float w = getWidth();
			float h = getHeight();
			paint.setStrokeWidth(w / 10f);
			canvas.drawLine(w * 0.2f, h * 0.5f, w * 0.42f, h * 0.72f, paint);
			canvas.drawLine(w * 0.42f, h * 0.72f, w * 0.8f, h * 0.3f, paint);
		}
	}
}
