/*
 * Checks the floating toolbar's buttons and dialogs against the panel, the foreground notification
 * and the "C1" preferences. Each test starts the app and closes the first window, then clicks
 * through AppHost. openWithExtra reopens MainActivity with one boolean extra, such as "420", "430"
 * or "440", and the test checks how the service reacts. Two tests create a second MainService to
 * check what a fresh start rebuilds from preferences. resource() reports, through Robolectric's
 * drawable shadow, which resource an ImageView's drawable came from.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyrodor.drawonscreen_free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolbarTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("C1", Context.MODE_PRIVATE);
	private MainService service;

	@Before
	public void start() {
		service = AppHost.launch(new Intent(app, MainActivity.class));
		AppHost.click(R.id.button_close_window);
	}

	private static View toolbar() {
		return AppHost.find(R.id.toolButtonsLayout).getRootView();
	}

	private View panel() {
		return (View) service.canvasView.getParent();
	}

	private static int resource(int imageViewId) {
		// Compares resource ids rather than drawables, so the check does not depend on how the
		// images render.
		return shadowOf(((ImageView) AppHost.find(imageViewId)).getDrawable()).getCreatedFromResId();
	}

	private Notification notification() {
		return shadowOf(service).getLastForegroundNotification();
	}

	private void openWithExtra(String extra) {
		AppHost.open(new Intent(app, MainActivity.class).putExtra(extra, true));
	}

	@Test
	public void hideDrawingButtonAndThePenActionHideAndShowThePanel() {
		AppHost.click(R.id.hideDrawingButton);
		// Hiding must change four things together: the panel is GONE, the icon is ic_hide_drawing,
		// the notification says tapToShow, and the first action reads enable_draw. Extra "430"
		// must reverse all four.
		assertEquals(View.GONE, panel().getVisibility());
		assertEquals(R.drawable.ic_hide_drawing, resource(R.id.hideDrawingButton));
		assertEquals(app.getString(R.string.tapToShow), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.enable_draw), notification().actions[0].title.toString());

		openWithExtra("430");
		assertEquals(View.VISIBLE, panel().getVisibility());
		assertEquals(R.drawable.ic_show_drawing, resource(R.id.hideDrawingButton));
		assertEquals(app.getString(R.string.tapToHide), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.disable_draw), notification().actions[0].title.toString());
	}

	@Test
	public void hideButtonTipsOnceTheBoxIsTickedAndTheNotificationBringsTheToolbarBack() {
		AppHost.click(R.id.hideButton);
		assertEquals(app.getString(R.string.toolHiddenMsg), ((TextView) AppHost.find(R.id.dialogSmallContent)).getText().toString());
		AppHost.click(R.id.showAgainCheckBox);
		AppHost.click(R.id.dialogOkButton);
		// The ticked box stores "160". Extra "420" brings the toolbar back and also unbinds
		// AppHost.connection. The next hide shows no tip.
		assertTrue(prefs.getBoolean("160", false));
		assertEquals(View.GONE, toolbar().getVisibility());

		openWithExtra("420");
		assertEquals(View.VISIBLE, toolbar().getVisibility());
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(AppHost.connection));

		AppHost.click(R.id.hideButton);
		assertNull(AppHost.find(R.id.dialogSmallContent));
		assertEquals(View.GONE, toolbar().getVisibility());
	}

	@Test
	public void positionDialogMovesTheToolbarToEachEdgeAndTheNextStartKeepsIt() {
		AppHost.click(R.id.rotateButton);
		// The position dialog marks the current edge; after start that edge is the left one.
		assertEquals(R.drawable.ic_toolbar_left_selected, resource(R.id.tool_screen_left));
		AppHost.click(R.id.tool_screen_right);
		View toolbar = toolbar();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) toolbar.getLayoutParams();
		int width = panel().getWidth();
		int height = panel().getHeight();
		// On the right edge x + width equals the panel width, the buttons stack vertically, and
		// "290" holds 2.
		assertEquals(width, params.x + toolbar.getWidth());
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) AppHost.find(R.id.toolButtonsLayout)).getOrientation());
		assertEquals(2, prefs.getInt("290", 0));

		AppHost.click(R.id.rotateButton);
		assertEquals(R.drawable.ic_toolbar_right_selected, resource(R.id.tool_screen_right));
		AppHost.click(R.id.tool_screen_bottom);
		params = (WindowManager.LayoutParams) toolbar.getLayoutParams();
		// On the bottom edge y + height equals the panel height and x is 0. On the top edge y is
		// 0, and "290" becomes 1.
		assertEquals(height, params.y + toolbar.getHeight());
		assertEquals(0, params.x);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) AppHost.find(R.id.toolButtonsLayout)).getOrientation());

		AppHost.click(R.id.rotateButton);
		AppHost.click(R.id.tool_screen_top);
		params = (WindowManager.LayoutParams) toolbar.getLayoutParams();
		assertEquals(0, params.y);
		assertEquals(1, prefs.getInt("290", 0));

		// A freshly created service must build a new toolbar that is still horizontal at the top,
		// read back from "290".
		Robolectric.buildService(MainService.class).create();
		AppHost.idle();
		View again = toolbar();
		assertTrue(again != toolbar);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) again.findViewById(R.id.toolButtonsLayout)).getOrientation());
		assertEquals(0, ((WindowManager.LayoutParams) again.getLayoutParams()).y);
	}

	@Test
	public void settingsPreviewLiveOkKeepsAndCancelRestores() {
		openWithExtra("440");
		// radioIcon makes the picker edit the icon colour, so red must tint the undo icon at once.
		// radioToolbar then points the picker at the toolbar background, where (0, 0) gives white.
		AppHost.click(R.id.radioIcon);
		AppHost.pickRed();
		View picker = AppHost.find(R.id.colorPickerView);
		PorterDuffColorFilter tint = (PorterDuffColorFilter) ((ImageView) AppHost.find(R.id.undoButton)).getDrawable().getColorFilter();
		assertEquals(0xFFFF0000, tint.getColor());
		AppHost.click(R.id.radioToolbar);
		AppHost.drag(picker, 0, 0, 0, 0);
		assertEquals(0xFFFFFFFF, ((GradientDrawable) toolbar().getBackground()).getColor().getDefaultColor());
		((SeekBar) AppHost.find(R.id.sizeSeekBar)).setProgress(25);
		// Progress 25 gives icons 40 dp wide, which is converted to pixels by the display density.
		assertEquals(40 * app.getResources().getDisplayMetrics().density, AppHost.find(R.id.undoButton).getLayoutParams().width, 1f);
		// OK stores the icon colour under "210", the background under "280" and the size under
		// "220".
		AppHost.click(R.id.settingOkButton);
		assertEquals(0xFFFF0000, prefs.getInt("210", 0));
		assertEquals(0xFFFFFFFF, prefs.getInt("280", 0));
		assertEquals(40, prefs.getInt("220", 0));

		AppHost.click(R.id.settingsButton);
		AppHost.click(R.id.radioIcon);
		picker = AppHost.find(R.id.colorPickerView);
		// The second round changes the colour and sets progress 5, then cancels. The tint, the
		// stored values and the width must all return to red and 40.
		AppHost.drag(picker, 0, picker.getHeight(), 0, picker.getHeight());
		((SeekBar) AppHost.find(R.id.sizeSeekBar)).setProgress(5);
		AppHost.click(R.id.toolbar_setting_cancel);
		tint = (PorterDuffColorFilter) ((ImageView) AppHost.find(R.id.undoButton)).getDrawable().getColorFilter();
		assertEquals(0xFFFF0000, tint.getColor());
		assertEquals(0xFFFF0000, prefs.getInt("210", 0));
		assertEquals(40, prefs.getInt("220", 0));
		assertEquals(40 * app.getResources().getDisplayMetrics().density, AppHost.find(R.id.undoButton).getLayoutParams().width, 1f);
	}

	@Test
	public void helpShowsTheCurrentStateAndClosingItKeepsItAwayAtStart() {
		// "200" is already true here, once start() has closed the first window.
		assertTrue(prefs.getBoolean("200", false));
		AppHost.choosePen(R.id.rectangleButton, false);
		AppHost.click(R.id.rotateButton);
		AppHost.click(R.id.tool_screen_top);
		AppHost.click(R.id.hideDrawingButton);

		AppHost.click(R.id.helpButton);
		// Each help icon reflects the state set above: the rectangle pen, the hidden drawing and
		// the top edge. The mode text is help_draw_disabled.
		assertEquals(R.drawable.ic_square, resource(R.id.help_draw_type));
		assertEquals(R.drawable.ic_hide_drawing, resource(R.id.help_activate_state));
		assertEquals(R.drawable.ic_toolbar_top, resource(R.id.help_tool_rotate));
		assertEquals(app.getString(R.string.help_draw_disabled), ((TextView) AppHost.find(R.id.tutorial_draw_mode)).getText().toString());
		AppHost.click(R.id.button_close_window);
		assertNull(AppHost.find(R.id.help_draw_type));

		// A new service must not reopen help but must still show the toolbar.
		Robolectric.buildService(MainService.class).create();
		AppHost.idle();
		assertNull(AppHost.find(R.id.help_draw_type));
		assertFalse(AppHost.find(R.id.toolButtonsLayout) == null);
	}
}
