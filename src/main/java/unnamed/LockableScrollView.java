/*
 * A horizontal scroll view whose scrolling a caller can switch off with setScrollingEnabled. While
 * it is off, the view stops taking touches away from its children and rejects the down event;
 * otherwise it defers to HorizontalScrollView.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class LockableScrollView extends HorizontalScrollView {

	private boolean scrollingEnabled = true;

	public LockableScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!scrollingEnabled) {
			return false;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		// Only ACTION_DOWN is gated; every later event still goes to the parent class.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (scrollingEnabled) {
					result = super.onTouchEvent(ev);
				} else {
					result = false;
				}
				break;
			default:
				result = super.onTouchEvent(ev);
				break;
		}
		return result;
	}

	public void setScrollingEnabled(boolean enabled) {
		this.scrollingEnabled = enabled;
	}
}
