package com.cyrodor.drawonscreen;

import android.graphics.Path;
import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Path that remembers its drawing mode, its start and last point, whether it is the segment
 * that closes a polygon, and a stroke index.
 * Every moveTo, lineTo, addRect, addOval and addPath since the last reset is kept as a list of
 * operations, which is what is stored; reading it back replays them.
 */
public class SerializableTypedPath extends Path implements Serializable {

	/**
	 * Fixed, so stored paths stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 4183574012598301517L;

	/**
	 * These codes are stored as the first float of each operation; renumbering them breaks paths
	 * already stored.
	 */
	private static final int MOVE = 0;
	private static final int LINE = 1;
	private static final int RECT = 2;
	private static final int OVAL = 3;

	private int mode;
	/**
	 * -1 until a stroke index is set.
	 */
	private int index = -1;
	private boolean flag;
	/**
	 * Only the first moveTo after a reset sets the start point.
	 */
	private boolean started;
	private float startX;
	private float startY;
	private float lastX;
	private float lastY;
	/**
	 * Each entry is a code followed by its arguments; RECT and OVAL add left, top, right, bottom
	 * and the direction's ordinal. Path itself is not serializable, so its no-argument constructor
	 * runs on reading and leaves it empty.
	 */
	private ArrayList<float[]> operations = new ArrayList<float[]>();

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isClosingSegment() {
		return flag;
	}

	public void setClosingSegment(boolean flag) {
		this.flag = flag;
	}

	public float getStartX() {
		return startX;
	}

	public float getStartY() {
		return startY;
	}

	public float getLastX() {
		return lastX;
	}

	public float getLastY() {
		return lastY;
	}

	@Override
	public void reset() {
		super.reset();
		// The list must match the path, and the next moveTo becomes the start again. The last
		// point is left as it was.
		operations.clear();
		started = false;
	}

	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		operations.add(new float[] {MOVE, x, y});
		if (!started) {
			started = true;
			startX = x;
			startY = y;
		}
		lastX = x;
		lastY = y;
	}

	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x, y);
		operations.add(new float[] {LINE, x, y});
		lastX = x;
		lastY = y;
	}

	@Override
	public void addRect(float left, float top, float right, float bottom, Direction dir) {
		super.addRect(left, top, right, bottom, dir);
		// The direction is stored by its ordinal in Path.Direction.
		operations.add(new float[] {RECT, left, top, right, bottom, dir.ordinal()});
	}

	@Override
	public void addOval(RectF oval, Direction dir) {
		super.addOval(oval, dir);
		operations.add(new float[] {OVAL, oval.left, oval.top, oval.right, oval.bottom, dir.ordinal()});
	}

	/**
	 * The added path is kept as the line segments that approximate it, which is exact for the
	 * straight-edged heads that are added here. Start and last point stay those of this path.
	 */
	@Override
	public void addPath(Path src) {
		super.addPath(src);
		// Path.approximate gives triples of fraction, x and y with at most 0.5 px error. Two
		// points in a row with the same fraction mark a jump to a new contour, which is stored as
		// a move.
		float[] points = src.approximate(0.5f);
		for (int i = 0; i < points.length; i += 3) {
			boolean jump = i == 0 || points[i] == points[i - 3];
			operations.add(new float[] {jump ? MOVE : LINE, points[i + 1], points[i + 2]});
		}
	}

	/**
	 * The replay goes through super, so the overridden methods do not add to the list being
	 * iterated; adding would throw ConcurrentModificationException. Start and last point keep
	 * their stored values.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		for (float[] op : operations) {
			// Unknown codes are skipped.
			switch ((int) op[0]) {
				case MOVE:
					super.moveTo(op[1], op[2]);
					break;
				case LINE:
					super.lineTo(op[1], op[2]);
					break;
				case RECT:
					super.addRect(op[1], op[2], op[3], op[4], Direction.values()[(int) op[5]]);
					break;
				case OVAL:
					super.addOval(new RectF(op[1], op[2], op[3], op[4]), Direction.values()[(int) op[5]]);
					break;
			}
		}
	}
}
