/*
 * Exercises each drawing tool by launching the app, closing the window it opens, dragging over the
 * canvas and reading pixels from a fresh render of the canvas. The setup in start runs before
 * every test, so each test begins with an empty canvas and the default pen. A drag is given as a
 * run of x,y pairs. Pixel checks compare against PEN for an inked pixel and against 0 for one left
 * transparent. Covered are line types, closing a polygon, stroke width by speed, undo and redo,
 * delete, and arrow-head geometry.
 */
package com.cyrodor.drawonscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.cyrodor.drawonscreen_free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drawing from the toolbar with the default pen: green, 10dp wide (10 px here).
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {

	/**
	 * Opaque green in ARGB, the colour of the default pen; an untouched canvas pixel reads 0,
	 * fully transparent.
	 */
	private static final int PEN = 0xFF00FF00;

	private MainService service;
	private CanvasView canvas;

	@Before
	public void start() {
		// Every test needs the launched service, because the canvas view it owns is the target of
		// all drags and renders.
		service = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		AppHost.click(R.id.button_close_window);
		canvas = service.canvasView;
	}

	private int pixel(int x, int y) {
		// Renders the canvas again on each call, so a read always reflects every drag made before
		// it.
		return AppHost.draw(canvas).getPixel(x, y);
	}

	private void tap(float x, float y) {
		// A drag whose start and end are the same point; the straight-line and polygon tools use
		// it to add a vertex, and a repeat at the same point ends the chain.
		AppHost.drag(canvas, x, y, x, y);
	}

	@Test
	public void eachLineTypeDrawsWhatItNames() {
		// Default freehand path 20,20 to 60,20 to 60,60: (40,20) lies on the first leg and (60,40)
		// on the second, while (40,40) sits inside the corner on neither, so it stays 0.
		AppHost.drag(canvas, 20, 20, 60, 20, 60, 60, 60, 60);
		assertEquals(PEN, pixel(40, 20));
		assertEquals(PEN, pixel(60, 40));
		assertEquals(0, pixel(40, 40));

		// The second argument of choosePen is the fill flag, as the rectangle checks below show:
		// true inks the centre and false leaves it empty.
		AppHost.choosePen(R.id.buttonLineStyled, false);
		AppHost.drag(canvas, 20, 80, 30, 80, 40, 80, 50, 80, 60, 80);
		assertEquals(PEN, pixel(45, 80));

		// The drag lays down 20,100 to 100,100; the tap at 100,140 extends the chain down, so
		// (100,120) is inked, and the second tap at the same point ends the chain.
		AppHost.choosePen(R.id.buttonLineStraight, false);
		AppHost.drag(canvas, 20, 100, 100, 100, 100, 100);
		assertEquals(PEN, pixel(80, 100));
		tap(100, 140);
		assertEquals(PEN, pixel(100, 120));
		tap(100, 140);
		assertFalse(canvas.isDrawingPolygon());

		AppHost.choosePen(R.id.rectangleButton, true);
		// Filled rectangle 150..200 by 20..70, so its centre (175,45) is inked; the unfilled one
		// at 220..270 leaves its centre (245,45) empty but inks its left edge x=220.
		AppHost.drag(canvas, 150, 20, 200, 70, 200, 70);
		assertEquals(PEN, pixel(175, 45));
		AppHost.choosePen(R.id.rectangleButton, false);
		AppHost.drag(canvas, 220, 20, 270, 70, 270, 70);
		assertEquals(0, pixel(245, 45));
		assertEquals(PEN, pixel(220, 45));

		AppHost.choosePen(R.id.ellipseButton, true);
		// Dragged from bottom-right to top-left, yet the box still normalises to centre (200,125)
		// with radii 50 and 25. (153,103) lies inside the box corner, but (47/55)² + (22/30)² ≈
		// 1.27 > 1 even with the 5 px half stroke, so it must stay empty.
		AppHost.drag(canvas, 250, 150, 150, 100, 150, 100);
		assertEquals(PEN, pixel(200, 125));
		assertEquals(0, pixel(153, 103));

		AppHost.choosePen(R.id.polygonButton, true);
		// Triangle (20,200), (100,200), (100,280), closed by a second tap; (80,230) is inside and
		// inked only because of the fill, and (60,240) lies on the closing edge y = x + 180.
		AppHost.drag(canvas, 20, 200, 100, 200, 100, 200);
		tap(100, 280);
		tap(100, 280);
		assertFalse(canvas.isDrawingPolygon());
		assertEquals(PEN, pixel(80, 230));
		assertEquals(PEN, pixel(60, 240));

		AppHost.choosePen(R.id.buttonLineArrow, false);
		// The head sides run 15 px back from the tip (250,300) at ±45°, giving 250 - 15·cos45° ≈
		// 239.4 and 300 ± 10.6, hence (239,310) and (239,290).
		AppHost.drag(canvas, 150, 300, 250, 300, 250, 300);
		assertEquals(PEN, pixel(200, 300));
		assertEquals(PEN, pixel(239, 310));
		assertEquals(PEN, pixel(239, 290));
	}

	@Test
	public void changingTheToolClosesAnOpenPolygon() {
		AppHost.choosePen(R.id.polygonButton, true);
		// Same triangle as above but left open after one tap, so neither the fill nor the closing
		// edge is drawn yet.
		AppHost.drag(canvas, 20, 200, 100, 200, 100, 200);
		tap(100, 280);
		assertTrue(canvas.isDrawingPolygon());
		assertEquals(0, pixel(80, 230));

		// Switching to another tool must finish the open chain, which then gets its fill and
		// closing edge.
		AppHost.choosePen(R.id.rectangleButton, false);

		assertFalse(canvas.isDrawingPolygon());
		assertEquals(PEN, pixel(80, 230));
		assertEquals(PEN, pixel(60, 240));
	}

	@Test
	public void smoothStrokeIsFullWidthWhenSlowAndThinnerWhenFast() {
		AppHost.choosePen(R.id.buttonLineStyled, false);
		// Slow stroke with points 6 px apart keeps the full 10 px width: (30,104) is 4 px off the
		// centre line and inked, (30,106) is 6 px off and empty. The fast stroke below steps 100
		// px, and (160,203) being empty shows its half width is under 3 px.
		AppHost.drag(canvas, 10, 100, 16, 100, 22, 100, 28, 100, 34, 100, 40, 100, 46, 100, 46, 100);
		AppHost.drag(canvas, 10, 200, 110, 200, 210, 200, 310, 200, 310, 200);
		Bitmap drawn = AppHost.draw(canvas);

		assertEquals(PEN, drawn.getPixel(30, 104));
		assertEquals(0, drawn.getPixel(30, 106));
		assertEquals(PEN, drawn.getPixel(160, 200));
		assertEquals(0, drawn.getPixel(160, 203));
	}

	@Test
	public void undoTakesAWholeSmoothStrokeAndRedoPutsItBack() {
		AppHost.choosePen(R.id.rectangleButton, true);
		AppHost.drag(canvas, 150, 20, 200, 70, 200, 70);
		// Snapshots are taken before and after the smooth stroke so that undo and redo can be
		// compared pixel for pixel.
		Bitmap rectangleOnly = AppHost.draw(canvas);
		AppHost.choosePen(R.id.buttonLineStyled, false);
		AppHost.drag(canvas, 10, 100, 30, 110, 50, 120, 70, 130, 90, 140, 90, 140);
		Bitmap both = AppHost.draw(canvas);

		// A single undo must remove the whole multi-point stroke, not just its last segment.
		AppHost.click(R.id.undoButton);
		assertTrue(rectangleOnly.sameAs(AppHost.draw(canvas)));
		AppHost.click(R.id.redoButton);
		assertTrue(both.sameAs(AppHost.draw(canvas)));
		AppHost.click(R.id.undoButton);
		AppHost.click(R.id.undoButton);
		// The second undo removes the filled rectangle, so its centre is empty.
		assertEquals(0, pixel(175, 45));
	}

	@Test
	public void undoLeavesAPolygonChainGoingOnFromItsLastPoint() {
		AppHost.choosePen(R.id.polygonButton, false);
		// Unfilled chain: 20,200 to 100,200, then a tap adds the side to 100,280; undo removes
		// that side, so (100,240) on it is empty while the chain stays open.
		AppHost.drag(canvas, 20, 200, 100, 200, 100, 200);
		tap(100, 280);
		AppHost.click(R.id.undoButton);
		assertEquals(0, pixel(100, 240));
		assertTrue(canvas.isDrawingPolygon());

		// The new side must start from 100,200, the last point kept: its midpoint (60,240) is
		// inked, and (100,240) stays empty because 100,280 is not revisited.
		tap(20, 280);

		assertEquals(PEN, pixel(60, 240));
		assertEquals(0, pixel(100, 240));
	}

	@Test
	public void deleteClearsStrokesAndStickers() {
		AppHost.drag(canvas, 20, 20, 60, 20, 60, 60, 60, 60);
		// Adds a text sticker through the text dialog, so the delete below has both a stroke and a
		// sticker to clear.
		AppHost.click(R.id.textButton);
		((EditText) AppHost.find(R.id.editText)).setText("Note");
		AppHost.click(R.id.editTextOkButton);
		AppHost.click(R.id.dialogOkButton);

		AppHost.click(R.id.deleteButton);

		// A new ARGB_8888 bitmap is all transparent, so sameAs proves every pixel of the cleared
		// canvas is 0.
		assertTrue(AppHost.draw(canvas).sameAs(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
		assertNull(AppHost.sticker(service));
	}

	/** The head's two sides, half way along, for a shaft from the middle of the canvas in each quadrant. */
	@Test
	public void arrowHeadFollowsTheShaftInEachQuadrant() {
		// The shaft starts at the canvas centre (160,240), and each tip sits in another quadrant:
		// up-right, down-right, down-left, up-left.
		AppHost.choosePen(R.id.buttonLineArrow, false);
		float[][] tips = {{240, 150}, {240, 330}, {80, 330}, {80, 150}};
		for (float[] tip : tips) {
			// Clearing before each arrow leaves only the current arrow to be tested.
			AppHost.click(R.id.deleteButton);
			AppHost.drag(canvas, 160, 240, tip[0], tip[1], tip[0], tip[1]);
			double shaft = Math.atan2(tip[1] - 240, tip[0] - 160);
			Bitmap drawn = AppHost.draw(canvas);
			for (double side : new double[] {Math.PI / 4, -Math.PI / 4}) {
				// For the tip (240,150) the shaft angle is atan2(-90,80) ≈ -48.4°. The two sides
				// then come out at about (225,151) and (241,165).
				int x = (int) Math.round(tip[0] - 15 * Math.cos(shaft + side));
				int y = (int) Math.round(tip[1] - 15 * Math.sin(shaft + side));
				assertEquals("tip " + tip[0] + "," + tip[1], PEN, drawn.getPixel(x, y));
			}
			// Mirroring a side past the tip, which for (240,150) gives about (255,149), must hit
			// no ink; this catches a head pointing the wrong way.
			int wrongX = (int) Math.round(tip[0] + 15 * Math.cos(shaft + Math.PI / 4));
			int wrongY = (int) Math.round(tip[1] + 15 * Math.sin(shaft + Math.PI / 4));
			assertEquals(0, drawn.getPixel(wrongX, wrongY));
		}
	}
}
