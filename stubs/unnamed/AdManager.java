/*
 * Stand-in for the ad service's full-screen ad. There is no ad network here: loadAd makes an ad
 * ready at once and reports onAdLoaded; showAd reports onAdShown, then onAdClosed, as if the user
 * closed the ad straight away.
 */
package unnamed;

import android.content.Context;

public class AdManager {

	private AdListener listener;
	private boolean loaded;

	public AdManager(Context context) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		listener.onAdLoaded();
	}

	public void showAd() {
		if (loaded) {
			loaded = false;
			listener.onAdShown();
			listener.onAdClosed();
		}
	}
}
