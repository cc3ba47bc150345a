/*
 * Checks that the overlay windows survive a switch to landscape. Each test starts the app, closes
 * the first window and sets up some state. rotate() then adds the landscape qualifier and hands
 * the new Configuration straight to the service. The assertions look the rebuilt views up again
 * through AppHost.find and compare them with what was set before. One test measures an
 * InsideScreenLinearLayout on its own, without the service.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrodor.drawonscreen_free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainService service;

	@Before
	public void start() {
		service = AppHost.launch(new Intent(app, MainActivity.class));
		AppHost.click(R.id.button_close_window);
	}

	/** The phone turns to landscape and tells the service. */
	private void rotate() {
		// "+land" adds to the current qualifiers rather than replacing them. The service gets the
		// new configuration through a direct call, and idle lets the rebuild it triggers finish.
		RuntimeEnvironment.setQualifiers("+land");
		service.onConfigurationChanged(app.getResources().getConfiguration());
		AppHost.idle();
	}

	@Test
	public void theToolbarStaysFlushRightAndAnOpenEditorComesBackInTheLandscapeLayout() {
		AppHost.click(R.id.rotateButton);
		AppHost.click(R.id.tool_screen_right);
		AppHost.click(R.id.textButton);
		((EditText) AppHost.find(R.id.editText)).setText("Keep me");
		AppHost.pickRed();

		rotate();

		// The toolbar was put on the right edge before rotating. Its x plus its width must
		// therefore equal the new, wider display width, which means it stays flush right.
		View toolbar = AppHost.find(R.id.toolButtonsLayout).getRootView();
		int width = app.getResources().getDisplayMetrics().widthPixels;
		assertTrue(width > app.getResources().getDisplayMetrics().heightPixels);
		assertEquals(width, ((WindowManager.LayoutParams) toolbar.getLayoutParams()).x + toolbar.getWidth());
		EditText field = (EditText) AppHost.find(R.id.editText);
		// The editor root tagged "460" must be horizontal. The typed text and the red colour must
		// both come back, which shows the editor state was carried over and not reset.
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) field.getRootView().findViewWithTag("460")).getOrientation());
		assertEquals("Keep me", field.getText().toString());
		assertEquals(0xFFFF0000, field.getCurrentTextColor());
	}

	@Test
	public void aDialogsHeightCapGivesWayToLessRoom() {
		// The child is 800 tall and the cap is 500. With 1000 offered the cap wins and the height
		// is 500; with only 300 offered the height is 300. The measured height is the smaller of
		// the cap and the space offered.
		InsideScreenLinearLayout layout = new InsideScreenLinearLayout(app);
		layout.addView(new View(app), new LinearLayout.LayoutParams(100, 800));
		layout.setMaxHeight(500);
		layout.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(500, layout.getMeasuredHeight());
		layout.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		assertEquals(300, layout.getMeasuredHeight());
	}

	@Test
	public void openHelpTextTipAndPositionDialogAreShownAgain() {
		AppHost.click(R.id.helpButton);
		View help = AppHost.find(R.id.help_draw_type);
		rotate();
		assertNotNull(AppHost.find(R.id.help_draw_type));
		// The help view after rotation must be a different instance, so the window was recreated
		// and not simply kept.
		assertTrue(help != AppHost.find(R.id.help_draw_type));
		AppHost.click(R.id.button_close_window);

		AppHost.click(R.id.textButton);
		((EditText) AppHost.find(R.id.editText)).setText("Tip");
		AppHost.click(R.id.editTextOkButton);
		rotate();
		// The text tip that follows the first OK must reappear after rotation, with its header and
		// with the view tagged "470" next to its checkbox.
		assertEquals(app.getString(R.string.textTipsHeader), ((TextView) AppHost.find(R.id.dialogTitle)).getText().toString());
		assertNotNull(AppHost.find(R.id.showAgainCheckBox).getRootView().findViewWithTag("470"));
		AppHost.click(R.id.dialogOkButton);

		AppHost.click(R.id.rotateButton);
		rotate();
		// The reopened position dialog must still tint the left-edge icon, where this test's
		// toolbar sits, in the selected colour.
		PorterDuffColorFilter tint = (PorterDuffColorFilter) ((ImageView) AppHost.find(R.id.tool_screen_left)).getDrawable().getColorFilter();
		assertEquals(app.getResources().getColor(R.color.position_setting_dialog_icons_selected), tint.getColor());
	}
}
