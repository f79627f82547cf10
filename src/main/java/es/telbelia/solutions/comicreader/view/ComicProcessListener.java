package es.telbelia.solutions.comicreader.view;

/**
 * Told by ComicProcessor whenever a queued comic changes state or progress; may be called off the
 * UI thread.
 */
public interface ComicProcessListener {

	void onComicStateChange(String comicReference);
}
