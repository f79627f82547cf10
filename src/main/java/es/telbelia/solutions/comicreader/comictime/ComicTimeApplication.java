/*
 * Application subclass that, at process start, keeps the application context in a static field,
 * initialises ComicProcessor and loads the library and bookmarks from storage. Static helpers
 * expose that context, its external files folder and the display metrics. They also create
 * analytics trackers on first request, one per TrackerName, and cache them for reuse. The helpers
 * work only after onCreate has run.
 */
package es.telbelia.solutions.comicreader.comictime;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import es.telbelia.solutions.comicreader.job.ComicProcessor;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;

import java.io.IOException;
import java.util.HashMap;

public class ComicTimeApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before ComicProcessor.init and before any static helper runs, since all of
		// them read this field.
		context = getApplicationContext();
		ComicProcessor.init(context);
		loadLibraryAndBookmarks();
	}

	private void loadLibraryAndBookmarks() {
		try {
			new LibraryStorage().loadLibrary();
			new BookmarksStorage().loadBoomarks();
		}
		catch (IOException e) {
			Toast.makeText(this, R.string.error_load_library,
					Toast.LENGTH_SHORT).show();
			Log.e(ComicTimeApplication.class.getName(),
					"Error loading library and bookmarks", e);
		}
	}

	public static String getAppExternalFolderContext() {
		return context.getExternalFilesDir(null).getPath();
	}

	public static DisplayMetrics getDisplayMetrics() {
		return context.getResources().getDisplayMetrics();
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Analytics section
	 */
	public enum TrackerName {

		// Tracker used only for this app.
		APP_TRACKER,
		GLOBAL_TRACKER;

	}

	static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so that callers on different threads get one cached tracker per name.
	 * APP_TRACKER is built from a property id; any other name is built from the global_tracker XML
	 * resource.
	 */
	public synchronized static Tracker getTracker(TrackerName trackerId) {

		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
			Tracker t = null;
			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker("UA-XXXXXXXX-X");
			}
			else {
				t = analytics.newTracker(R.xml.global_tracker);
			}
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}

}
