/*
 * Checks the launcher start as a whole. Launching MainActivity must start MainService and show the
 * overlay-permission message. Two overlay windows of type TYPE_SYSTEM_ALERT must appear: first the
 * panel holding the canvas, then the visible toolbar. The toolbar must have 13 buttons, and the
 * foreground notification must carry the app name and three actions.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyrodor.drawonscreen_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherTapStartsServiceWithPanelToolbarAndNotification() {
		Application app = RuntimeEnvironment.getApplication();
		MainService service = AppHost.launch(new Intent(app, MainActivity.class));

		assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.flow_view_permission_request),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The order counts: index 0 must be the panel with the CanvasView and index 1 the toolbar.
		List<View> windows = AppHost.windows();
		View panel = windows.get(0);
		View toolbar = windows.get(1);
		assertTrue(panel.findViewById(R.id.canvasView) instanceof CanvasView);
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) panel.getLayoutParams()).type);
		assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, ((WindowManager.LayoutParams) toolbar.getLayoutParams()).type);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		// Adding or removing a toolbar button changes this count.
		assertEquals(13, ((ViewGroup) toolbar.findViewById(R.id.toolButtonsLayout)).getChildCount());

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(3, notification.actions.length);
		// The screenshot action must be the third, at index 2.
		assertEquals(app.getString(R.string.screenshot), notification.actions[2].title.toString());
	}
}
