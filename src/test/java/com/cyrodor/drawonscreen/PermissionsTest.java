/*
 * Checks the runtime-permission step at first start. The dialog names only the permissions not yet
 * granted, in the order of PERMISSIONS, and its OK button requests exactly those with request code
 * 200. When every permission is granted, no dialog appears at all. The overlay permission is
 * allowed before each test, so the overlay prompt seen in LaunchTest is not the dialog read here.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

	/**
	 * The expected request below picks entries from this array by index, so its order must match
	 * the order the app asks in.
	 */
	static final String[] PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_PHONE_STATE", "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
			"android.permission.ACCESS_WIFI_STATE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WAKE_LOCK",
			"android.permission.VIBRATE", "com.android.vending.BILLING"};

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void allowOverlay() {
		ShadowSettings.setCanDrawOverlays(true);
	}

	@Test
	public void firstStartNamesTheMissingPermissionsAndOkRequestsThem() {
		// INTERNET and WAKE_LOCK (indexes 2 and 6) are granted, so they drop out of both the
		// message and the request, leaving 0, 1, 3, 4, 5, 7 and 8.
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.WAKE_LOCK");
		AppHost.launch(new Intent(app, MainActivity.class));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You need to grant access to Write on storage, Phone state, Network state, Wifi state, Read storage, "
				+ "Vibrate, Billing", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// performClick only posts the request, so idle runs it before the last request is read.
		AppHost.idle();

		ShadowActivity.PermissionsRequest request = shadowOf(AppHost.activity).getLastRequestedPermission();
		assertEquals(200, request.requestCode);
		assertArrayEquals(new String[] {PERMISSIONS[0], PERMISSIONS[1], PERMISSIONS[3], PERMISSIONS[4], PERMISSIONS[5],
				PERMISSIONS[7], PERMISSIONS[8]}, request.requestedPermissions);
	}

	@Test
	public void noDialogWhenEveryPermissionIsGranted() {
		// With all nine granted, getLatestAlertDialog is null, which shows no dialog was created.
		shadowOf(app).grantPermissions(PERMISSIONS);
		AppHost.launch(new Intent(app, MainActivity.class));

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
