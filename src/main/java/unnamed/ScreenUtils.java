package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;
import android.widget.Toast;

public class ScreenUtils {

	/**
	 * The size of the display area that apps get, without the system bars.
	 */
	public static Point getDisplaySize(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * The system's status bar height in pixels, or 0 where the system names none.
	 */
	public static int getStatusBarHeight(Resources resources) {
		// The platform's dimension is looked up by name; 0 means it has none.
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? resources.getDimensionPixelSize(id) : 0;
	}

	public static Toast makeToast(Context context, String text, int duration) {
		// The toast is only made; the caller shows it.
		return Toast.makeText(context, text, duration);
	}
}
