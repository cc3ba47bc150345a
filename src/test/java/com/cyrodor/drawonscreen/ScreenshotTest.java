/*
 * Exercises the screenshot path. The toolbar button shows a tip, hides the toolbar and starts
 * MainActivity with extra "450". The test opens that intent itself, answers the consent request
 * and feeds a known bitmap through CaptureDevice.show. It then polls until the result dialog
 * appears. Afterwards it reads back the JPEG written under StoragePaths.screenshotDir, the record
 * passed to CaptureDevice.Gallery, and the share and open intents. A refused consent must bring
 * the toolbar back and leave the folder empty.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.cyrodor.drawonscreen_free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import unnamed.StoragePaths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CaptureDevice.class, CaptureDevice.Frames.class})
public class ScreenshotTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainService service;

	@Before
	public void start() {
		// CaptureDevice is reset and the gallery hook installed before launch, so that both see
		// every capture the test causes.
		CaptureDevice.reset();
		CaptureDevice.Gallery.install();
		service = AppHost.launch(new Intent(app, MainActivity.class));
		AppHost.click(R.id.button_close_window);
		// Clears the activities the launch itself started, so that getNextStartedActivity returns
		// only those that follow.
		shadowOf(app).clearNextStartedActivities();
	}

	private static View toolbar() {
		return AppHost.find(R.id.toolButtonsLayout).getRootView();
	}

	/** The system asks for consent to capture; the user reads it and answers. */
	private void answerCapture(boolean allow) throws InterruptedException {
		Thread.sleep(300);
		Activity activity = AppHost.activity;
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? CaptureDevice.consent() : null);
		AppHost.idle();
	}

	// Polls up to 100 times at 50 ms each, so about five seconds at most, and idles the looper
	// each round. On timeout it returns quietly, so the caller must assert visibility itself.
	private static void waitFor(View view) throws InterruptedException {
		for (int i = 0; i < 100 && view.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			AppHost.idle();
		}
	}

	@Test
	public void toolbarButtonCapturesTheScreenIntoAJpegAndShowsTheResult() throws Exception {
		AppHost.click(R.id.screenshotButton);
		// Ticking the box stores true under "180" in "C1", which the next assertion checks.
		AppHost.click(R.id.showAgainCheckBox);
		AppHost.click(R.id.dialogOkButton);
		assertTrue(app.getSharedPreferences("C1", Context.MODE_PRIVATE).getBoolean("180", false));
		assertEquals(View.GONE, toolbar().getVisibility());
		Intent capture = shadowOf(app).getNextStartedActivity();
		// Robolectric does not start activities by itself, so the capture intent, marked with
		// extra "450", is opened by hand.
		assertTrue(capture.getBooleanExtra("450", false));
		AppHost.open(capture);
		answerCapture(true);

		View panel = (View) service.canvasView.getParent();
		// The frame matches the drawing panel's size and is filled with 0xFF3366CC, with one white
		// pixel at (10, 10).
		Bitmap screen = Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), Bitmap.Config.ARGB_8888);
		screen.eraseColor(0xFF3366CC);
		screen.setPixel(10, 10, 0xFFFFFFFF);
		CaptureDevice.show(screen);
		// This loop polls the same way as waitFor, but it waits for the share button, which exists
		// only once the result dialog is up.
		for (int i = 0; i < 100 && AppHost.find(R.id.buttonShareFile) == null; i++) {
			Thread.sleep(50);
			AppHost.idle();
		}
		String message = ((TextView) AppHost.find(R.id.dialogSmallContent)).getText().toString();
		String path = message.substring(1, message.length() - 1);
		assertTrue(path.startsWith(StoragePaths.screenshotDir));
		byte[] jpeg = Files.readAllBytes(new File(path).toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(panel.getWidth(), shot.getWidth());
		assertEquals(panel.getHeight(), shot.getHeight());
		// JPEG is lossy, so channels are compared within 8. Red at (200, 200), far from the white
		// pixel, must be about 0x33. Blue at the right edge must be about 0xCC.
		assertEquals(0x33, (shot.getPixel(200, 200) >> 16) & 0xFF, 8);
		assertEquals(0xCC, shot.getPixel(shot.getWidth() - 1, 200) & 0xFF, 8);
		assertTrue(CaptureDevice.stopped);
		// The gallery record must carry the same file path and the JPEG MIME type.
		assertEquals(path, CaptureDevice.Gallery.added.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("image/jpeg", CaptureDevice.Gallery.added.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals(View.VISIBLE, toolbar().getVisibility());
		// The tick may turn visible later than the dialog appears, so it is polled before the
		// check.
		View tick = AppHost.find(R.id.tickView);
		waitFor(tick);
		assertEquals(View.VISIBLE, tick.getVisibility());

		View share = AppHost.find(R.id.buttonShareFile);
		// Open is clicked before share because getNextStartedActivity returns the most recently
		// started intent first. The share intent therefore comes out first and the view intent
		// second.
		AppHost.find(R.id.buttonOpenFile).performClick();
		share.performClick();
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/jpeg", sent.getType());
		assertEquals(Uri.parse("file://" + path), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("file://" + path), view.getData());
	}

	@Test
	public void refusedCaptureRestoresTheToolbarAndWritesNothing() throws Exception {
		AppHost.click(R.id.screenshotButton);
		AppHost.click(R.id.dialogOkButton);
		assertEquals(View.GONE, toolbar().getVisibility());
		AppHost.open(shadowOf(app).getNextStartedActivity());
		answerCapture(false);

		assertEquals(View.VISIBLE, toolbar().getVisibility());
		File folder = new File(StoragePaths.screenshotDir);
		// Passes whether the folder was never created or exists but is empty.
		assertFalse(folder.exists() && folder.list().length > 0);
		assertTrue(AppHost.activity.isFinishing());
	}
}
