// Plain stand-in of the ad network's interstitial ad (com.google.android.gms.ads.InterstitialAd).
// No ad network is reached and no ad ever loads: loadAd never calls onAdLoaded and isLoaded is
// always false, so AdEngine shows its tip toast and waits for an ad that does not come.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * The listener is never called: no ad loads, so none is shown or closed.
	 */
	public void setAdListener(AdListener adListener) {
	}

	public void loadAd(AdRequest adRequest) {
		// Nothing loads.
	}

	public boolean isLoaded() {
		return false;
	}

	public boolean isLoading() {
		return false;
	}

	public void show() {
		// Never reached while isLoaded is false; there is no ad to show.
	}
}
