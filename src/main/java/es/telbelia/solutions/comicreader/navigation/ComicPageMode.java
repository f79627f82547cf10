/*
 * Which region the navigator shows: stored panels, the whole page, or a selected rectangle.
 */
package es.telbelia.solutions.comicreader.navigation;

public enum ComicPageMode {
	SMART_MODE,
	PAGE_MODE,
	MANUAL_MODE;
}
