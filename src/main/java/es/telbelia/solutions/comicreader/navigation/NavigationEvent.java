/*
 * Result of a panel move: stayed on the page, hit a comic boundary, or changed page.
 */
package es.telbelia.solutions.comicreader.navigation;

public enum NavigationEvent {
	NONE,
	NO_MORE_PAGES,
	PAGE_CHANGED;
}
