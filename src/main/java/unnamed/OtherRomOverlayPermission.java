package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Overlay permission on the other vendor systems: the app's page in the system settings, which leads to their switch.
 */
public class OtherRomOverlayPermission {

	public static boolean checkPermission(Context context) {
		return RomDetector.checkOverlayOp(context);
	}

	public static void applyPermission(Context context) {
		// Opens the app's details directly; this is also the screen that openSettings falls back
		// to.
		RomDetector.openSettings(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())));
	}
}
