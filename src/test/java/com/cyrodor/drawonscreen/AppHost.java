package com.cyrodor.drawonscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.cyrodor.drawonscreen_free.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import unnamed.ScreenRecorder;
import unnamed.StickerView;
import unnamed.StoragePaths;

/**
 * The phone's part of a start, which Robolectric leaves out: it creates the real MainService
 * that MainActivity starts and hands its binder to MainActivity's bind. Then MainActivity runs
 * from the given intent as the launcher would start it.
 */
public class AppHost {

	/** The MainActivity of the last launch, and the connection that it made. */
	public static MainActivity activity;
	/**
	 * The activity's own connection, which open() wraps.
	 */
	public static ServiceConnection connection;

	public static MainService launch(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// A new process holds no recorder from an earlier start.
		ScreenRecorder.getInstance(app, StoragePaths.recordingDir).release();
		// Start flags 0 and start id 1.
		MainService service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
		// Every bind to MainService in this application gets the binder from onBind.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(intent));
		open(intent);
		return service;
	}

	/**
	 * MainActivity started by this intent while the service runs. As the platform's service
	 * dispatcher does, a connection bound again to the same service hears onServiceConnected once.
	 */
	public static void open(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
		// Swapped in before setup(), which creates the activity and makes its bind through this
		// field.
		final ServiceConnection connection = AppHost.connection = MainActivity.serviceConnection;
		MainActivity.serviceConnection = new ServiceConnection() {
			private boolean connected;

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Repeat connections to the same service are dropped until a disconnect.
				if (!connected) {
					connected = true;
					connection.onServiceConnected(name, binder);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				connected = false;
				connection.onServiceDisconnected(name);
			}
		};
		activity = controller.setup().get();
		idle();
	}

	public static void idle() {
		// Runs the work posted to the main thread, so clicks, binds and redraws complete before
		// the test looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view with this id in the topmost window that holds one. */
	public static View find(int id) {
		List<View> windows = windows();
		// Searched from the top down, so a dialog's view wins over one with the same id beneath
		// it.
		for (int i = windows.size() - 1; i >= 0; i--) {
			View view = windows.get(i).findViewById(id);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	public static void click(int id) {
		find(id).performClick();
		idle();
	}

	/** Saturated, bright red (from a hue of 0) at the top right of the topmost colour picker's square. */
	public static void pickRed() {
		View picker = find(R.id.colorPickerView);
		// A quarter of the height from the right is the square's right edge (a sixth for the bar
		// plus a twelfth of gap), giving saturation 1; y 0 gives brightness 1.
		float x = picker.getWidth() - picker.getHeight() / 4f;
		// Down and up at the same point.
		drag(picker, x, 0, x, 0);
	}

	/** The pen settings dialog from the toolbar: a line type, the fill box ticked or not, OK. */
	public static void choosePen(int lineTypeButton, boolean fill) {
		click(R.id.drawTypeButton);
		click(lineTypeButton);
		// A click only toggles the box, so it is clicked only when its state differs.
		if (fill != ((CheckBox) find(R.id.fillCheckBox)).isChecked()) {
			click(R.id.fillCheckBox);
		}
		click(R.id.penSettingOkButton);
	}

	/** A finger put down at the first point, moved through the next ones and lifted at the last. */
	public static void drag(View view, float... points) {
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i += 2) {
			// The first pair is a down, the last an up and the others moves; a single pair gives
			// only a down. Events are 20 ms apart.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(time, time + i * 10, action, points[i], points[i + 1], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		idle();
	}

	/** The view as the screen shows it. */
	public static Bitmap draw(View view) {
		// The view must already be laid out; createBitmap throws on a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The first text sticker on the service's drawing panel. */
	public static StickerView sticker(MainService service) {
		// Stickers are siblings of canvasView in its parent.
		ViewGroup panel = (ViewGroup) service.canvasView.getParent();
		for (int i = 0; i < panel.getChildCount(); i++) {
			if (panel.getChildAt(i) instanceof StickerView) {
				return (StickerView) panel.getChildAt(i);
			}
		}
		return null;
	}

	/** The windows on the screen, bottom to top. */
	public static List<View> windows() {
		WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// Robolectric's window manager keeps the added views in order.
		return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
	}
}
