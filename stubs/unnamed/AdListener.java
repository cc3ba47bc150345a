/*
 * Stand-in for the ad service's listener. There is no ad network here; AdManager calls these.
 */
package unnamed;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdShown() {
	}

	public void onAdClicked() {
	}

	public void onAdClosed() {
	}
}
