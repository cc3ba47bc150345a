/*
 * Checks that the drawing survives the service being created again: strokes, a closed polygon, an
 * arrow and a moved text sticker come back identical. It also checks that a save file cut short
 * makes the new service show the load-error toast, delete the file and restore no sticker. Each
 * case first draws in a launched service, then builds a second MainService with Robolectric and
 * idles so that pending work runs before the checks.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.cyrodor.drawonscreen_free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import unnamed.StickerView;
import unnamed.TextShape;

@RunWith(RobolectricTestRunner.class)
public class KeepDrawingTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void strokesAndStickerComeBackWhenTheServiceIsCreatedAgain() {
		MainService service = AppHost.launch(new Intent(app, MainActivity.class));
		AppHost.click(R.id.button_close_window);
		AppHost.choosePen(R.id.rectangleButton, false);
		// Unfilled rectangle 20,20 to 100,120 (60,60 is only a point along the way), so (20,40) on
		// its left edge is inked.
		AppHost.drag(service.canvasView, 20, 20, 60, 60, 100, 120);
		AppHost.choosePen(R.id.buttonLineStyled, false);
		AppHost.drag(service.canvasView, 30, 200, 60, 210, 100, 230, 150, 260);
		// Filled triangle (200,300), (280,300), (280,380), closed by a repeated tap; (260,330)
		// lies inside it, below y = x + 100, and is inked by the fill.
		AppHost.choosePen(R.id.polygonButton, true);
		AppHost.drag(service.canvasView, 200, 300, 280, 300, 280, 300);
		AppHost.drag(service.canvasView, 280, 380, 280, 380);
		AppHost.drag(service.canvasView, 280, 380, 280, 380);
		AppHost.choosePen(R.id.buttonLineArrow, false);
		AppHost.drag(service.canvasView, 20, 400, 120, 440, 120, 440);
		AppHost.click(R.id.textButton);
		((EditText) AppHost.find(R.id.editText)).setText("Hello there");
		AppHost.click(R.id.editTextOkButton);
		StickerView sticker = AppHost.sticker(service);
		float[] center = sticker.getCenterPoint();
		// The sticker is dragged by (8,6) in two steps, and its centre x must move by 8.
		AppHost.drag(sticker, center[0], center[1], center[0] + 4, center[1] + 3, center[0] + 8, center[1] + 6);
		assertEquals(center[0] + 8, sticker.getCenterPoint()[0], 0.01f);
		float[] matrix = new float[9];
		// The sticker's matrix after the move is kept so it can be compared with the restored one.
		sticker.getMatrix().getValues(matrix);
		Bitmap drawing = AppHost.draw(service.canvasView);
		assertEquals(0xFF00FF00, drawing.getPixel(20, 40));
		assertEquals(0xFF00FF00, drawing.getPixel(260, 330));

		MainService again = Robolectric.buildService(MainService.class).create().get();
		AppHost.idle();

		// sameAs requires the restored canvas to match the original pixel for pixel.
		assertTrue(drawing.sameAs(AppHost.draw(again.canvasView)));
		StickerView restored = AppHost.sticker(again);
		float[] restoredMatrix = new float[9];
		restored.getMatrix().getValues(restoredMatrix);
		assertArrayEquals(matrix, restoredMatrix, 0.001f);
		assertArrayEquals(sticker.getCenterPoint(), restored.getCenterPoint(), 0.001f);
		assertEquals("Hello there", ((TextShape) ((unnamed.TextSticker) restored.getSticker()).getShape(0)).getText());
		// The restored sticker carries the same text but comes back unselected.
		assertFalse(restored.isSelected());
	}

	@Test
	public void fileCutInsideItsStickersGivesTheToastAndLeavesNothing() throws Exception {
		MainService service = AppHost.launch(new Intent(app, MainActivity.class));
		AppHost.click(R.id.button_close_window);
		AppHost.drag(service.canvasView, 20, 20, 60, 60, 100, 120);
		// Two text stickers are added, confirmed through both dialogs, so the saved file ends in
		// sticker data.
		for (String text : new String[] {"First", "Second"}) {
			AppHost.click(R.id.textButton);
			((EditText) AppHost.find(R.id.editText)).setText(text);
			AppHost.click(R.id.editTextOkButton);
			AppHost.click(R.id.dialogOkButton);
		}
		File file = new File(app.getFilesDir(), "canvas.dat");
		try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
			// Trimming 12 bytes from the end of "canvas.dat" cuts into the last sticker's data.
			cut.setLength(cut.length() - 12);
		}

		MainService again = Robolectric.buildService(MainService.class).create().get();
		AppHost.idle();
		AppHost.draw(again.canvasView);

		assertEquals(app.getString(R.string.err_load_drawing), ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
		assertNull(AppHost.sticker(again));
	}
}
