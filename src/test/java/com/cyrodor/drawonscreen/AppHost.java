package com.cyrodor.drawonscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/**
 * The phone's part of a start, which Robolectric leaves out: it creates the real MainService
 * that MainActivity starts and hands its binder to MainActivity's bind. Then MainActivity runs
 * from the given intent as the launcher would start it.
 */
public class AppHost {

	/** The MainActivity of the last launch. */
	public static MainActivity activity;

	public static MainService launch(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		MainService service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), service.onBind(intent));
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return service;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The windows on the screen, bottom to top. */
	public static List<View> windows() {
		WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
	}
}
