/*
 * Stand-in for the ad service's start-up. There is no ad network here, so there is nothing to
 * start.
 */
package unnamed;

import android.content.Context;

public class AdInit {

	public static void initialize(Context context, String appId) {
	}
}
