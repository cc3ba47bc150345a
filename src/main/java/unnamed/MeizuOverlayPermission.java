package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Overlay permission on Meizu's Flyme: the app's page in the security app.
 */
public class MeizuOverlayPermission {

	public static boolean checkPermission(Context context) {
		return RomDetector.checkOverlayOp(context);
	}

	public static void applyPermission(Context context) {
		Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
		intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
		// This extra tells the security app which app's page to open.
		intent.putExtra("packageName", context.getPackageName());
		RomDetector.openSettings(context, intent);
	}
}
