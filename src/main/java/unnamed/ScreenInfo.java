/*
 * Reads the default display's pixel size and density through the WindowManager, and keeps the
 * width, the height and a rounded diagonal in inches. The values stay as read until refresh runs
 * again.
 */
package unnamed;

import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenInfo {

	private int width;
	private int height;
	private int sizeCategory;
	private double diagonalInches;
	private WindowManager windowManager;

	public ScreenInfo(WindowManager windowManager) {
		this.windowManager = windowManager;
		this.refresh();
	}

	public void refresh() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.windowManager.getDefaultDisplay().getMetrics(metrics);

		width = metrics.widthPixels;
		height = metrics.heightPixels;

		float x = metrics.xdpi;
		float y = metrics.ydpi;

		float xp = width/x;
		float yp = height/y;

		// The diagonal comes from pixels over dpi on each axis. For example, 1080x1920 at 480 dpi
		// gives 2.25 and 4.0 inches, about 4.59, which rounds to 5.0 and falls in category 2.
		diagonalInches = Math.sqrt(xp*xp + yp*yp);
		diagonalInches = Math.round(diagonalInches);

		if ( diagonalInches >= 7.0)
			sizeCategory = 1;
		else if ( diagonalInches > 4.6)
			sizeCategory = 2;
		else
			sizeCategory = 3;
	}

	public int getMinSize() {
		return Math.min(width, height);
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}
}
