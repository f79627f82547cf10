/*
 * Keeps reading positions in one static Bookmarks object shared by every instance and stores it as
 * JSON in the app's external folder. loadBoomarks replaces that object from the file, the other
 * methods change it in memory, and only saveBookmarks writes it back, overwriting the file.
 */
package es.telbelia.solutions.comicreader.storage;

import com.google.gson.Gson;

import es.telbelia.solutions.comicreader.bo.Bookmarks;
import es.telbelia.solutions.comicreader.bo.ComicBookmark;
import es.telbelia.solutions.comicreader.comictime.ComicTimeApplication;
import es.telbelia.solutions.comicreader.view.comparators.ComicBookmarkComparator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarksStorage {
	
	public static final String BOOKMARKS_FILENAME = ".bookmarks.json";
	
	
	private static Bookmarks bookmarks = new Bookmarks();
	
	/**
	 * Also makes this comic current, and replaces any earlier bookmark for the id with a fresh one
	 * stamped by markLastReading.
	 */
	public void updateComicBookmark(final String id, final int page, final int panel) {
		changeCurrentComic(id);
		final ComicBookmark comicBookmark = new ComicBookmark(id);
		
		comicBookmark.setCurrentPage(page);
		comicBookmark.setCurrentPanel(panel);
		comicBookmark.markLastReading();
		
		bookmarks.getComicBookmarks().put(id, comicBookmark);
	}
	
	/**
	 * Null when no comic is current. If the current id has no stored bookmark, a new one is
	 * returned without being added to the map.
	 */
	public ComicBookmark getCurrentComic() {
		ComicBookmark currentComic = null;
		if (bookmarks.getCurrentComic() != null) {
			currentComic = bookmarks.getComicBookmarks().get(bookmarks.getCurrentComic());
			if (currentComic == null) {
				currentComic = new ComicBookmark(bookmarks.getCurrentComic());
			}
		}
		
		return currentComic;
	}
	
	public void saveBookmarks() throws FileNotFoundException {
		final Gson gson = new Gson();
		final String json = gson.toJson(bookmarks);
		
		final PrintWriter out = new PrintWriter(getBookmarksFilepath());
		
		out.write(json);
		out.close();
	}

	private String getBookmarksFilepath() {
		return ComicTimeApplication.getAppExternalFolderContext() + File.separator + BOOKMARKS_FILENAME;
	}
	
	public void loadBoomarks() throws IOException {	
		if (!new File(getBookmarksFilepath()).exists()) {
			bookmarks = new Bookmarks();
		} else {
			final Gson gson = new Gson();
			final Reader reader = new FileReader(getBookmarksFilepath());
			bookmarks = gson.fromJson(reader, Bookmarks.class);
			reader.close();
			// Gson yields null for an empty file, so fall back to empty bookmarks.
			if (bookmarks == null) {
			    bookmarks = new Bookmarks();
			}
		}
	}
	
	public void changeCurrentComic(final String comicId) {
		bookmarks.setCurrentComic(comicId);
	}
	
	public List<ComicBookmark> getRecentActivity() {
		final List<ComicBookmark> recentActivity = new ArrayList<ComicBookmark>(bookmarks.getComicBookmarks().values());
		Collections.sort(recentActivity, new ComicBookmarkComparator());
		
		// Remove the current comic
		boolean currentComicRemoved = false;
		// Scans from the end and stops after the first match, so at most one entry is removed.
		for (int i=recentActivity.size()-1; i>=0 && !currentComicRemoved; --i) {
			if (recentActivity.get(i).getComicId().equals(bookmarks.getCurrentComic())) {
				recentActivity.remove(i);
				currentComicRemoved = true;
			}
		}
		
		// Keep only the first three entries
		for (int i=recentActivity.size()-1; i>2; --i) {
			recentActivity.remove(i);
		}
		
		return recentActivity;
	}
	
	/**
	 * Returns true only when the deleted id was the current comic, whose reference is then
	 * cleared.
	 */
	public boolean deleteBookmark(final String id) {
		bookmarks.getComicBookmarks().remove(id);
		
		boolean removedCurrent = false;
		if (id.equals(bookmarks.getCurrentComic())) {
			bookmarks.setCurrentComic(null);
			removedCurrent = true;
		}
		
		return removedCurrent;
	}
}
