package unnamed;

import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;

/**
 * Tells the vendor systems that keep their own overlay permission apart, from the device's build
 * fields. Also holds what the vendor permission classes share.
 */
public class RomDetector {

	private static final String logTag = RomDetector.class.getName();

	/** AppOpsManager's operation number for drawing over other apps. */
	private static final int OP_SYSTEM_ALERT_WINDOW = 24;

	private static boolean manufacturerIs(String... names) {
		// String.valueOf turns a null field into "null". The root locale keeps lowercasing
		// independent of the user's language. Matching is by substring.
		String manufacturer = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.ROOT);
		for (String name : names) {
			if (manufacturer.contains(name)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isMiui() {
		return manufacturerIs("xiaomi");
	}

	public static boolean isMeizu() {
		// Flyme is also recognised from the build's display string, whatever the manufacturer.
		return manufacturerIs("meizu") || String.valueOf(Build.DISPLAY).toLowerCase(Locale.ROOT).contains("flyme");
	}

	public static boolean isHuawei() {
		return manufacturerIs("huawei");
	}

	public static boolean is360() {
		// "360" matches anywhere in the manufacturer's name.
		return manufacturerIs("qiku", "360");
	}

	/** Other vendors that switch overlays per app in their own permission manager. */
	public static boolean isOtherRom() {
		return manufacturerIs("oppo", "vivo");
	}

	/**
	 * The overlay operation's mode for this app, where the system keeps app operations (API 19
	 * and later); before that the manifest permission is enough.
	 */
	static boolean checkOverlayOp(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return true;
		}
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		try {
			// The form of checkOpNoThrow that takes an int operation is not in the public SDK, so
			// it is called by reflection.
			Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
					.invoke(appOps, OP_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
			// Only MODE_ALLOWED counts; default, ignored and errored modes all read as not
			// granted.
			return ((Integer) mode) == AppOpsManager.MODE_ALLOWED;
		} catch (Exception e) {
			Log.e(logTag, Log.getStackTraceString(e));
			// A failed check reads as not granted, so the caller asks for the permission.
			return false;
		}
	}

	/**
	 * Opens the vendor's permission screen, or this app's details in the system settings where
	 * the vendor's screen is missing.
	 */
	static void openSettings(Context context, Intent intent) {
		// The context may be a service or the application, which can start an activity only in a
		// new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
			details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// If the details screen is missing too, the exception reaches the caller.
			context.startActivity(details);
		}
	}
}
