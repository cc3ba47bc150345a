/*
 * Covers leaving the app: the exit button and the "452" launch extra, the rating dialog that steps
 * in after many taps, and the timing of ads when the drawing is hidden. The tests share the app's
 * preferences file "C1", reading and seeding its keys directly. The start helper closes the launch
 * window only when the help content is there, so it also fits starts that show something else.
 * assertExited bundles the checks a finished exit must pass: the service has stopped itself and
 * left the foreground, the activity's static connection is cleared, and a connection has been
 * unbound.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.cyrodor.drawonscreen_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the app uses, so values the test commits are seen by the app and
	 * the app's writes can be read here.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("C1", Context.MODE_PRIVATE);
	private MainService service;

	private void start() {
		service = AppHost.launch(new Intent(app, MainActivity.class));
		// The help window only appears on some starts, so the close click is made only when its
		// content is present.
		if (AppHost.find(R.id.help_draw_type) != null) {
			AppHost.click(R.id.button_close_window);
		}
	}

	private static View toolbar() {
		return AppHost.find(R.id.toolButtonsLayout).getRootView();
	}

	private int adsShown() {
		// 0 when the key was never written, so a fresh install counts as no ads shown.
		return prefs.getInt("430", 0);
	}

	private void assertExited() {
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertNull(MainActivity.serviceConnection);
		// A non-empty list means some service connection was unbound during the exit.
		assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
	}

	@Test
	public void exitShowsTheReadyAdThenClearsTheDrawingStoresTheTapsAndStops() {
		start();
		// A stroke and a text sticker are added first, so the exit's clearing of the canvas and
		// the sticker can be seen.
		AppHost.drag(service.canvasView, 20, 20, 60, 20, 60, 20);
		AppHost.click(R.id.textButton);
		((EditText) AppHost.find(R.id.editText)).setText("Bye");
		AppHost.click(R.id.editTextOkButton);
		AppHost.click(R.id.dialogOkButton);

		AppHost.click(R.id.exitButton);

		assertEquals(1, adsShown());
		assertExited();
		// The default -1 tells an unwritten key apart from a stored 0; after one exit click the
		// key holds 1.
		assertEquals(1, prefs.getInt("110", -1));
		assertFalse(service.canvasView.canUndo());
		assertNull(AppHost.sticker(service));
		assertEquals(View.GONE, toolbar().getVisibility());
	}

	@Test
	public void extra452ShowsTheReadyAdAndExits() {
		start();

		// A second launch carrying the boolean extra "452" must take the same path as the exit
		// button, including the ad.
		AppHost.open(new Intent(app, MainActivity.class).putExtra("452", true));

		assertEquals(1, adsShown());
		assertExited();
	}

	@Test
	public void afterMoreThanTwentyTapsTheRatingComesBeforeTheExitAndLaterGoesOn() {
		start();
		// 21 clicks puts the count past twenty, so the exit shows the rating dialog instead of
		// stopping at once.
		for (int i = 0; i < 21; i++) {
			AppHost.click(R.id.hideDrawingButton);
		}
		AppHost.click(R.id.exitButton);

		assertEquals(app.getString(R.string.ratingMsg), ((android.widget.TextView) AppHost.find(R.id.dialogSmallContent)).getText().toString());
		assertFalse(shadowOf(service).isStoppedBySelf());
		// Cancelling the rating lets the exit finish, leaves "170" false and removes the dialog.
		AppHost.click(R.id.cancelRating);

		assertExited();
		assertFalse(prefs.getBoolean("170", false));
		assertNull(AppHost.find(R.id.cancelRating));
	}

	@Test
	public void closingTheRatingOrBackGoesOnWithTheExit() {
		// Pass 0 closes the rating dialog with its close button and pass 1 uses Back; the
		// preferences carry over between passes.
		for (int back = 0; back < 2; back++) {
			start();
			for (int i = 0; i < 21; i++) {
				AppHost.click(R.id.hideDrawingButton);
			}
			AppHost.click(R.id.exitButton);
			// The view is held before it is closed so that isShown can be checked once it is gone.
			View close = AppHost.find(R.id.button_close_window);
			if (back == 0) {
				AppHost.click(R.id.button_close_window);
			} else {
				// Back is dispatched to the dialog's root view, and idle then runs any work that
				// was posted.
				close.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				AppHost.idle();
			}

			assertExited();
			assertFalse(close.isShown());
		}
	}

	@Test
	public void aStartAfterMoreThanTwentyTapsAsksForTheRatingAndRateOpensTheStore() {
		// commit writes synchronously, so the launch already sees 25 and asks for the rating on
		// start.
		prefs.edit().putInt("110", 25).commit();
		start();
		assertFalse(shadowOf(service).isStoppedBySelf());
		// Earlier started activities are dropped so that the next one read is the store intent
		// alone.
		shadowOf(app).clearNextStartedActivities();

		AppHost.click(R.id.okRating);

		assertTrue(prefs.getBoolean("170", false));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.cyrodor.drawonscreen_free"), store.getData());
		// Rating hides the panel that holds the canvas but keeps the service running.
		assertEquals(View.GONE, ((View) service.canvasView.getParent()).getVisibility());
		assertFalse(shadowOf(service).isStoppedBySelf());
	}

	/** The service's clock is the phone's, which the test moves on. */
	@Test
	@Config(instrumentedPackages = "com.cyrodor.drawonscreen")
	public void hidingTheDrawingShowsAnAdOnlyWhenThreeMinutesHavePassed() {
		start();
		// 179 s is one second short of three minutes, so neither the hide click nor the show click
		// that follows counts an ad.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(179));
		AppHost.click(R.id.hideDrawingButton);
		assertEquals(0, adsShown());
		AppHost.click(R.id.hideDrawingButton);

		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// At 180 s the hide click shows the single ad, yet the toolbar stays visible; two more
		// clicks with no time passed add none.
		AppHost.click(R.id.hideDrawingButton);

		assertEquals(1, adsShown());
		assertEquals(View.VISIBLE, toolbar().getVisibility());
		AppHost.click(R.id.hideDrawingButton);
		AppHost.click(R.id.hideDrawingButton);
		assertEquals(1, adsShown());
	}
}
