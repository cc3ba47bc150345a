/*
 * Launches the app the way the launcher does and composes what came up into one screen image. Each
 * overlay window is placed by its layout params, the visible ones are drawn onto a grey backdrop
 * in window order, and the result is saved as a PNG. It also prints each window's type, place and
 * size and the foreground notification with its actions. It asserts nothing; its output is the
 * file and the printed lines.
 */
package com.cyrodor.drawonscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/**
 * The app's start as a tap on the launcher icon: MainActivity with no extras. It writes the
 * screen with the windows that came up to target/screen.png and prints them and the notification.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherStart {

	@Test
	public void start() throws Exception {
		// ACTION_MAIN with CATEGORY_LAUNCHER is the intent a launcher sends.
		MainService service = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// The qualifiers fix the screen at 360x640 dp at xhdpi (2x), so the bitmap is 720x1280 px.
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Bitmap screen = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		// Stands for whatever lies behind the overlay windows, so transparent parts of a window
		// stay visible.
		canvas.drawColor(Color.rgb(120, 144, 156));
		System.out.println("Windows, bottom to top:");
		for (View window : AppHost.windows()) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
			// With LEFT gravity, params.x and params.y are taken as offsets from the top-left.
			// Otherwise the window is centred and offset, so a window 200 px wide with x 0 on the
			// 720 px screen lands at 260. Only the horizontal gravity decides this for both axes.
			boolean topLeft = (params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
			int x = topLeft ? params.x : (screen.getWidth() - window.getWidth()) / 2 + params.x;
			int y = topLeft ? params.y : (screen.getHeight() - window.getHeight()) / 2 + params.y;
			System.out.printf("  %s type %d at %d,%d size %dx%d%s%n", window.getClass().getSimpleName(), params.type, x, y,
					window.getWidth(), window.getHeight(), window.getVisibility() == View.VISIBLE ? "" : " (hidden)");
			// Hidden windows are listed but not drawn.
			if (window.getVisibility() == View.VISIBLE) {
				// save and restore keep one window's translate from shifting the next.
				canvas.save();
				canvas.translate(x, y);
				window.draw(canvas);
				canvas.restore();
			}
		}
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist; PNG is lossless, so the quality of 100 has no effect.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Notification notification = shadowOf(service).getLastForegroundNotification();
		System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		for (Notification.Action action : notification.actions) {
			System.out.println("  action: " + action.title);
		}
		System.out.println("Screen written to target/screen.png");
	}
}
