/*
 * Orders bookmarks by their last-reading value in descending order, so larger values come first
 * and equal values compare as 0.
 */
package es.telbelia.solutions.comicreader.view.comparators;

import es.telbelia.solutions.comicreader.bo.ComicBookmark;

import java.util.Comparator;

public class ComicBookmarkComparator implements Comparator<ComicBookmark>{

	@Override
	public int compare(ComicBookmark src, ComicBookmark dest) {
		return (src.getLastReading() == dest.getLastReading())?0:(src.getLastReading() > dest.getLastReading())?-1:1;
	}

}
