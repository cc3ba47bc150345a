package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;

/**
 * View that draws one sticker through a single Matrix and lets the user move, rotate, scale and
 * delete it. The unmapped corners and center live in stickerPoints, and their current screen
 * positions live in screenPoints. Both arrays are laid out as x0,y0 top-left, x1,y1 top-right,
 * x2,y2 bottom-right, x3,y3 bottom-left, then x4,y4 center.
 */
public class StickerView extends View {

	/**
	 * Shared by every instance and reset before each use, so it is only valid while the UI thread
	 * is running isPointInSticker.
	 */
	private static final Matrix TEMP_MATRIX = new Matrix();

	private float[] matrixValues = new float[9];

	private float translateX = 0;
	private float translateY = 0;
	private float mScaleValue = 1;

	private PointF center = new PointF();
	private PointF lastCenter = new PointF();
	private PointF mappedCenter = new PointF();

	public int touchMode = 3;

	private boolean selected;
	private boolean active = true;
	private boolean flipped = false;

	float stickerScale = 1;

	private Rect bounds = new Rect();
	private Matrix matrix;
	private float positionX;
	private float positionY;

	private long downTime;
	private long upTime;
	private boolean doubleTapPending;

	public interface Listener {
		public void onSelectionChanged(StickerView stickerView, boolean selected);

		public void onStickerDeleted(StickerView stickerView);

		public void onDoubleTap(StickerView stickerView);

		public void onMatrixChanged(StickerView stickerView);
	}

	private boolean deletePressed = false;
	private boolean scalingOrRotating = false;
	private boolean draggingSticker = false;
	private float stickerWidth;
	private float stickerHeight;

	public void setSticker(Sticker sticker) {
		float oldStickerWidth = stickerWidth;
		float oldStickerHeight = stickerHeight;
		this.sticker = sticker;
		stickerWidth = sticker.getWidth();
		stickerHeight = sticker.getHeight();

		// Keeps the old top-left corner in place when the sticker size changes. For example,
		// center 100 with old width 40 and new width 60 gives 100 - 20 + 30 = 110.
		setCenter((int) (center.x - oldStickerWidth / 2 + stickerWidth / 2), (int) (center.y - oldStickerHeight / 2 + stickerHeight / 2));
		initBounds();
	}

	public void setCenter(float x, float y) {
		this.center.x = x;
		this.center.y = y;
		lastCenter.set(center.x, center.y);
		mappedCenter.set(center.x, center.y);
	}

	private float[] stickerPoints;
	private float[] screenPoints;
	private float minScale;

	private Point origin;
	private Sticker sticker;
	private Bitmap deleteBitmap;
	private Bitmap rotateBitmap;

	private int deleteButtonWidth;
	private int deleteButtonHeight;
	private int rotateButtonWidth;
	private int rotateButtonHeight;

	private Paint bitmapPaint;
	private Paint borderPaint;
	private Paint backgroundPaint;

	private LinkedList<Listener> listeners = new LinkedList<>();

	/**
	 * 缩放或者旋转的时候都会触发setMatrix()方法
	 */
	private void setMatrix(int what) {
		// Mode 0 translates, 1 scales and 2 rotates, each pivoting on the current mapped center.
		// Any other value only re-maps the points, so -1 applies the matrix as it stands.
		if (what == 0) {
			matrix.postTranslate(translateX, translateY);
		} else if (what == 1) {
			matrix.postScale(mScaleValue, mScaleValue, screenPoints[8], screenPoints[9]);
		} else if (what == 2) {
			matrix.postRotate(currentDegree - lastDegree, screenPoints[8], screenPoints[9]);

		}
		// Re-derives every screen point from the untouched reference points, so errors do not pile
		// up across many moves.
		matrix.mapPoints(screenPoints, stickerPoints);
		notifyListenersMatrixChanged();
	}

	/**
	 * Rotates the matrix by the given degrees, and the points with it.
	 * @param rotate 角度
     */
	@Override
	public void setRotation(float rotate) {
		matrix.postRotate(rotate);
		setMatrix(-1);
	}

	public void setMatrix(Matrix matrix) {
		this.matrix = matrix;
	}

	@Override
	public Matrix getMatrix() {
		return matrix;
	}

	public void setScaleValue(float scaleValue) {
		this.mScaleValue = scaleValue;
	}

	public StickerView(Context context, Sticker sticker, Bitmap deleteBitmap, Bitmap rotateBitmap) {
		super(context);
		this.deleteBitmap = deleteBitmap;
		this.rotateBitmap = rotateBitmap;

		matrix = new Matrix();
		stickerPoints = new float[10];
		screenPoints = new float[10];
		origin = new Point(0, 0);

		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		borderPaint = new Paint();
		borderPaint.setColor(Color.WHITE);
		borderPaint.setAntiAlias(true);

		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.FILL);

		this.setSticker(sticker);
		setStickerSelected(true);

	}

	/*
	 * Measures the button bitmaps and sets up the sticker's corner and center points.
	 */
	private void initBounds() {
		deleteButtonWidth = deleteBitmap.getWidth();
		deleteButtonHeight = deleteBitmap.getHeight();
		rotateButtonWidth = rotateBitmap.getWidth();
		rotateButtonHeight = rotateBitmap.getHeight();

		// initializing smallest scale per current orientation
		minScale = stickerWidth > stickerHeight ? rotateButtonWidth / stickerWidth : rotateButtonHeight / stickerHeight;

		stickerPoints[2] = stickerWidth; // x1

		stickerPoints[4] = stickerWidth; // x2
		stickerPoints[5] = stickerHeight; // y2

		stickerPoints[7] = stickerHeight; // y3

		stickerPoints[8] = stickerWidth / 2f; // x4 (center of bitmap)
		stickerPoints[9] = stickerHeight / 2f; // y4 (center of bitmap)

		// Make a copy of data in screenPoints
		System.arraycopy(stickerPoints, 0, screenPoints, 0, stickerPoints.length);

		// initial matrices
		setMatrix(-1);

		// initialize degree used to correct rotation of first view new
		if (initialDegree == 0) {
			float ang = angleBetween(stickerWidth, stickerHeight, stickerWidth / 2f, stickerHeight / 2f);
			currentDegree = ang;
			lastDegree = ang;
			initialDegree = ang;
		} else {
			currentDegree = lastDegree = angleBetween(screenPoints[4], screenPoints[5], screenPoints[8], screenPoints[9]);
		}
	}

	private boolean isPointInSticker(int x, int y) {
		TEMP_MATRIX.reset();

		// Maps the touch back into unrotated, unscaled sticker space so the hit test is a plain
		// rectangle check. The edges themselves count as outside.
		matrix.invert(TEMP_MATRIX);
		float[] point = new float[2];
		TEMP_MATRIX.mapPoints(point, new float[] {x, y});
		return point[0] > 0 && point[0] < stickerWidth && point[1] > 0 && point[1] < stickerHeight;
	}

	private boolean isPointInLeftButton(int x, int y) {
		// Hit test for the top-left button. It uses deleteBitmap's size as the box centred on the
		// touch, then checks whether the top-left corner falls inside that box.
		bounds.set(x - deleteButtonWidth / 2, y - deleteButtonHeight / 2, deleteButtonWidth / 2 + x, deleteButtonHeight / 2 + y);
		return bounds.contains((int) screenPoints[0], (int) screenPoints[1]);
	}

	private boolean isPointInRightButton(int x, int y) {
		// Hit test for the bottom-right corner's button, which drives both rotation and scaling.
		bounds.set(x - rotateButtonWidth / 2, y - rotateButtonHeight / 2, rotateButtonWidth / 2 + x, rotateButtonHeight / 2 + y);
		return bounds.contains((int) screenPoints[4], (int) screenPoints[5]);
	}

	private float prevX, prevY;
	private float currentDegree, lastDegree, initialDegree;
	private float mx, my; // last touch position, used to compute the scale factor

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mx = event.getX();
				my = event.getY();
				downTime = System.currentTimeMillis();
				// A second tap only counts if it lands within 500 ms of the previous release.
				if (doubleTapPending) {
					long dt = downTime - upTime;
					if (dt > 500) {
						doubleTapPending = false;
					}
				}

				if (isPointInRightButton(x, y)) {
					deletePressed = false;
					scalingOrRotating = true;
					draggingSticker = false;
					doubleTapPending = false;
					setStickerSelected(true);
				} else if (isPointInLeftButton(x, y)) {
					deletePressed = true;
					scalingOrRotating = false;
					draggingSticker = false;
					doubleTapPending = false;
					setStickerSelected(true);
				} else if (isPointInSticker(x, y)) {
					draggingSticker = true;
					deletePressed = false;
					scalingOrRotating = false;
					setStickerSelected(true);
				} else {
					setStickerSelected(false);
					deletePressed = false;
					scalingOrRotating = false;
					draggingSticker = false;
					doubleTapPending = false;
				}

				break;
			case MotionEvent.ACTION_MOVE:
				if (deletePressed) {
				} else if (scalingOrRotating) {
					handleRotate(event);
					handleScale(event);
				} else if (draggingSticker) {
					// The sticker is dragged only while the finger stays over it, so a fast swipe
					// that leaves the shape stops the move.
					if (isPointInSticker(x, y)) {
						translate(x, y);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (draggingSticker) {
					upTime = System.currentTimeMillis();
					long dt = upTime - downTime;
					if (dt <= 500) {
						if (doubleTapPending) {
							for (int i = 0; i < listeners.size(); i++) {
								listeners.get(i).onDoubleTap(this);
							}
							doubleTapPending = false;
						} else {
							doubleTapPending = true;
						}
					}
				}

				// Releasing on the top-left button after pressing it there hides the view and
				// deletes the sticker.
				if (deletePressed && isPointInLeftButton(x, y)) {
					active = false;
					invalidate();
					release();
				} else if (isPointInLeftButton(x, y) || isPointInRightButton(x, y) || isPointInSticker(x, y)) {
					setStickerSelected(true);
					translate(x, y);
				}
				break;
			default:
				break;
		}
		// Saves the touch as the reference for the next translate, which works out the move as the
		// current point minus origin.
		origin.set(x, y);
		invalidate();
		// The view keeps consuming the gesture while the sticker is selected.
		return selected || handled;
	}

	public void setStickerSelected(boolean selected) {
		this.selected = selected;
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onSelectionChanged(this, selected);
		}
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Drops the bitmaps and the sticker, so onDraw and the button hit tests must not run on this
	 * view afterwards.
	 */
	public void release() {
		this.setVisibility(View.GONE);
		deleteBitmap = null;
		rotateBitmap = null;
		sticker = null;
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onStickerDeleted(this);
		}
	}

	public void addListener(Listener listener) {
		this.listeners.add(listener);
	}

	public void moveTo(float x, float y) {
		// Measured from the top-left corner, so the corner lands on the target.
		origin.set((int) screenPoints[0], (int) screenPoints[1]);
		translate(x, y);
		// Clears the stored delta so a later mode-0 setMatrix does not repeat the move.
		translateX = 0;
		translateY = 0;
	}

	public float getStickerPositionX() {
		return this.positionX;
	}

	public float getStickerPositionY() {
		return this.positionY;
	}

	private void translate(float x, float y) {
		positionX = x;
		positionY = y;
		translateX = x - origin.x;
		translateY = y - origin.y;

		lastCenter.x += translateX;
		lastCenter.y += translateY;
		center.x += translateX;
		center.y += translateY;
		mappedCenter.x = lastCenter.x;
		mappedCenter.y = lastCenter.y;

		setMatrix(0);
	}

	private void notifyListenersMatrixChanged() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onMatrixChanged(this);
		}
	}

	/**
	 * Use distance as scale factor
	 *
	 * @param event current touch event
	 */
	private void handleScale(MotionEvent event) {
		float moveX = event.getX();
		float moveY = event.getY();

		// Use distance from current point to center as diagonal of square
		// New scale facator will be the quotient of new diagonal/old diagonal
		float dprevious = distance(mx, my, center.x, center.y);
		float dcurrent = distance(moveX, moveY, center.x, center.y);
		mx = moveX;
		my = moveY;

		// New scale factor is the ratio of measured distance, kept to what takes the sticker to
		// its minimum or to 5 times and no further, so at either limit a push further past it
		// leaves the scale as it is. There is not actual "preserved" scale value
		mScaleValue = Math.min(Math.max(dcurrent / dprevious, minScale / getScaleValue()), 5.0f / getScaleValue());
		Log.i("img","mScaleValue is " + mScaleValue);

		//相对于原图片,当缩放到原来的5被时候,不让放大了
		setMatrix(1);
	}

	/**
	 * Rotates the sticker around its center following the touch point.
	 *
	 * @param event 当前点坐标
	 */
	private void handleRotate(MotionEvent event) {
		// Transform co-ordinate system to current center
		currentDegree = angleBetween(event.getX(), event.getY(), screenPoints[8], screenPoints[9]);
		setMatrix(2);
		lastDegree = currentDegree;
	}


	// EFFECTS: rotation degree after each movement
	// Use right side a starting side
	public float angleBetween(float x, float y, float px, float py) {
		float angle = 0;
		float lx = x - px; // lx is X axis from center <-- start point
		float ly = y - py; // ly is Y axis from center <-- start point

		// A zero vector gives NaN, handled below
		double length = Math.sqrt(lx * lx + ly * ly);
		angle = (float) (Math.asin(lx / length) * 180 / Math.PI);

		if (Float.isNaN(angle)) {
			return 0.0f;
		}

		// asin alone only covers ±90 degrees, so points below the pivot are mirrored into the
		// outer half-range.
		if ((lx >= 0 && ly <= 0) || (lx <= 0 && ly <= 0)) {
			// first/fourth quadrant
		} else if (lx <= 0 && ly >= 0) {
			// third quadrant
			angle = -180 - angle;
		} else if (lx >= 0 && ly >= 0) {
			// second quadrant
			angle = 180 - angle;
		}
		return angle;
	}

	private float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (active) {
			matrix.getValues(matrixValues);

			float scaleX = matrixValues[0];
			float skewY = matrixValues[3];
			float rScale = (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
			// Rounded to whole degrees. Negating it turns the matrix's clockwise angle into the
			// sign used for the border offsets.
			float rAngle = Math.round(Math.atan2(matrixValues[1], matrixValues[0]) * (180 / Math.PI));

			stickerScale = rScale;
			float stickerRotation = rAngle * -1;

			if (sticker != null) {
				canvas.save();
				canvas.setMatrix(matrix);
				sticker.draw(canvas, bitmapPaint);
				canvas.restore();
			}

			if (selected) {
				if (sticker instanceof TextSticker) {
					TextSticker textSticker = (TextSticker) sticker;

					// Pads the text border by half of getBorderScale times the current scale,
					// applied along the rotated 45 degree diagonal.
					float w = textSticker.getBorderScale() * stickerScale / 2f;
					float h = w;
					float diagLength = (float) Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2));

					float degreeFromCenter = stickerRotation - 45;

					float stickerParallelX = (float) (diagLength * Math.cos(Math.toRadians(degreeFromCenter)));
					float stickerParallelY = (float) (diagLength * Math.sin(Math.toRadians(degreeFromCenter)));


					drawScaledBorder(canvas, -1 * stickerParallelY, stickerParallelX);
				} else {
					drawBorder(canvas);
				}
				drawButtons(canvas);
			}
		}
	}


	public void setStickerBackgroundColor(int color) {
		backgroundPaint.setColor(color);
	}

	private void drawScaledBorder(Canvas canvas, float offsetX, float offsetY) {
		borderPaint.setColor(Color.RED);

		canvas.drawLine(screenPoints[0] - offsetX, screenPoints[1] - offsetY, screenPoints[2] + offsetY, screenPoints[3] - offsetX, borderPaint);
		canvas.drawLine(screenPoints[2] + offsetY, screenPoints[3] - offsetX, screenPoints[4] + offsetX, screenPoints[5] + offsetY, borderPaint);
		canvas.drawLine(screenPoints[4] + offsetX, screenPoints[5] + offsetY, screenPoints[6] - offsetY, screenPoints[7] + offsetX, borderPaint);
		canvas.drawLine(screenPoints[6] - offsetY, screenPoints[7] + offsetX, screenPoints[0] - offsetX, screenPoints[1] - offsetY, borderPaint);
	}

	private void drawBorder(Canvas canvas) {
		borderPaint.setColor(Color.RED);

		canvas.drawLine(screenPoints[0], screenPoints[1], screenPoints[2], screenPoints[3], borderPaint); // upper line
		canvas.drawLine(screenPoints[2], screenPoints[3], screenPoints[4], screenPoints[5], borderPaint); // right line
		canvas.drawLine(screenPoints[4], screenPoints[5], screenPoints[6], screenPoints[7], borderPaint); // bottom line
		canvas.drawLine(screenPoints[6], screenPoints[7], screenPoints[0], screenPoints[1], borderPaint); // left line
	}

	private void drawButtons(Canvas canvas) {
		canvas.drawBitmap(deleteBitmap, screenPoints[0] - deleteButtonWidth / 2, screenPoints[1] - deleteButtonHeight / 2, bitmapPaint);
		canvas.drawBitmap(rotateBitmap, screenPoints[4] - rotateButtonWidth / 2, screenPoints[5] - rotateButtonHeight / 2, bitmapPaint);
	}

	/**
	 * Getters
	 */
	public float getDegree() {
		return lastDegree - initialDegree;
	}

	public float[] getCenterPoint() {
		return new float[]{screenPoints[8], screenPoints[9]}; // return center point
	}

	/**
	 * Scale relative to the original, measured as the current center-to-top-left distance over the
	 * unscaled one. It returns 1 until anything is scaled.
	 */
	public float getScaleValue() {
		float currentWidth = (stickerPoints[8] - stickerPoints[0]) * (stickerPoints[8] - stickerPoints[0]) +
				(stickerPoints[9] - stickerPoints[1]) * (stickerPoints[9] - stickerPoints[1]);
		float scaledWidth = (screenPoints[8] - screenPoints[0]) * (screenPoints[8] - screenPoints[0]) +
				(screenPoints[9] - screenPoints[1]) * (screenPoints[9] - screenPoints[1]);
		return (float) Math.sqrt(scaledWidth / currentWidth);
	}

	public boolean getIsActive() {
		return active;
	}


	public Sticker getSticker() {
		return this.sticker;
	}


}
