package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Overlay permission on MIUI: the app's page in the security centre's permission editor.
 */
public class MiuiOverlayPermission {

	public static boolean checkPermission(Context context) {
		return RomDetector.checkOverlayOp(context);
	}

	public static void applyPermission(Context context) {
		Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
		intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
		// This extra selects this app's page; where the activity is missing, openSettings shows
		// the app's details.
		intent.putExtra("extra_pkgname", context.getPackageName());
		RomDetector.openSettings(context, intent);
	}
}
