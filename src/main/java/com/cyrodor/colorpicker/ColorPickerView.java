/*
 * Shows an opaque colour picker and keeps the chosen colour as an HSV triple, which drawing reads
 * and touches change one part at a time. setColor turns a colour int into that triple, and touches
 * write hue, saturation or brightness straight into it. Both paths end in show, which stores the
 * int, redraws and, if asked, calls the listener. The square and the bar both take their sizes
 * from the view's height: the bar is height/6 wide at the right edge, and a gap of height/12 lies
 * before it.
 */
package com.cyrodor.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks an opaque colour: saturation runs left to right and brightness top to bottom in the
 * square on the left, hue runs top to bottom in the bar on the right. A touch in either part sets
 * the colour and reports it to the listener.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * The hue gradient from top to bottom; red is at both ends because hue 0 and hue 360 are the
	 * same colour.
	 */
	private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
			Color.MAGENTA, Color.RED};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The source for every drawn marker, as {hue in degrees, saturation 0..1, brightness 0..1}; it
	 * starts as red to match the field below.
	 */
	private final float[] hsv = {0f, 1f, 1f};
	private int color = Color.RED;
	/**
	 * This is set only on ACTION_DOWN, so a drag that starts in the bar keeps changing hue even
	 * after it moves over the square.
	 */
	private boolean touchingHueBar;
	private OnColorChangedListener listener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		markerPaint.setStyle(Paint.Style.STROKE);
		markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		setColor(color, false);
	}

	/**
	 * getColor later gives back this int exactly as passed, while drawing uses only the HSV form
	 * taken from it.
	 */
	public void setColor(int color, boolean callback) {
		Color.colorToHSV(color, hsv);
		show(color, callback);
	}

	private void show(int color, boolean callback) {
		this.color = color;
		invalidate();
		if (callback && listener != null) {
			listener.onColorChanged(color);
		}
	}

	private float hueBarLeft() {
		// For example, a 600 by 300 view puts the bar's left edge at 600 - 50 = 550.
		return getWidth() - getHeight() / 6f;
	}

	/** The square ends a gap before the hue bar. */
	private float squareWidth() {
		// With that 600 by 300 view the square is 550 - 25 = 525 wide.
		return hueBarLeft() - getHeight() / 12f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float square = squareWidth();
		float height = getHeight();
		// White on the left fades to the current hue at full saturation and brightness on the
		// right; the next gradient darkens this towards black further down.
		paint.setShader(new LinearGradient(0, 0, square, 0, Color.WHITE, Color.HSVToColor(new float[] {hsv[0], 1f, 1f}), Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, square, height, paint);
		paint.setShader(new LinearGradient(0, 0, 0, height, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, square, height, paint);
		paint.setShader(new LinearGradient(0, 0, 0, height, HUES, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueBarLeft(), 0, getWidth(), height, paint);
		paint.setShader(null);
		// The marker is drawn black on the brighter upper half and white lower down, so it stays
		// visible against the square.
		markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
		canvas.drawCircle(hsv[1] * square, (1f - hsv[2]) * height, height / 24f, markerPaint);
		markerPaint.setColor(Color.BLACK);
		float hueY = hsv[0] / 360f * height;
		canvas.drawLine(hueBarLeft(), hueY, getWidth(), hueY, markerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		// Clamping y keeps brightness in 0..1 and hue at 0 or more when a drag leaves the view.
		float y = Math.max(0f, Math.min(event.getY(), getHeight()));
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchingHueBar = x >= hueBarLeft();
		}
		if (touchingHueBar) {
			// y equal to the height would give 360; the cap holds the hue just below that.
			hsv[0] = Math.min(y / getHeight() * 360f, 359.9f);
		} else {
			// Only x needs clamping here, because y was already clamped above.
			hsv[1] = Math.max(0f, Math.min(x / squareWidth(), 1f));
			hsv[2] = 1f - y / getHeight();
		}
		show(Color.HSVToColor(hsv), true);
		return true;
	}
}
