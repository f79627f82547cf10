/*
 * Shows full-screen interstitial ads, each after a long toast with a tip, and never two within two
 * minutes. One shared instance starts loading an ad when it is built and again after each ad is
 * closed. showAd shows the loaded ad at once; when none is ready, it sets showNextAd so that
 * onAdLoaded shows the ad once loading ends. The flag and the show step run under one lock.
 */
package es.telbelia.solutions.comicreader.ads;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import es.telbelia.solutions.comicreader.comictime.ComicTimeApplication;

import java.util.Date;

public class AdEngine extends AdListener {

	private static final long MINIMUM_AD_INTERVAL = 120000L; // 2 minutes
	private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	/**
	 * Static, so every caller shares one interval. Zero means no ad was shown yet, so the first
	 * showAd call always passes the interval check.
	 */
	private static long lastAdTime = 0L;
	private final InterstitialAd interstitial;
	private boolean showNextAd = false;
	private final Object lock = new Object();
	private final Context context;

	private static AdEngine adEngineInstance = null;

	private AdEngine() {
		context = ComicTimeApplication.getContext();
		interstitial = new InterstitialAd(context);
		init();
	}

	private void init() {
		interstitial.setAdUnitId(AD_UNIT_ID);
		interstitial.setAdListener(this);
		preloadComic();
	}

	private void preloadComic() {
		AdRequest adRequest = new AdRequest.Builder().build();
		showNextAd = false;
		interstitial.loadAd(adRequest);
	}

	private boolean showCurrentAd() {
		boolean result = false;
		if (interstitial.isLoaded()) {
			lastAdTime = getCurrentTime();
			interstitial.show();
			result = true;
		}
		return result;
	}

	private long getCurrentTime() {
		Date date = new Date();
		return date.getTime();
	}

	@Override
	public void onAdLoaded() {
		synchronized (lock) {
			if (showNextAd) {
				showCurrentAd();
			}
		}
	}

	public void showAd(AdTip tip) {
		if (shouldShowAd()) {
			Toast.makeText(context, tip.getStringId(), Toast.LENGTH_LONG)
					.show();
			synchronized (lock) {
				boolean adShown = showCurrentAd();
				if (!adShown) {
					// A load that failed is not retried by the ad network, so a new one starts here.
					if (!interstitial.isLoading()) {
						preloadComic();
					}
					// This must come after preloadComic, because preloadComic clears the flag.
					showNextAd = true;
				}
			}
		}
	}

	private boolean shouldShowAd() {
		// Example: an ad shown at 1,000,000 ms allows the next ad only after 1,120,000 ms.
		return getCurrentTime() > lastAdTime + MINIMUM_AD_INTERVAL;
	}

	@Override
	public void onAdClosed() {
		preloadComic();
	}

	public static AdEngine getInstance() {
		if (adEngineInstance == null) {
			adEngineInstance = new AdEngine();
		}
		return adEngineInstance;
	}

}
