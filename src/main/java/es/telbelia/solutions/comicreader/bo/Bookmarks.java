/*
 * Holds the id of the comic being read and a map of per-comic bookmarks keyed by String. Callers
 * change the returned map directly.
 */
package es.telbelia.solutions.comicreader.bo;

import java.util.HashMap;
import java.util.Map;

public class Bookmarks {

	private String currentComic;

	private Map<String, ComicBookmark> comicBookmarks = new HashMap<String, ComicBookmark>();

	public Bookmarks() {

	}

	public String getCurrentComic() {
		return currentComic;
	}

	public void setCurrentComic(String currentComic) {
		this.currentComic = currentComic;
	}

	public Map<String, ComicBookmark> getComicBookmarks() {
		return comicBookmarks;
	}

}
