package unnamed;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts between dp and pixels with the display's density.
 */
public class DimenUtils {

	/** Rounds to the nearest pixel. */
	public static int dpToPixelsInt(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** Drops the fraction of a pixel. */
	public static int dpToPixels(Context context, float dp) {
		// 1.7 dp at density 1.5 is 2.55 px: this gives 2 and dpToPixelsInt gives 3.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static float pxToDp(Context context, int px) {
		// No rounding: 3 px at density 2 is 1.5 dp.
		return px / context.getResources().getDisplayMetrics().density;
	}
}
