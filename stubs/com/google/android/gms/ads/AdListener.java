// Plain stand-in of the ad network's listener (com.google.android.gms.ads.AdListener): only the
// callbacks that AdEngine overrides. The stand-in InterstitialAd never calls them.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
