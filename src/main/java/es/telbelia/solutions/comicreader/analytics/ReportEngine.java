/*
 * Sends analytics hits through the app tracker: screen views, a timing for comic loading, general
 * events and the configured guided-view style. Each sending method first reads the settings and
 * returns without sending when analytics is turned off. sendEventOnce keeps a static set of
 * actions, so each action goes through sendEvent at most once while the class stays loaded.
 */
package es.telbelia.solutions.comicreader.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.telbelia.solutions.comicreader.comictime.ComicTimeApplication;
import es.telbelia.solutions.comicreader.comictime.ComicTimeApplication.TrackerName;
import es.telbelia.solutions.comicreader.settings.SettingConfiguration;

import java.util.HashSet;
import java.util.Set;

public class ReportEngine {

	public final static String RATE_ACTION = "RATE";
	public final static String SELECT_PANEL_GESTURE_ACTION = "SELECT_PANEL_GESTURE";
	public final static String OPEN_RECENT_COMIC_ACTION = "OPEN_RECENT_COMIC";
	public final static String ADD_COMIC_INTERNAL_ACTION = "ADD_COMIC_INTERNAL";
	public final static String ADD_COMIC_EXTERNAL_ACTION = "ADD_COMIC_EXTERNAL";

	private final static String COMIC_LOADED = "COMIC_LOADED";
	private final static String TIME = "TIME";

	private final static String GENERAL_EVENTS = "GENERAL_EVENTS";
	private final static String GUIDED_VIEW_EVENTS = "GUIDED_VIEW_EVENTS";

	/**
	 * Holds the actions already passed to sendEventOnce. It only grows.
	 */
	private static final Set<String> eventOnceControl = new HashSet<String>();

	public static void reportEnterScreen(Activity activity) {
		SettingConfiguration sc = new SettingConfiguration(
				activity.getApplicationContext());
		if (!sc.getGoogleAnalyticsEnabled()) {
			return;
		}
		Tracker tracker = ComicTimeApplication
				.getTracker(TrackerName.APP_TRACKER);

		// The screen name is the activity's simple class name, for example LibraryActivity.
		tracker.setScreenName(activity.getClass().getSimpleName());
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	public static void sendComicJobsEvent(final long totalTime) {
		SettingConfiguration sc = new SettingConfiguration(
				ComicTimeApplication.getContext());
		if (!sc.getGoogleAnalyticsEnabled()) {
			return;
		}
		Tracker tracker = ComicTimeApplication
				.getTracker(TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.TimingBuilder().setCategory(COMIC_LOADED)
				.setValue(totalTime).setVariable(TIME).build());
	}

	public static void sendEvent(final String action) {
		SettingConfiguration sc = new SettingConfiguration(
				ComicTimeApplication.getContext());
		if (!sc.getGoogleAnalyticsEnabled()) {
			return;
		}
		Tracker tracker = ComicTimeApplication
				.getTracker(TrackerName.APP_TRACKER);

		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(GENERAL_EVENTS).setAction(action)
				.build());
	}

	public static void sendConfigurationEvent() {
		SettingConfiguration sc = new SettingConfiguration(
				ComicTimeApplication.getContext());
		if (!sc.getGoogleAnalyticsEnabled()) {
			return;
		}
		Tracker tracker = ComicTimeApplication
				.getTracker(TrackerName.APP_TRACKER);

		// The action is the enum constant name of the configured style, CLASSIC or MOVIE.
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(GUIDED_VIEW_EVENTS)
				.setAction(sc.getGuidedViewStyle().name()).build());
	}

	public static void sendEventOnce(final String action) {
		// The action is recorded before sendEvent checks the setting. An action first seen while
		// analytics is off is therefore never sent later, even if analytics is turned on.
		if (!eventOnceControl.contains(action)) {
			eventOnceControl.add(action);
			sendEvent(action);
		}
	}
}
