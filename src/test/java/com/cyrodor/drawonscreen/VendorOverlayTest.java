/*
 * Checks how the app decides whether it may draw over other apps, and where it sends the user when
 * it may not. Each test sets both the canDrawOverlays result and the app-op mode with code 24 for
 * this package. It grants PermissionsTest.PERMISSIONS and launches MainActivity. It then presses
 * the positive button of the resulting dialog through openSettings and checks the intent that
 * starts. The two sources disagree in each test, so the outcome shows which one decides for that
 * manufacturer. Swapping both and relaunching must then show no dialog.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.cyrodor.drawonscreen_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class VendorOverlayTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void setOverlayOp(int mode) {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// The mode is set for this process's uid and this package only.
		shadowOf(appOps).setMode(24, Process.myUid(), app.getPackageName(), mode);
	}

	/** Answers the overlay dialog with its first button, which opens the permission screen. */
	private Intent openSettings() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.flow_view_permission_request), shadowOf(dialog).getMessage().toString());
		// Clears earlier activities so that the returned intent is the one the button started.
		shadowOf(app).clearNextStartedActivities();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void elsewhereTheSystemSettingDecidesAndOkOpensItsOverlayScreen() {
		ShadowSettings.setCanDrawOverlays(false);
		setOverlayOp(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(PermissionsTest.PERMISSIONS);
		AppHost.launch(new Intent(app, MainActivity.class));

		Intent settings = openSettings();
		// For the default manufacturer the system overlay screen opens for this package through a
		// package: URI.
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
		assertEquals(Uri.parse("package:com.cyrodor.drawonscreen_free"), settings.getData());

		ShadowSettings.setCanDrawOverlays(true);
		// Resetting the dialog shadow first means a null result shows that the relaunch raised no
		// new dialog.
		ShadowAlertDialog.reset();
		AppHost.open(new Intent(app, MainActivity.class));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onMeizuItsOwnCheckDecidesAndOkOpensItsPermissionScreen() {
		ShadowBuild.setManufacturer("Meizu");
		ShadowSettings.setCanDrawOverlays(true);
		// Settings says allowed but the op is ignored. On Meizu a dialog still appears and opens
		// the vendor security screen with the package as an extra.
		setOverlayOp(AppOpsManager.MODE_IGNORED);
		shadowOf(app).grantPermissions(PermissionsTest.PERMISSIONS);
		AppHost.launch(new Intent(app, MainActivity.class));

		Intent meizu = openSettings();
		assertEquals("com.meizu.safe.security.SHOW_APPSEC", meizu.getAction());
		assertEquals("com.meizu.safe", meizu.getComponent().getPackageName());
		assertEquals("com.cyrodor.drawonscreen_free", meizu.getStringExtra("packageName"));

		setOverlayOp(AppOpsManager.MODE_ALLOWED);
		// With the op allowed and Settings saying no, no dialog appears, so on Meizu the op
		// decides.
		ShadowSettings.setCanDrawOverlays(false);
		ShadowAlertDialog.reset();
		AppHost.open(new Intent(app, MainActivity.class));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
