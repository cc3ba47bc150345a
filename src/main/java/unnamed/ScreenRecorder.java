/*
 * Records the screen as a process-wide singleton. setMediaProjection must be called first; start
 * then sets up a MediaRecorder whose input surface a mirroring virtual display fills, and shows a
 * notification. stop finishes the file, and end releases the recorder, the display and the
 * projection and removes the notification. Because end also stops the projection and clears it,
 * every recording after that needs a new setMediaProjection. onConfigurationChanged keeps the
 * orientation that start uses to turn the size.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the screen that a MediaProjection mirrors into an mp4 file in its folder. While it
 * records, a notification with a stop action is shown; the action broadcasts RECORD_STOP.
 */
public class ScreenRecorder {

	private static final String logTag = ScreenRecorder.class.getName();
	private static final int NOTIFICATION_ID = 102;
	private static ScreenRecorder instance;

	private final Context context;
	private final String folder;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ENGLISH);
	private MediaProjection mediaProjection;
	private MediaRecorder mediaRecorder;
	private VirtualDisplay virtualDisplay;
	private String outputPath;
	private int orientation;

	private ScreenRecorder(Context context, String folder) {
		this.context = context;
		this.folder = folder;
		orientation = context.getResources().getConfiguration().orientation;
	}

	/**
	 * Only the first call's folder is kept; later calls get the existing recorder whatever they
	 * pass.
	 */
	public static synchronized ScreenRecorder getInstance(Context context, String folder) {
		if (instance == null) {
			// Keeping the application context means the singleton holds no reference to the
			// caller's activity.
			instance = new ScreenRecorder(context.getApplicationContext(), folder);
		}
		return instance;
	}

	public void setMediaProjection(MediaProjection mediaProjection) {
		this.mediaProjection = mediaProjection;
	}

	/**
	 * Starts a recording at the given bit rate in Mbit/s and size ("WxH", turned to match the
	 * screen's orientation). Without a projection, or while recording, nothing happens.
	 */
	public void start(int bitRateMbps, int notificationIcon, String size) {
		if (mediaProjection == null || mediaRecorder != null) {
			return;
		}
		String[] sides = size.split("x");
		int width = Integer.parseInt(sides[0].trim());
		int height = Integer.parseInt(sides[1].trim());
		// If the orientation and the size's shape disagree, width and height are swapped; for
		// example "1920x1080" in portrait becomes 1080 by 1920.
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE) != (width > height)) {
			int side = width;
			width = height;
			height = side;
		}
		new File(folder).mkdirs();
		// The folder is joined without a separator, so it must end in "/", as the paths in
		// StoragePaths do.
		outputPath = folder + "recording_" + dateFormat.format(new Date()) + ".mp4";
		mediaRecorder = new MediaRecorder();
		try {
			// The MediaRecorder setters run in the order it requires: source, then format, then
			// encoder, size and rate, and prepare before getSurface.
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setVideoSize(width, height);
			mediaRecorder.setVideoFrameRate(30);
			// This turns Mbit/s into bit/s, so 8 becomes 8,000,000.
			mediaRecorder.setVideoEncodingBitRate(bitRateMbps * 1000000);
			mediaRecorder.setOutputFile(outputPath);
			mediaRecorder.prepare();
			// The display is created only after prepare, because the recorder's surface exists
			// only then.
			virtualDisplay = mediaProjection.createVirtualDisplay("screen_recorder", width, height,
					context.getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
					mediaRecorder.getSurface(), null, null);
			mediaRecorder.start();
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
			// end releases whatever was created so far and sets mediaRecorder back to null, so a
			// later start is not blocked.
			end();
			return;
		}
		// The explicit package limits the stop broadcast to this app, and FLAG_CANCEL_CURRENT
		// replaces any pending intent left from an earlier recording.
		PendingIntent stop = PendingIntent.getBroadcast(context, 0,
				new Intent("com.cyrodor.screen_rec.RECORD_STOP").setPackage(context.getPackageName()),
				PendingIntent.FLAG_CANCEL_CURRENT);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(notificationIcon).setContentTitle(context.getString(R.string.recording)).setContentIntent(stop);
		builder.addAction(notificationIcon, context.getString(R.string.stop), stop);
		notificationManager().notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Ends the recording, so the file at getOutputPath is complete, and ends the projection.
	 */
	public void stop() {
		if (mediaRecorder != null) {
			try {
				// MediaRecorder.stop throws if no frame arrived; the error is only logged, and
				// cleanup still runs below.
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				Log.e(logTag, "recording stopped before any frame: " + e);
			}
		}
		end();
	}

	public String getOutputPath() {
		return outputPath;
	}

	/**
	 * Ends any recording; the next getInstance makes a new recorder.
	 */
	public void release() {
		stop();
		// The same class lock that guards getInstance is used here, so clearing the instance
		// cannot interleave with creating one.
		synchronized (ScreenRecorder.class) {
			instance = null;
		}
	}

	/**
	 * Each resource is checked for null and cleared after release, so end can run more than once,
	 * as stop and release both allow.
	 */
	private void end() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
		if (mediaProjection != null) {
			// A stopped projection cannot be reused, which is why it is dropped here.
			mediaProjection.stop();
			mediaProjection = null;
		}
		notificationManager().cancel(NOTIFICATION_ID);
	}

	public void onConfigurationChanged(Configuration configuration) {
		orientation = configuration.orientation;
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
