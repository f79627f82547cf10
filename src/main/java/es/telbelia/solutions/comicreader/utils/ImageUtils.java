package es.telbelia.solutions.comicreader.utils;

import android.util.DisplayMetrics;

import es.telbelia.solutions.comicreader.comictime.ComicTimeApplication;

public final class ImageUtils {

	private ImageUtils() {
	}

	/**
	 * The largest power of two by which the image can be sampled while both sides stay at least as
	 * large as the screen's; 1 when the image is already no larger than the screen.
	 */
	public static int getBestFactor(int width, int height) {
		DisplayMetrics metrics = ComicTimeApplication.getDisplayMetrics();
		int factor = 1;
		while ((width / (factor * 2)) >= metrics.widthPixels && (height / (factor * 2)) >= metrics.heightPixels) {
			factor *= 2;
		}
		return factor;
	}
}
