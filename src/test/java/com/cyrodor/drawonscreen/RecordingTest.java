/*
 * Drives the screen-recording flow from start to finish under Robolectric. Each test opens
 * MainActivity with extra "451" and answers the capture-consent request that the activity starts
 * for a result. It then inspects the static fields of the CaptureDevice shadow, the notification
 * with id 102, and the dialog shown after stopping. askToRecord is the shared setup and runs first
 * in every test, because it resets CaptureDevice and relaunches the app. recording() reads the
 * notification back from the NotificationManager shadow and returns null once that notification is
 * cancelled.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.cyrodor.drawonscreen_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.StoragePaths;

/**
 * Installing CaptureDevice and CaptureDevice.Frames as shadows lets the tests read what the app
 * asked of the capture classes from CaptureDevice's static fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureDevice.class, CaptureDevice.Frames.class})
public class RecordingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The recording asked for through extra 451, and the user's answer to the capture dialog. */
	private Activity askToRecord(int answer) {
		CaptureDevice.reset();
		AppHost.launch(new Intent(app, MainActivity.class));
		// Closes the window that the first launch shows, so the second intent reaches an app that
		// is already running with its toolbar.
		AppHost.click(R.id.button_close_window);
		AppHost.open(new Intent(app, MainActivity.class).putExtra("451", true));
		Activity activity = AppHost.activity;
		// The activity must already have started the consent screen for a result. Replying to that
		// same intent routes the answer into the activity's result handling. Consent data is given
		// only for RESULT_OK; a refusal carries no data.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, answer, answer == Activity.RESULT_OK ? CaptureDevice.consent() : null);
		// Lets the work posted by the result handling run before the caller asserts anything.
		AppHost.idle();
		return activity;
	}

	private Notification recording() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(102);
	}

	@Test
	public void extra451RecordsUntilTheStopActionThenShowsTheVideo() throws Exception {
		askToRecord(Activity.RESULT_OK);

		// The capture surface is expected at 600 by 800.
		assertNotNull(CaptureDevice.surface);
		assertEquals(600, CaptureDevice.width);
		assertEquals(800, CaptureDevice.height);
		Notification recording = recording();
		assertEquals(R.drawable.notification_icon, recording.getSmallIcon().getResId());
		assertFalse(CaptureDevice.stopped);

		// Sending the PendingIntent of the first notification action acts as the user's stop tap;
		// idle then lets the app handle it.
		recording.actions[0].actionIntent.send();
		AppHost.idle();

		assertTrue(CaptureDevice.stopped);
		assertNull(recording());
		assertEquals(app.getString(R.string.videoCapturedTitle), ((TextView) AppHost.find(R.id.dialogTitle)).getText().toString());
		String message = ((TextView) AppHost.find(R.id.dialogSmallContent)).getText().toString();
		// The dialog wraps the path in one extra character on each side. substring(1, length - 1)
		// strips them; a 30-character message yields characters 1 to 28.
		String path = message.substring(1, message.length() - 1);
		assertTrue(path.startsWith(StoragePaths.recordingDir));
		assertTrue(path.endsWith(".mp4"));
		AppHost.click(R.id.buttonShareFile);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("video/mp4", share.getType());
		// The shared URI must be built from exactly the path the dialog showed.
		assertEquals(Uri.parse("file://" + path), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aStopWhilePenSettingsAreOpenStillShowsTheVideo() throws Exception {
		askToRecord(Activity.RESULT_OK);
		// Opening pen settings before stopping checks that the capture dialog still appears and
		// that the settings panel is gone afterwards.
		AppHost.click(R.id.drawTypeButton);

		recording().actions[0].actionIntent.send();
		AppHost.idle();

		assertEquals(app.getString(R.string.videoCapturedTitle), ((TextView) AppHost.find(R.id.dialogTitle)).getText().toString());
		assertNotNull(AppHost.find(R.id.buttonShareFile));
		assertNull(AppHost.find(R.id.penSettingOkButton));
	}

	@Test
	public void refusedConsentStartsNoRecording() {
		Activity activity = askToRecord(Activity.RESULT_CANCELED);

		// No broadcast of any kind may carry the start-recording action, whatever order the
		// broadcasts were sent in.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			assertFalse("com.cyrodor.screen_rec.RECORD_START".equals(sent.getAction()));
		}
		assertNull(recording());
		assertTrue(activity.isFinishing());
	}
}
