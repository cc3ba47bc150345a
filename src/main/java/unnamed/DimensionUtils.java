package unnamed;

import android.content.Context;

/**
 * dp to pixels for the canvas, as DimenUtils rounds it.
 */
public class DimensionUtils {

	public static int dpToPx(Context context, float dp) {
		return DimenUtils.dpToPixelsInt(context, dp);
	}
}
