/*
 * Drives the pen dialog from the toolbar and checks both the canvas paint and the values stored in
 * the preferences file "C1". The helpers chain: chooseColour opens the colour dialog, pickHue
 * drags on the picker, OK is clicked, and fill reads the chosen colour back from the selector's
 * solid background. The tests cover what OK stores and applies, OK in the colour dialog with no
 * pick, and the six preset colours. Presets sit under keys "300" to "350" with flags "360" to
 * "410", which a test seeds before launch. Cancel and Back must leave the stored colour and width
 * as they were.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cyrodor.drawonscreen_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PenSettingsTest {

	private static final int GREEN = 0xFF00FF00;
	private static final int BLUE = 0xFF0000FF;

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("C1", Context.MODE_PRIVATE);
	private MainService service;

	private void start() {
		service = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		AppHost.click(R.id.button_close_window);
	}

	/** Picks a hue on the colour picker's hue bar (full saturation and brightness from green). */
	private static void pickHue(float hue) {
		View picker = AppHost.find(R.id.colorPickerView);
		// The hue bar sits at the picker's right edge, and y is the hue's share of the height, so
		// hue 240 on a 300 px tall picker drags at y 200.
		float x = picker.getWidth() - 2;
		AppHost.drag(picker, x, hue / 360f * picker.getHeight(), x, hue / 360f * picker.getHeight());
	}

	private static int fill(int id) {
		// Buttons show their colour as a solid GradientDrawable fill, so the default colour of
		// that fill is the colour on show.
		return ((GradientDrawable) AppHost.find(id).getBackground()).getColor().getDefaultColor();
	}

	/** The colour dialog from the pen dialog: a hue picked, OK. Gives the colour picked. */
	private static int chooseColour(float hue) {
		AppHost.click(R.id.colorSelectorButton);
		pickHue(hue);
		AppHost.click(R.id.colorPickerViewOkButton);
		return fill(R.id.colorSelectorButton);
	}

	@Test
	public void okAppliesAndStoresLineTypeFillColourAndWidth() {
		start();
		AppHost.click(R.id.drawTypeButton);
		// At first the normal line is marked as chosen, fill is off for a line, the pen is green
		// and the first preset slot is disabled.
		assertTrue(AppHost.find(R.id.buttonLineNormal).getBackground() instanceof GradientDrawable);
		assertFalse(AppHost.find(R.id.fillCheckBox).isEnabled());
		assertEquals(GREEN, fill(R.id.colorSelectorButton));
		assertFalse(AppHost.find(R.id.pre_color1).isEnabled());

		AppHost.click(R.id.ellipseButton);
		// Only a closed shape such as the ellipse enables the fill box.
		assertTrue(AppHost.find(R.id.fillCheckBox).isEnabled());
		AppHost.click(R.id.fillCheckBox);
		chooseColour(240);
		assertEquals(BLUE, fill(R.id.colorSelectorButton));
		((SeekBar) AppHost.find(R.id.penSizeSeekBar)).setProgress(20);
		AppHost.click(R.id.penSettingOkButton);

		// After OK, the ellipse stores 4 under "250", fill true under "120", blue under "260" and
		// 20 under "270". The canvas paint takes the colour and the width, and the new colour
		// becomes preset "300" with its flag "360" set.
		assertEquals(4, prefs.getInt("250", 0));
		assertTrue(prefs.getBoolean("120", false));
		assertEquals(BLUE, prefs.getInt("260", 0));
		assertEquals(20, prefs.getInt("270", 0));
		assertEquals(BLUE, service.canvasView.getPaintFillColor());
		assertEquals(20f, service.canvasView.getPaintStrokeWidth(), 0f);
		assertEquals(BLUE, prefs.getInt("300", 0));
		assertTrue(prefs.getBoolean("360", false));
		assertEquals(R.drawable.ic_ellipse, shadowOf(((ImageView) AppHost.find(R.id.drawTypeButton)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void okInTheColourDialogWithoutAPickKeepsThePenColour() {
		start();
		AppHost.click(R.id.drawTypeButton);
		AppHost.click(R.id.colorSelectorButton);
		AppHost.click(R.id.colorPickerViewOkButton);

		assertEquals(GREEN, fill(R.id.colorSelectorButton));
		// The default GREEN lets this pass whether the key holds green or was never written.
		assertEquals(GREEN, prefs.getInt("260", GREEN));
	}

	@Test
	public void aPickedPresetMovesToTheFrontAndANewColourDropsTheLast() {
		int[] colours = {0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004, 0xFF000005, 0xFF000006};
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < 6; i++) {
			// Seeds presets "300".."350" with colours 1..6, with flags "360".."390" true and
			// "400", "410" false.
			editor.putInt(String.valueOf(300 + 10 * i), colours[i]).putBoolean(String.valueOf(360 + 10 * i), i < 4);
		}
		editor.commit();
		start();

		AppHost.click(R.id.drawTypeButton);
		assertFalse(AppHost.find(R.id.pre_color5).isEnabled());
		// An unflagged slot is shown at alpha 0.2 and cannot be clicked.
		assertEquals(0.2f, AppHost.find(R.id.pre_color5).getAlpha(), 0f);
		AppHost.click(R.id.pre_color3);
		AppHost.click(R.id.penSettingOkButton);
		assertEquals(colours[2], service.canvasView.getPaintFillColor());
		// Picking pre_color3 moves colours[2] to the front and shifts the two before it back one,
		// giving [2,0,1,3,4,5]; the flags are unchanged, so "400" stays false.
		int[] expected = {colours[2], colours[0], colours[1], colours[3], colours[4], colours[5]};
		for (int i = 0; i < 6; i++) {
			assertEquals(expected[i], prefs.getInt(String.valueOf(300 + 10 * i), 0));
		}
		assertFalse(prefs.getBoolean("400", true));

		AppHost.click(R.id.drawTypeButton);
		int picked = chooseColour(180);
		AppHost.click(R.id.penSettingOkButton);
		// A new colour goes in front and the last one drops out; the flags shift with the colours,
		// so "400" takes the true from "390" and "410" takes the false from "400".
		expected = new int[] {picked, colours[2], colours[0], colours[1], colours[3], colours[4]};
		for (int i = 0; i < 6; i++) {
			assertEquals(expected[i], prefs.getInt(String.valueOf(300 + 10 * i), 0));
		}
		assertTrue(prefs.getBoolean("400", false));
		assertFalse(prefs.getBoolean("410", true));
	}

	@Test
	public void cancelRestoresColourAndWidthAndBackRestoresThePickerColour() {
		start();
		AppHost.click(R.id.drawTypeButton);
		AppHost.click(R.id.colorSelectorButton);
		pickHue(240);
		// Back in the colour dialog throws away the picked hue, so the selector stays green.
		AppHost.find(R.id.colorPickerViewOkButton).getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
		assertEquals(GREEN, fill(R.id.colorSelectorButton));

		chooseColour(240);
		((SeekBar) AppHost.find(R.id.penSizeSeekBar)).setProgress(30);
		// Cancel drops the blue and the width of 30, so the stored values and the reopened dialog
		// still show green and 10.
		AppHost.click(R.id.pen_setting_cancel);

		assertEquals(GREEN, prefs.getInt("260", 0));
		assertEquals(10, prefs.getInt("270", 0));
		AppHost.click(R.id.drawTypeButton);
		assertEquals(GREEN, fill(R.id.colorSelectorButton));
		assertEquals(10, ((SeekBar) AppHost.find(R.id.penSizeSeekBar)).getProgress());
	}
}
