// Plain stand-in of the analytics service's tracker (com.google.android.gms.analytics.Tracker):
// each hit sent is logged with android.util.Log under the tag "Analytics", together with the
// tracker's id and its current screen name; no analytics service is reached.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Tracker {

	public static final String LOG_TAG = "Analytics";

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<String, String>(params);
		if (this.screenName != null) {
			hit.put("screen", this.screenName);
		}
		Log.i(LOG_TAG, this.trackingId + " " + hit);
	}
}
