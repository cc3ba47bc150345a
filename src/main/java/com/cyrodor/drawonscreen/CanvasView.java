/*
 * Turns touch input into drawn strokes and shapes. Each one is kept as a path plus its own paint,
 * in two parallel lists. historyIndex counts the visible entries, and entries past it form the
 * redo tail. onTouchEvent sends events to the down, move and up handlers, which build paths for
 * the current mode. Freehand strokes are split into short segments that share one stroke index, so
 * their width can follow speed. Polygon and line modes chain segments end to end from the last
 * point. onDraw replays the visible entries, and undo, redo, saveState and restoreState all work
 * by moving or writing historyIndex.
 */
package com.cyrodor.drawonscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.FillType;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.DimenUtils;

/**
 * A canvas you can draw on. You can (un)do, clear, change tool, change colors etc.
 */
public class CanvasView extends View {

  /**
   * Speed, in pixels moved between events, up to which the full stroke width is used: width is
   * scaled by min(20 / speed, 1), so a speed of 40 gives half width.
   */
  private static final float STROKE_ADJ_START_FREE_HAND = 20;
  private static final float STROKE_ADJ_LIMIT_FREE_HAND = 0.3f;
  /**
   * Freehand moves shorter than this many pixels only adjust the width and emit no segment.
   */
  private static final float STROKE_CALC_SPEED_MIN_DIS = 5;
  /**
   * Half-angle of the arrowhead in degrees.
   */
  private static final float ARROW_INNER_ANGLE = 45;
  /**
   * The arrowhead length is three times the stroke width in pixels, clamped between the
   * dp-converted MIN and MAX; at density 1 a 10 dp stroke gives 30.
   */
  private static final float ARROW_LENGTH_MIN = 20f;
  private static final float ARROW_LENGTH_MAX = 80f;
  private static final float ARROW_ADJUST_EDGES = 3f;
  private static final float TOUCH_POINT_FILL_CIRCLE_RADIUS_MIN = 18f;
  /**
   * Tolerance in dp for a down to count as touching the polygon's current point; it is raised to
   * the stroke width when that is larger.
   */
  private static final float POLYGON_CLOSE_TOLERANCE = 13f;
  /**
   * Distance in dp a touch that began on the current point must travel before it counts as
   * dragging that point.
   */
  private static final float POLYGON_STROKE_WIDTH_MOVEMENT_TOLERANCE = 5f;
  /**
   * Alpha of the marker circle drawn at the current polygon point.
   */
  private static final int POLYGON_TOUCH_CIRCLE_OPACITY = 200;
  public static final int MODE_FREE_HAND = 1;
  public static final int MODE_LINE = 2;
  public static final int MODE_RECTANGLE = 3;
  public static final int MODE_CIRCLE = 4;
  public static final int MODE_POLYGON = 5;
  public static final int MODE_ARROW = 6;
  /**
   * Zero until setToolMode runs; in that state, moves extend the path with plain lineTo calls.
   */
  private int mode = 0;
  private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
  private long pointerDownTimeMillis;
  /**
   * paths and paints are parallel: the paint at each index draws the path at the same index, and
   * both lists always change together.
   */
  private List<SerializableTypedPath> paths = new ArrayList<SerializableTypedPath>();
  private List<SerializablePaint> paints = new ArrayList<SerializablePaint>();
  private final Paint mPaint = new Paint();
  /**
   * Anchor of the shape being dragged; it is set by newPathFromEvent and set back to 0 on
   * touch-up.
   */
  private float downX;
  private float downY;
  private int baseColor;
  /**
   * Number of visible entries, so the newest visible one is at historyIndex - 1.
   */
  private int historyIndex;
  /**
   * True between down and up for every mode except freehand.
   */
  private boolean touching;
  /**
   * While true, the next down either starts a segment at pointX/pointY or grabs that point.
   */
  private boolean drawingPolygon;
  /** Start point of polygon. */
  private float polygonStartX = -1;
  /** Start point of polygon. */
  private float polygonStartY = -1;
  /**
   * Set when a touch that began on the current point drags past the movement tolerance; the move
   * then reshapes the last segment from pointAnchorX/Y.
   */
  private boolean polygonMoved;
  /** Last touched point of polygon which is not fixed yet. */
  private float pointX = -1;
  /** Last touched point of polygon which is not fixed yet. */
  private float pointY = -1;
  /** Anchor of pointX and pointY. */
  private float pointAnchorX = -1;
  /** Anchor of pointX and pointY. */
  private float pointAnchorY = -1;
  /**
   * Set when a down lands within the close tolerance of pointX/pointY; in that case no new path is
   * added for the touch.
   */
  private boolean nearStartPoint;
  private float lastStrokeX;
  private float lastStrokeY;
  /**
   * Zero marks the first segment of a freehand stroke.
   */
  private float previousStrokeWidth;
  private Style paintStyle = Paint.Style.STROKE;
  private float blur = 0;
  private Cap lineCap = Paint.Cap.ROUND;
  private int paintFillColor;
  private int paintStrokeColor;
  private float paintStrokeWidth;
  private PathEffect drawPathEffect = null;
  /**
   * Position of the first segment of the current freehand stroke, shared by all its segments; -1
   * between strokes.
   */
  private int mStrokeIndex = -1;
  /**
   * Scratch path reused both for building arrowheads and for merging polygon segments in
   * drawMergedPath.
   */
  private Path mMergedPath = new Path();
  private SerializableMatrix mMatrix = new SerializableMatrix();
  private Bitmap mBackground = null;

  public CanvasView(Context context) {
    super(context);
  }

  public CanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CanvasView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Rejects null and ignores a listener that is already registered.
   */
  public void addChangeListener(ChangeListener listener) {
    if (listener == null) {
      throw new NullPointerException();
    }
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  private void notifyListeners() {
    for (ChangeListener listener : listeners) {
      listener.onChanged(this);
    }
  }

  /**
   * Captures the current settings in a new paint. The width is converted from dp to whole pixels,
   * and the fill color serves both as the color and as the shadow color, with blur as the shadow
   * radius.
   */
  private SerializablePaint createPaint() {
    SerializablePaint newPaint = new SerializablePaint();
    newPaint.setAntiAlias(true);
    newPaint.setStyle(paintStyle);
    newPaint.setStrokeWidth(DimenUtils.dpToPixelsInt(getContext(), paintStrokeWidth));
    newPaint.setStrokeCap(lineCap);
    newPaint.setStrokeJoin(Paint.Join.MITER);
    newPaint.setColor(paintFillColor);
    newPaint.setShadowLayer(blur, 0, 0, paintFillColor);
    newPaint.setPathEffect(drawPathEffect);
    return newPaint;
  }

  /**
   * Also sets downX/downY. While a polygon is in progress with a known point, the segment runs
   * from that point to the touch; otherwise it starts at the touch. In polygon mode a zero-length
   * lineTo follows, so the new path already holds a segment.
   */
  private SerializableTypedPath newPathFromEvent(MotionEvent event) {
    SerializableTypedPath path = createPath(mode);
    if (drawingPolygon && pointX != -1 && pointY != -1) {
      downX = pointX;
      downY = pointY;
      path.moveTo(downX, downY);
      path.lineTo(event.getX(), event.getY());
    } else {
      downX = event.getX();
      downY = event.getY();
      path.moveTo(downX, downY);
      if (mode == MODE_POLYGON) {
        path.lineTo(downX, downY);
      }
    }
    return path;
  }

  private SerializableTypedPath createPath(int mode) {
    SerializableTypedPath typedPath = new SerializableTypedPath();
    typedPath.setMode(mode);
    return typedPath;
  }

  /**
   * Requires historyIndex >= 1; otherwise the list access throws.
   */
  private SerializableTypedPath getCurrentPath() {
    return paths.get(historyIndex - 1);
  }

  /**
   * Freehand adds a path and starts a stroke. Other modes add a path, except when a polygon is in
   * progress and the down lands on its current point, where the existing last segment is reused.
   */
  private void onTouchDown(MotionEvent event) {
    // When a colored circle appears during polygon drawing at a touch down
    // point, then its behavior is same to touch down.
    if (mode == MODE_FREE_HAND) {
      addPath(newPathFromEvent(event));
      startFreehandStroke(event);
    } else {
      touching = true;
      if (drawingPolygon) {
        float xc = event.getX();
        float yc = event.getY();
        float polygonClosePrecision = DimenUtils.dpToPixelsInt(getContext(), POLYGON_CLOSE_TOLERANCE);
        // when line width is wide, allow more precision
        if (polygonClosePrecision < paintStrokeWidth) {
          polygonClosePrecision = paintStrokeWidth;
        }
        if (Math.abs(pointX - xc) < polygonClosePrecision
            && Math.abs(pointY - yc) < polygonClosePrecision) {
          nearStartPoint = true;
          downX = xc;
          downY = yc;
        } else {
          addPath(newPathFromEvent(event));
        }
      } else {
        addPath(newPathFromEvent(event));
      }
    }
    // This runs after the path is created, so the first down of a chain still starts at the touch,
    // and only later downs continue from pointX/pointY.
    if (mode == MODE_POLYGON || mode == MODE_LINE) {
      drawingPolygon = true;
      if (polygonStartX == -1) {
        polygonStartX = event.getX();
        polygonStartY = event.getY();
      }
    } else {
      // if the previous drawing was polygon and the new drawing isn't, 
      // it stops polygon drawing.
      drawingPolygon = false;
    }
  }

  private void onTouchMove(MotionEvent event) {
    float xc = event.getX();
    float yc = event.getY();
    if (mode == MODE_FREE_HAND) {
      drawSmoothStroke(event);
    } else if (touching) {
      SerializableTypedPath path = getCurrentPath();
      switch (mode) {
        case MODE_POLYGON:
        case MODE_LINE:
          // Dragging from the marker moves the end of the last segment, keeping its anchor,
          // instead of drawing a new one.
          if (polygonMoved) {
            path.reset();
            path.moveTo(pointAnchorX, pointAnchorY);
            path.lineTo(xc, yc);
          } else {
            if (!nearStartPoint) {
              path.reset();
              path.moveTo(downX, downY);
              path.lineTo(xc, yc);
            } else {
              // No redraw happens until the finger has left the point by more than the tolerance,
              // so a plain tap on the marker stays a tap.
              float polygonStrokeMovementTolerance = DimenUtils.dpToPixelsInt(getContext(),
                  POLYGON_STROKE_WIDTH_MOVEMENT_TOLERANCE);
              if (Math.abs(xc - downX) > polygonStrokeMovementTolerance
                  || Math.abs(yc - downY) > polygonStrokeMovementTolerance) {
                polygonMoved = true;
              }
            }
          }
          break;
        case 0:
        case MODE_FREE_HAND:
          path.lineTo(xc, yc);
          break;
        case MODE_RECTANGLE:
          path.reset();
          // Sorts the corners so a drag in any direction works; down (100,50) to (40,80) gives the
          // rectangle left 40, top 50, right 100, bottom 80.
          float left = Math.min(downX, xc);
          float right = Math.max(downX, xc);
          float top = Math.min(downY, yc);
          float bottom = Math.max(downY, yc);
          path.addRect(left, top, right, bottom, Path.Direction.CCW);
          break;
        case MODE_CIRCLE:
          RectF oval = new RectF(downX, downY, xc, yc);
          path.reset();
          path.addOval(oval, Path.Direction.CCW);
          break;
        case MODE_ARROW:
          float arrowHeight = Math.min(Math.max(ARROW_ADJUST_EDGES
              * DimenUtils.dpToPixelsInt(getContext(), 
                  paintStrokeWidth), DimenUtils.dpToPixelsInt(getContext(), ARROW_LENGTH_MIN)), DimenUtils.dpToPixelsInt(getContext(),
                      ARROW_LENGTH_MAX));
          mMergedPath.reset();
          // The head is first built pointing in +x: one point lower-left and one upper-left of the
          // tip, at 45 degrees.
          float x = (float) (xc - arrowHeight * Math.cos(Math.toRadians(ARROW_INNER_ANGLE)));
          float y = (float) (yc + arrowHeight * Math.sin(Math.toRadians(ARROW_INNER_ANGLE)));
          mMergedPath.moveTo(x, y);
          mMergedPath.lineTo(xc, yc);
          mMergedPath.lineTo(x, yc - (y - yc));
          // r is the shaft's angle from vertical, in degrees. The head is then rotated about the
          // tip by an amount that depends on the quadrant. For a drag straight right, r is 90 and
          // the rotation is 0.
          float r;
          if (yc == downY) {
            r = 90;
          } else {
            r = (float) Math.toDegrees(Math.atan(Math.abs((xc - downX) / (yc - downY))));
          }
          mMatrix.reset();
          if (xc > downX) {
            if (yc < downY) {
              mMatrix.setRotate(r - 90, xc, yc);
            } else {
              mMatrix.setRotate(-(r - 90), xc, yc);
            }
          } else {
            if (yc < downY) {
              mMatrix.setRotate(-(r + 90), xc, yc);
            } else {
              mMatrix.setRotate(r + 90, xc, yc);
            }
          }
          mMergedPath.transform(mMatrix);
          path.reset();
          path.moveTo(downX, downY);
          path.lineTo(xc, yc);
          path.addPath(mMergedPath);
          break;
      }
    }
  }

  private void onTouchUp(MotionEvent event) {
    if (mode == MODE_FREE_HAND) {
      endStroke(event);
    } else if (touching) {
      // The freehand case was handled above; from here on only shape and polygon touches are
      // finished.
      downX = 0;
      downY = 0;
      touching = false;
      if (drawingPolygon) {
        // Without a drag, the segment just drawn starts at the previous point, so that point
        // becomes the new anchor.
        if (!polygonMoved) {
          pointAnchorX = pointX;
          pointAnchorY = pointY;
        }
        if (nearStartPoint) {
          nearStartPoint = false;
          // This touch added no path, so the redo tail has to be dropped here instead of in
          // addPath.
          discardRedoPaths();
          // A tap on the marker closes the polygon in polygon mode and ends the chain in line
          // mode. A drag instead falls through and records its end as the new point.
          if (!polygonMoved) {
            if (mode == MODE_POLYGON) {
              closePolygon();
            } else if (mode == MODE_LINE) {
              drawingPolygon = false;
            }
            pointX = -1;
            pointY = -1;
            touching = false;
            notifyListeners();
            return;
          } else {
            polygonMoved = false;
          }
        }
        pointX = event.getX();
        pointY = event.getY();
        if (pointAnchorX == -1) {
          pointAnchorX = pointX;
          pointAnchorY = pointY;
        }
      }
    }
    notifyListeners();
  }

  public boolean isDrawingPolygon() {
    return drawingPolygon;
  }

  /**
   * Walks back from the newest segment through earlier polygon segments, as long as each one
   * starts where the previous one ended, to find where the chain starts. Along the way it clears
   * their closing flags. If more than one segment is linked, it appends a segment from the last
   * point back to that start and marks it as closing; a lone segment is marked itself. Requires
   * drawingPolygon and at least one entry.
   */
  public void closePolygon() {
    if (!drawingPolygon) {
      throw new IllegalStateException("Not drawing polygon!");
    }
    int pointIndex = historyIndex - 1;
    SerializableTypedPath theTouchingPath = getCurrentPath();
    float theStartX = theTouchingPath.getStartX();
    float theStartY = theTouchingPath.getStartY();
    int i = historyIndex - 1;
    SerializableTypedPath currentPath = theTouchingPath;
    for (; i >= 0; i--) {
      SerializableTypedPath tp = paths.get(i);
      tp.setClosingSegment(false);
      if (tp.getMode() == MODE_POLYGON) {
        if (i == 0) {
          currentPath = tp;
          break;
        }
        currentPath = paths.get(i - 1);
        if (currentPath.getMode() == MODE_POLYGON
            && tp.getStartX() == currentPath.getLastX()
            && tp.getStartY() == currentPath.getLastY()) {
          theStartX = currentPath.getStartX();
          theStartY = currentPath.getStartY();
        } else {
          currentPath = tp;
          break;
        }
      } else {
        currentPath = tp;
        break;
      }
    }
    if (theTouchingPath != currentPath) {
      Paint paint = paints.get(pointIndex);
      paint.setStrokeJoin(Paint.Join.ROUND);
      addPath(createPath(mode));
      SerializableTypedPath path = getCurrentPath();
      path.moveTo(theTouchingPath.getLastX(), theTouchingPath.getLastY());
      path.lineTo(theStartX, theStartY);
      currentPath = path;
    } else {
      currentPath = theTouchingPath;
    }
    currentPath.setClosingSegment(true);
    drawingPolygon = false;
    polygonStartX = -1;
    polygonStartY = -1;
    invalidate();
  }

  private void startFreehandStroke(final MotionEvent event) {
    // Uses the position of the stroke's first segment as the shared index, so undo and redo can
    // treat all its segments as one stroke.
    if (mStrokeIndex == -1) {
      mStrokeIndex = historyIndex - 1;
    }
    if (mStrokeIndex == -1) {
      throw new IllegalStateException();
    }
    SerializableTypedPath path = getCurrentPath();
    path.setIndex(mStrokeIndex);
    lastStrokeX = event.getX();
    lastStrokeY = event.getY();
    path.moveTo(lastStrokeX, lastStrokeY);
  }

  /**
   * Ends the current segment at the touch and opens a new one there, each with its own width, so
   * thickness can vary along the stroke.
   */
  private void drawSmoothStroke(final MotionEvent event) {
    float currentStrokeX = event.getX();
    float currentStrokeY = event.getY();
    float absDx = Math.abs(currentStrokeX - lastStrokeX);
    float absDy = Math.abs(currentStrokeY - lastStrokeY);
    float speed = (float) Math.sqrt(Math.pow(absDx, 2) + Math.pow(absDy, 2));
    if (speed <= 0) {
      return;
    }
    float adjStrokeWidth = paintStrokeWidth
        * Math.min(STROKE_ADJ_START_FREE_HAND / speed, 1);
    boolean newStroke = false;
    if (previousStrokeWidth != 0) {
      // Since the limit is 30% of the gap, the width moves 30% of the way toward the target each
      // time: from 10 toward 4 it becomes 8.2.
      float maxStrokeAdjust = STROKE_ADJ_LIMIT_FREE_HAND
          * Math.abs(adjStrokeWidth - previousStrokeWidth);
      if (Math.abs(adjStrokeWidth - previousStrokeWidth) > maxStrokeAdjust) {
        if (adjStrokeWidth - previousStrokeWidth > maxStrokeAdjust) {
          adjStrokeWidth = previousStrokeWidth + maxStrokeAdjust;
        } else {
          adjStrokeWidth = previousStrokeWidth - maxStrokeAdjust;
        }
      } 
    } else {
      newStroke = true;
      previousStrokeWidth = adjStrokeWidth;
    }
    adjStrokeWidth = Math.min(adjStrokeWidth, paintStrokeWidth);
    // Changes the width of the open segment's own paint, which is then drawn with that width.
    Paint paint = paints.get(historyIndex - 1);
    paint.setStrokeWidth(DimenUtils.dpToPixelsInt(getContext(), adjStrokeWidth));
    if (newStroke) {
      // force a segment drawing to adjust stroke width
    } else if (speed < STROKE_CALC_SPEED_MIN_DIS) {
      previousStrokeWidth = adjStrokeWidth;
      return;
    }
    SerializableTypedPath path = getCurrentPath();
    path.lineTo(currentStrokeX, currentStrokeY);
    // newPathFromEvent starts at the touch because freehand downs clear drawingPolygon.
    addPath(newPathFromEvent(event));
    // continue stroke with new painter
    path = getCurrentPath();
    path.setIndex(mStrokeIndex);
    // proceed current point as new start point
    lastStrokeX = currentStrokeX;
    lastStrokeY = currentStrokeY;
    previousStrokeWidth = adjStrokeWidth;
  }

  /**
   * Finishes the last segment, then resets the width and the index so that the next stroke starts
   * over.
   */
  public void endStroke(MotionEvent event) {
    drawSmoothStroke(event);
    previousStrokeWidth = 0;
    mStrokeIndex = -1;
  }

  /**
   * Appends the path, or overwrites the first undone slot and drops the rest. With 5 paths and
   * historyIndex 3, the path goes to slot 3, historyIndex becomes 4, and slot 4 is removed.
   */
  private void addPath(SerializableTypedPath path) {
    if (historyIndex == paths.size()) {
      paths.add(path);
      paints.add(createPaint());
      ++historyIndex;
    } else {
      paths.set(historyIndex, path);
      paints.set(historyIndex, createPaint());
      ++historyIndex;
      // we can't redraw current path anymore, so let's purge the rest
      discardRedoPaths();
    }
  }

  private void discardRedoPaths() {
    // discard rest of the paints
    for (int i = paths.size() - 1; i >= historyIndex; --i) {
      paths.remove(i);
      paints.remove(i);
    }
  }

  public boolean canRedo() {
    return historyIndex < paths.size();
  }

  public boolean canUndo() {
    return historyIndex >= 1;
  }

  /**
   * Empties the history and the polygon state; mode and paint settings stay.
   */
  public void clear() {
    paths.clear();
    paints.clear();
    historyIndex = 0;
    drawingPolygon = false;
    pointX = -1;
    pointY = -1;
    pointAnchorX = -1;
    pointAnchorY = -1;
    polygonStartX = -1;
    polygonStartY = -1;
    invalidate();
    notifyListeners();
  }

  public int getBaseColor() {
    return baseColor;
  }

  public Bitmap getBitmap() {
    // clear drawing cache first to get up-to-date object
    setDrawingCacheEnabled(false);
    setDrawingCacheEnabled(true);
    return Bitmap.createBitmap(getDrawingCache());
  }

  public byte[] getBitmapAsByteArray() {
    // PNG is lossless, so the quality value has no effect on it.
    return compressBitmap(Bitmap.CompressFormat.PNG, 100);
  }

  public byte[] compressBitmap(Bitmap.CompressFormat format, int quality) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    getBitmap().compress(format, quality, stream);
    return stream.toByteArray();
  }

  public float getBlur() {
    return blur;
  }

  public PathEffect getDrawPathEffect() {
    return drawPathEffect;
  }

  public Cap getLineCap() {
    return lineCap;
  }

  public int getPaintFillColor() {
    return paintFillColor;
  }

  public int getPaintStrokeColor() {
    return paintStrokeColor;
  }

  public float getPaintStrokeWidth() {
    return paintStrokeWidth;
  }

  public Style getPaintStyle() {
    return paintStyle;
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    // draw background first
    canvas.drawColor(baseColor);
    if (mBackground != null) {
      canvas.drawBitmap(mBackground, 0, 0, mPaint);
    }
    // same size actually
    for (int i = 0; i < historyIndex; ++i) {
      SerializableTypedPath path = paths.get(i);
      if (path.getMode() == MODE_POLYGON) {
        i = drawMergedPath(canvas, i);
      } else {
        canvas.drawPath(path, paints.get(i));
      }
    }

    // if polygon drawing is permitted, mark the current point by circle for
    // user to click
    if (!touching && drawingPolygon && historyIndex > 0) {
      Paint paint = paints.get(historyIndex - 1);
      float coloredCircleRadius = DimenUtils.dpToPixelsInt(getContext(), paintStrokeWidth);
      int circleRadiusMin = DimenUtils.dpToPixelsInt(getContext(), TOUCH_POINT_FILL_CIRCLE_RADIUS_MIN);
      if (coloredCircleRadius < circleRadiusMin) {
        coloredCircleRadius = circleRadiusMin;
      }
      Style strokeBefore = paint.getStyle();
      int alphaBefore = paint.getAlpha();
      paint.setStyle(Style.FILL);
      paint.setAlpha(POLYGON_TOUCH_CIRCLE_OPACITY);
      canvas.drawCircle(pointX, pointY, coloredCircleRadius, paint);
      paint.setStyle(strokeBefore);
      paint.setAlpha(alphaBefore);
    }
  }

  /**
   * Joins the segment at startIndex with the polygon segments that follow, stopping at a gap, a
   * non-polygon entry or a closing segment, and returns the index of the last one merged. Only a
   * chain that reaches a closing segment is drawn with its stored style; every other chain is
   * drawn as a stroke.
   */
  private int drawMergedPath(Canvas canvas, int startIndex) {
    mMergedPath.reset();
    SerializableTypedPath path = paths.get(startIndex);
    boolean isClosedPolygon;
    boolean fillable = false;
    if (path.isClosingSegment()) { 
      isClosedPolygon = true;
      fillable = true;
    } else {
      isClosedPolygon = false;
    }
    mMergedPath.moveTo(path.getStartX(), path.getStartY());
    mMergedPath.lineTo(path.getLastX(), path.getLastY());
    int endIndex = startIndex;
    if (!isClosedPolygon) {
      for (int j = startIndex + 1; j < historyIndex - 1; j = endIndex) {
        path = paths.get(j);
        if (path.getMode() != MODE_POLYGON) {
          break;
        }
        mMergedPath.lineTo(path.getLastX(), path.getLastY());
        if (path.isClosingSegment()) {
          fillable = true;
          break;
        }
        endIndex = j + 1;
        SerializableTypedPath nextOne = paths.get(endIndex);
        if (nextOne.getMode() != MODE_POLYGON) {
          endIndex--;
          break;
        }
        if (path.getLastX() == nextOne.getStartX()
            && path.getLastY() == nextOne.getStartY()) {
          mMergedPath.lineTo(nextOne.getLastX(), nextOne.getLastY());
          if (nextOne.isClosingSegment()) {
            fillable = true;
            break;
          }
        } else {
          endIndex--;
          break;
        }
      }
    }
    Paint paint = paints.get(startIndex);
    // This changes the stored paint permanently, so later draws also use round joins.
    paint.setStrokeJoin(Paint.Join.ROUND);
    mMergedPath.setFillType(FillType.EVEN_ODD);
    if (fillable && !isClosedPolygon) {
      paint = paints.get(startIndex);
      canvas.drawPath(mMergedPath, paint);
    } else {
      paint = paints.get(startIndex);
      Style beforeFilled = paint.getStyle();
      paint.setStyle(Style.STROKE);
      canvas.drawPath(mMergedPath, paint);
      paint = paints.get(startIndex);
      paint.setStyle(beforeFilled);
    }
    return endIndex;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // Only down, move and up reach handlers; cancel and other actions just redraw. Returning true
    // keeps the rest of the gesture coming to this view.
    pointerDownTimeMillis = System.currentTimeMillis();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        onTouchDown(event);
      break;
      case MotionEvent.ACTION_MOVE:
        onTouchMove(event);
      break;
      case MotionEvent.ACTION_CANCEL:
      break;
      case MotionEvent.ACTION_UP: {
        onTouchUp(event);
      }
      break;
    }
    pointerDownTimeMillis = System.currentTimeMillis();
    invalidate();
    return true;
  }

  public boolean undo() {
    if (!canUndo()) {
      return false;
    }
    if (historyIndex > 0) {
      SerializableTypedPath path = getCurrentPath();
      // Steps back over every trailing entry with the same stroke index. For segments 3, 4 and 5
      // that all carry index 3, historyIndex goes from 6 to 3.
      if (path.getMode() == MODE_FREE_HAND) {
        int strokeIndex = path.getIndex();
        if (historyIndex > 0) {
          --historyIndex;
          while (historyIndex > 0) {
            path = getCurrentPath();
            if (path.getIndex() == strokeIndex) {
              --historyIndex;
            } else {
              break;
            }
          }
        }
        drawingPolygon = false;
        polygonMoved = false;
        pointX = -1;
        pointY = -1;
        pointAnchorX = -1;
        pointAnchorY = -1;
      } else {
        --historyIndex;
      }
    }
    // Rebuilds the polygon state from the entry that is now newest, so an unclosed polygon or line
    // can be continued from its last point.
    if (historyIndex > 0) {
      SerializableTypedPath path = getCurrentPath();
      if (path.getMode() == MODE_POLYGON || path.getMode() == MODE_LINE) {
        if (path.isClosingSegment()) {
          drawingPolygon = false;
        } else {
          drawingPolygon = true;
        }
        pointX = path.getLastX();
        pointY = path.getLastY();
        pointAnchorX = path.getStartX();
        pointAnchorY = path.getStartY();
      } else {
        drawingPolygon = false;
        polygonMoved = false;
        pointX = -1;
        pointY = -1;
        pointAnchorX = -1;
        pointAnchorY = -1;
      }
    } else {
      drawingPolygon = false;
      polygonMoved = false;
      pointX = -1;
      pointY = -1;
      pointAnchorX = -1;
      pointAnchorY = -1;
    }
    invalidate();
    notifyListeners();
    return true;
  }

  public boolean redo() {
    if (!canRedo()) {
      return false;
    }
    ++historyIndex;
    SerializableTypedPath path = getCurrentPath();
    // An unclosed polygon or line segment puts back the marker at its end, so drawing can continue
    // from there.
    if (path.getMode() == MODE_POLYGON || path.getMode() == MODE_LINE) {
      if (path.isClosingSegment()) {
        drawingPolygon = false;
      } else {
        drawingPolygon = true;
      }
      pointX = path.getLastX();
      pointY = path.getLastY();
      pointAnchorX = path.getStartX();
      pointAnchorY = path.getStartY();
    } else {
      if (path.getMode() == MODE_FREE_HAND) {
        int strokeIndex = path.getIndex();
        // Moves past every later segment of the same freehand stroke, so that historyIndex points
        // just after the last of them.
        while (historyIndex < paths.size()) {
          path = paths.get(historyIndex);
          if (strokeIndex == path.getIndex()) {
            ++historyIndex;
          } else {
            break;
          }
        }
        drawingPolygon = false;
        polygonMoved = false;
        pointX = -1;
        pointY = -1;
        pointAnchorX = -1;
        pointAnchorY = -1;
      } else {
        drawingPolygon = false;
        polygonMoved = false;
        pointX = -1;
        pointY = -1;
        pointAnchorX = -1;
        pointAnchorY = -1;
      }
    }
    invalidate();
    notifyListeners();
    return true;
  }

  public void setBaseColor(final int baseColor) {
    this.baseColor = baseColor;
  }

  public void setBlur(float blur) {
    if (blur >= 0) {
      this.blur = blur;
    } else {
      this.blur = 0;
    }
  }

  public void setDrawPathEffect(PathEffect drawPathEffect) {
    this.drawPathEffect = drawPathEffect;
  }

  public void setLineCap(Cap lineCap) {
    this.lineCap = lineCap;
  }

  public void setPaintFillColor(int paintFillColor) {
    this.paintFillColor = paintFillColor;
  }

  public void setPaintStrokeColor(int paintStrokeColor) {
    this.paintStrokeColor = paintStrokeColor;
  }

  public void setPaintStrokeWidth(float paintStrokeWidth) {
    // Actual stroke width will be calculated with screen density.
    if (paintStrokeWidth >= 0) {
      this.paintStrokeWidth = paintStrokeWidth;
    } else {
      // Negative widths fall back to 3 dp.
      this.paintStrokeWidth = 3;
    }
  }

  private void setPaintStyleFilled(int mode, boolean filled) {
    if (filled) {
      if (mode == MODE_POLYGON) {
        // A filled polygon keeps its outline as well, drawn at the stroke width.
        this.paintStyle = Paint.Style.FILL_AND_STROKE;
      } else {
        this.paintStyle = Paint.Style.FILL;
      }
    } else {
      this.paintStyle = Paint.Style.STROKE;
    }
  }

  /**
   * Set drawing mode and right stroke / fill style according to it.
   * @param mode drawing mode
   * @param fillShape true for filled, false for non-filled
   */
  public void setToolMode(int mode, boolean fillShape) {
    // Only rectangles, circles and polygons can be filled; every other mode draws a stroke only.
    switch (mode) {
      case MODE_RECTANGLE:
      case MODE_CIRCLE:
      case MODE_POLYGON:
        setPaintStyleFilled(mode, fillShape);
        break;
      default:
        setPaintStyleFilled(mode, false);
        break;
    }
    if (this.mode != mode) {
      // Runs before this.mode changes, so the closing segment is still created in polygon mode.
      if (this.mode == MODE_POLYGON && drawingPolygon) {
        closePolygon();
      }
    }
    this.mode = mode;
    // The polygon state is reset even when the mode is unchanged, so selecting polygon mode again
    // starts a fresh chain.
    drawingPolygon = false;
    polygonMoved = false;
    pointX = -1;
    pointY = -1;
    pointAnchorX = -1;
    pointAnchorY = -1;
    invalidate();
  }

  /**
   * Writes what restoreState reads: the history index, then the paints, then the paths. Only the
   * visible entries are written, so undone paths do not come back.
   */
  public void saveState(ObjectOutputStream oos) throws IOException {
    oos.writeInt(historyIndex);
    oos.writeObject(new ArrayList<SerializablePaint>(paints.subList(0, historyIndex)));
    oos.writeObject(new ArrayList<SerializableTypedPath>(paths.subList(0, historyIndex)));
  }

  /**
   * Reads in the order saveState writes. If the stored index disagrees with the path count, the
   * path list wins and paints are trimmed to match. Polygon and freehand state are not restored.
   */
  public void restoreState(ObjectInputStream ois)
      throws IOException,
      ClassNotFoundException {
    historyIndex = ois.readInt();
    paints = (List<SerializablePaint>) ois.readObject();
    paths = (List<SerializableTypedPath>) ois.readObject();
    if (paths != null && historyIndex != paths.size()) {
      historyIndex = paths.size();
      while (paints.size() > paths.size()) {
        paints.remove(paints.size() - 1);
      }
    }
  }

  /**
   * Called with the view after touch-up, clear, undo and redo.
   */
  public static interface ChangeListener {
    void onChanged(CanvasView view);
  }

}
