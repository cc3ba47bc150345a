/*
 * Checks overlay access through the shared app-operation check and asks for it by opening a
 * settings activity by class name, or the app's details page where that activity is missing.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Overlay permission on 360's system: its overlay settings screen.
 */
public class Rom360OverlayPermission {

	public static boolean checkPermission(Context context) {
		return RomDetector.checkOverlayOp(context);
	}

	public static void applyPermission(Context context) {
		Intent intent = new Intent();
		intent.setClassName("com.android.settings", "com.android.settings.Settings$OverlaySettingsActivity");
		RomDetector.openSettings(context, intent);
	}
}
