/*
 * Covers text stickers placed on the drawing panel. addText opens the text editor, types, presses
 * OK and returns the newest StickerView among the panel's children. The geometry helpers read each
 * sticker's Matrix. at maps a point of the untransformed sticker onto the screen, and degrees
 * recovers the turn. width and height give the sticker's own size, so taps aimed at corners still
 * land after moves, scales and turns. Gestures go to AppHost.drag as flat x,y pairs. The "C1"
 * preferences show which colour and size the editor stores.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrodor.drawonscreen_free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import unnamed.StickerView;
import unnamed.TextShape;
import unnamed.TextSticker;

@RunWith(RobolectricTestRunner.class)
public class TextStickerTest {

	private static final int RED = 0xFFFF0000;

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("C1", Context.MODE_PRIVATE);
	private MainService service;

	@Before
	public void start() {
		service = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		AppHost.click(R.id.button_close_window);
	}

	/**
	 * Stickers are collected by type in child order; addText takes the last one as the one just
	 * added.
	 */
	private List<StickerView> stickers() {
		ViewGroup panel = (ViewGroup) service.canvasView.getParent();
		List<StickerView> stickers = new ArrayList<StickerView>();
		for (int i = 0; i < panel.getChildCount(); i++) {
			if (panel.getChildAt(i) instanceof StickerView) {
				stickers.add((StickerView) panel.getChildAt(i));
			}
		}
		return stickers;
	}

	private static TextShape text(StickerView sticker) {
		// Reads shape 0 of the TextSticker, which holds the text and colour being checked.
		return (TextShape) ((TextSticker) sticker.getSticker()).getShape(0);
	}

	private StickerView addText(String text) {
		AppHost.click(R.id.textButton);
		((EditText) AppHost.find(R.id.editText)).setText(text);
		AppHost.click(R.id.editTextOkButton);
		List<StickerView> stickers = stickers();
		return stickers.get(stickers.size() - 1);
	}

	/** Where a point of the unscaled, unturned sticker stands now. */
	private static float[] at(StickerView sticker, float x, float y) {
		// mapPoints transforms the array in place, so point holds screen coordinates when it is
		// returned.
		float[] point = {x, y};
		sticker.getMatrix().mapPoints(point);
		return point;
	}

	private static float width(StickerView sticker) {
		return sticker.getSticker().getWidth();
	}

	private static float height(StickerView sticker) {
		return sticker.getSticker().getHeight();
	}

	private static float degrees(StickerView sticker) {
		float[] values = new float[9];
		sticker.getMatrix().getValues(values);
		// For a turn θ at uniform scale s, MSCALE_X is s·cosθ and MSKEW_Y is s·sinθ, so atan2
		// cancels s. A 90° turn at scale 2 gives atan2(2, 0), which is 90°.
		return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
	}

	@Test
	public void okAddsASelectedStickerCentredInTheEditorsColourAndTheTipComesOnce() {
		AppHost.click(R.id.textButton);
		assertEquals("Add text", ((TextView) AppHost.find(R.id.dialogTitle)).getText().toString());
		EditText field = (EditText) AppHost.find(R.id.editText);
		// OK starts disabled and stays disabled for text made only of spaces.
		assertFalse(AppHost.find(R.id.editTextOkButton).isEnabled());
		field.setText("   ");
		assertFalse(AppHost.find(R.id.editTextOkButton).isEnabled());
		field.setText("Hello there");
		assertTrue(AppHost.find(R.id.editTextOkButton).isEnabled());
		AppHost.pickRed();
		assertEquals(RED, field.getCurrentTextColor());
		AppHost.click(R.id.editTextOkButton);

		StickerView first = stickers().get(0);
		View panel = (View) service.canvasView.getParent();
		// The new sticker's centre must lie within 1 px of the panel's centre on both axes.
		assertEquals(panel.getWidth() / 2f, first.getCenterPoint()[0], 1f);
		assertEquals(panel.getHeight() / 2f, first.getCenterPoint()[1], 1f);
		assertTrue(first.isSelected());
		assertEquals(RED, text(first).getColor());
		// The chosen colour is stored under "130" and the text size, as an int, under "150".
		assertEquals(RED, prefs.getInt("130", 0));
		assertEquals((int) text(first).getTextSize(), prefs.getInt("150", 0));

		// The "Text" tip follows the first sticker only. Ticking its box stores "190", so the
		// second add shows no checkbox, and the selection moves to the new sticker.
		assertEquals("Text", ((TextView) AppHost.find(R.id.dialogTitle)).getText().toString());
		AppHost.click(R.id.showAgainCheckBox);
		AppHost.click(R.id.dialogOkButton);
		assertTrue(prefs.getBoolean("190", false));

		StickerView second = addText("Second");
		assertNull(AppHost.find(R.id.showAgainCheckBox));
		assertTrue(second.isSelected());
		assertFalse(first.isSelected());
	}

	@Test
	@Config(qualifiers = "land")
	public void aSmallScreenInLandscapeGetsTheLandscapeEditor() {
		AppHost.click(R.id.textButton);

		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) AppHost.find(R.id.editText).getRootView().findViewWithTag("460")).getOrientation());
	}

	@Test
	public void dragMovesHandleTurnsAndScalesDoubleTapEditsAndTopLeftDeletes() {
		StickerView sticker = addText("Hello there");
		AppHost.click(R.id.dialogOkButton);
		float[] c = sticker.getCenterPoint();
		// A drag that ends 10 px right and 10 px down moves the centre by exactly that much.
		AppHost.drag(sticker, c[0], c[1], c[0] + 5, c[1] + 5, c[0] + 10, c[1] + 10, c[0] + 10, c[1] + 10);
		assertEquals(c[0] + 10, sticker.getCenterPoint()[0], 0.01f);
		assertEquals(c[1] + 10, sticker.getCenterPoint()[1], 0.01f);

		// Two separate taps at the same point count as a double tap. They open the editor in edit
		// mode with the existing text.
		AppHost.drag(sticker, c[0] + 10, c[1] + 10, c[0] + 10, c[1] + 10);
		AppHost.drag(sticker, c[0] + 10, c[1] + 10, c[0] + 10, c[1] + 10);
		EditText field = (EditText) AppHost.find(R.id.editText);
		assertEquals("Hello there", field.getText().toString());
		assertEquals("Edit text", ((TextView) AppHost.find(R.id.dialogTitle)).getText().toString());
		field.setText("Changed");
		AppHost.pickRed();
		AppHost.click(R.id.editTextOkButton);
		assertEquals("Changed", text(sticker).getText());
		assertEquals(RED, text(sticker).getColor());
		assertNull(AppHost.find(R.id.editText));

		c = sticker.getCenterPoint();
		// (width, height) of the untransformed sticker is its bottom-right corner, where the
		// turn-and-scale handle is grabbed. dx and dy are its offset from the centre.
		float[] corner = at(sticker, width(sticker), height(sticker));
		float dx = corner[0] - c[0];
		float dy = corner[1] - c[1];
		float[] path = new float[44];
		// The path has 22 points. At step i up to 20, the offset turns by i/20 of 90° and grows by
		// 1 + i/20; the last point repeats step 20. At i = 10 the corner sits 45° round and 1.5
		// times as far, and it ends at 90° and twice as far.
		for (int i = 0; i <= 21; i++) {
			double angle = Math.PI / 2 * Math.min(i, 20) / 20;
			double grow = 1 + Math.min(i, 20) / 20.0;
			path[2 * i] = (float) (c[0] + grow * (dx * Math.cos(angle) - dy * Math.sin(angle)));
			path[2 * i + 1] = (float) (c[1] + grow * (dx * Math.sin(angle) + dy * Math.cos(angle)));
		}
		AppHost.drag(sticker, path);
		assertEquals(2f, sticker.getScaleValue(), 0.1f);
		assertEquals(90f, degrees(sticker), 2f);

		// A tap on the mapped top-left corner deletes the sticker, leaving no StickerView on the
		// panel.
		float[] topLeft = at(sticker, 0, 0);
		AppHost.drag(sticker, topLeft[0], topLeft[1], topLeft[0], topLeft[1]);
		assertTrue(stickers().isEmpty());
	}

	@Test
	public void hitTestsFollowTheTurnedStickerAndItsHandles() {
		StickerView sticker = addText("Hello there");
		AppHost.click(R.id.dialogOkButton);
		float[] c = sticker.getCenterPoint();
		float[] corner = at(sticker, width(sticker), height(sticker));
		// turned is the corner rotated 90° about the centre: the offset (dx, dy) becomes (-dy,
		// dx). The middle point is a waypoint halfway between, shifted by (-10, +10).
		float[] turned = {c[0] - (corner[1] - c[1]), c[1] + (corner[0] - c[0])};
		AppHost.drag(sticker, corner[0], corner[1], (corner[0] + turned[0]) / 2 - 10, (corner[1] + turned[1]) / 2 + 10, turned[0], turned[1], turned[0], turned[1]);
		assertEquals(90f, degrees(sticker), 2f);

		// After the turn the wide side runs vertically. A tap width/2 - 10 to the right of the
		// centre misses and deselects, while the same distance below the centre hits and selects.
		float along = width(sticker) / 2 - 10;
		AppHost.drag(sticker, c[0] + along, c[1], c[0] + along, c[1]);
		assertFalse(sticker.isSelected());
		AppHost.drag(sticker, c[0], c[1] + along, c[0], c[1] + along);
		assertTrue(sticker.isSelected());

		float[] topLeft = at(sticker, 0, 0);
		// The top-left handle moves 60 px before lifting, which is not a tap, so the sticker must
		// survive.
		AppHost.drag(sticker, topLeft[0], topLeft[1], topLeft[0] + 60, topLeft[1] + 60, topLeft[0] + 60, topLeft[1] + 60);
		assertNotNull(sticker.getSticker());
		assertEquals(1, stickers().size());
	}

	@Test
	public void scaleStopsAtFiveTimesAndAtItsMinimum() {
		StickerView sticker = addText("Hello there");
		AppHost.click(R.id.dialogOkButton);
		float[] c = sticker.getCenterPoint();
		float[] corner = at(sticker, width(sticker), height(sticker));
		float dx = corner[0] - c[0];
		float dy = corner[1] - c[1];
		// There are 121 points pulling the corner outward along its diagonal, up to 1 + 120/15 = 9
		// times its offset, but the scale must stop at 5.
		float[] path = new float[2 * 121];
		for (int i = 0; i <= 120; i++) {
			path[2 * i] = c[0] + dx * (1 + i / 15f);
			path[2 * i + 1] = c[1] + dy * (1 + i / 15f);
		}
		AppHost.drag(sticker, path);
		assertEquals(5f, sticker.getScaleValue(), 0.01f);

		corner = at(sticker, width(sticker), height(sticker));
		// The path then goes back toward the centre in 121 steps and ends at 1/121 of the
		// distance. The scale must stop where the scaled width is 32 px, which is 32/width.
		for (int i = 0; i <= 120; i++) {
			path[2 * i] = corner[0] - (corner[0] - c[0]) * i / 121f;
			path[2 * i + 1] = corner[1] - (corner[1] - c[1]) * i / 121f;
		}
		AppHost.drag(sticker, path);
		float minimum = 32f / width(sticker);
		assertEquals(minimum, sticker.getScaleValue(), 0.001f);
	}

	@Test
	public void angleBetweenTurnsClockwiseFromUpInEachQuadrant() {
		StickerView sticker = addText("Hi");
		// Angles run clockwise from straight up around (100, 100). Up-right is 45, down-right 135,
		// down-left -135 and up-left -45. A point on the centre gives 0.
		assertEquals(45f, sticker.angleBetween(110, 90, 100, 100), 0.01f);
		assertEquals(135f, sticker.angleBetween(110, 110, 100, 100), 0.01f);
		assertEquals(-135f, sticker.angleBetween(90, 110, 100, 100), 0.01f);
		assertEquals(-45f, sticker.angleBetween(90, 90, 100, 100), 0.01f);
		assertEquals(0f, sticker.angleBetween(100, 100, 100, 100), 0f);
	}

	@Test
	public void cancellingTheEditorRestoresTheStickersColour() {
		StickerView sticker = addText("Hello there");
		AppHost.click(R.id.dialogOkButton);
		float[] c = sticker.getCenterPoint();
		// A double tap opens the editor on the sticker. Picking red previews on the sticker at
		// once, before any OK.
		AppHost.drag(sticker, c[0], c[1], c[0], c[1]);
		AppHost.drag(sticker, c[0], c[1], c[0], c[1]);
		AppHost.pickRed();
		assertEquals(RED, text(sticker).getColor());

		AppHost.click(R.id.textedit_setting_cancel);

		// Cancel puts both the sticker and the stored "130" colour back to black.
		assertEquals(0xFF000000, text(sticker).getColor());
		assertEquals(0xFF000000, prefs.getInt("130", 0));
	}
}
