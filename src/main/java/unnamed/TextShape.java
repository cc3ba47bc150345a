/*
 * Draws multi-line text as a drawable Shape. Each change of text or size measures it again and
 * passes the widest line and the total line height to resize. Colour is applied only when drawing,
 * because it does not change the size.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

/**
 * A shape that draws text, one line per line break, in its own colour and size. Its width and
 * height are those of the measured text.
 */
public class TextShape extends Shape {

	private final Paint measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text;
	private float textSize;
	private int color;

	public TextShape(String text) {
		this.text = text;
		measure();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		measure();
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		measure();
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	private void measure() {
		measurePaint.setTextSize(textSize);
		float width = 0;
		// The limit of -1 keeps trailing empty lines, so "a\n" counts as two lines and is two font
		// spacings high.
		String[] lines = text.split("\n", -1);
		for (String line : lines) {
			width = Math.max(width, measurePaint.measureText(line));
		}
		resize(width, lines.length * measurePaint.getFontSpacing());
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		paint.setTextSize(textSize);
		paint.setColor(color);
		// The first baseline sits at minus the ascent, so the top of the text lands on y 0 of the
		// shape.
		float y = -paint.getFontMetrics().ascent;
		for (String line : text.split("\n", -1)) {
			canvas.drawText(line, 0, y, paint);
			y += paint.getFontSpacing();
		}
	}
}
