/*
 * Reading position in one comic: a page and a panel, both 0 when created, and the time of the last
 * reading in milliseconds since the epoch.
 */
package es.telbelia.solutions.comicreader.bo;

import java.util.Date;

public class ComicBookmark {

	public ComicBookmark(String comicId) {
		this.comicId = comicId;
		currentPage = 0;
		currentPanel = 0;
		// NEVER_READ (-1) stays until markLastReading is called.
		lastReading = NEVER_READ;
	}

	private int currentPage;
	private int currentPanel;

	public static final int NEVER_READ = -1;

	private String comicId;

	private long lastReading;

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getCurrentPanel() {
		return currentPanel;
	}

	public void setCurrentPanel(int currentPanel) {
		this.currentPanel = currentPanel;
	}

	public String getComicId() {
		return comicId;
	}

	public long getLastReading() {
		return lastReading;
	}

	public void markLastReading() {
		this.lastReading = new Date().getTime();
	}
}
