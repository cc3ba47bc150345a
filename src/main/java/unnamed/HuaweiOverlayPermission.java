package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Overlay permission on Huawei's EMUI: the system manager's floating window list.
 */
public class HuaweiOverlayPermission {

	/**
	 * The same app-operation check as every vendor; only the settings screen differs.
	 */
	public static boolean checkPermission(Context context) {
		return RomDetector.checkOverlayOp(context);
	}

	public static void applyPermission(Context context) {
		Intent intent = new Intent();
		// Where this activity is missing, openSettings shows the app's details instead.
		intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
		RomDetector.openSettings(context, intent);
	}
}
