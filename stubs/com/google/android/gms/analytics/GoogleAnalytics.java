// Plain stand-in of the analytics service's entry point
// (com.google.android.gms.analytics.GoogleAnalytics): it hands out Trackers that log their hits
// with android.util.Log; no analytics service is reached.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics(context);
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/**
	 * The tracker configuration in the XML resource is not read; the tracker is named after it.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker(this.context.getResources().getResourceEntryName(configResId));
	}
}
