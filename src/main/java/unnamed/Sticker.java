package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

import java.util.ArrayList;

/**
 * Something a StickerView shows: shapes drawn one over the other from the sticker's top-left
 * corner, with the sticker's stroke width and style. It is as wide and high as its largest shape.
 */
public class Sticker {

	/**
	 * List order is drawing order; later shapes cover earlier ones.
	 */
	protected final ArrayList<Shape> shapes = new ArrayList<Shape>();
	/**
	 * A width of 0 draws a one-pixel hairline in stroke style.
	 */
	private float strokeWidth;
	private Paint.Style style = Paint.Style.FILL;

	public Shape getShape(int index) {
		return shapes.get(index);
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setStyle(Paint.Style style) {
		this.style = style;
	}

	public float getWidth() {
		// A sticker without shapes is 0 wide and 0 high.
		float width = 0;
		for (Shape shape : shapes) {
			width = Math.max(width, shape.getWidth());
		}
		return width;
	}

	public float getHeight() {
		float height = 0;
		for (Shape shape : shapes) {
			height = Math.max(height, shape.getHeight());
		}
		return height;
	}

	public void draw(Canvas canvas, Paint paint) {
		// Sets stroke width and style on the caller's paint before every shape; shapes may still
		// set their own colour, as TextShape does.
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		for (Shape shape : shapes) {
			shape.draw(canvas, paint);
		}
	}
}
