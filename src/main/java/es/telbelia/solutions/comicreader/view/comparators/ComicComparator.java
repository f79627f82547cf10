/*
 * Sorts comic previews by label without regard to case by comparing lower-cased copies, so
 * "batman" and "Batman" compare as equal.
 */
package es.telbelia.solutions.comicreader.view.comparators;

import es.telbelia.solutions.comicreader.view.vo.ComicPreviewVO;

import java.util.Comparator;

public class ComicComparator implements Comparator<ComicPreviewVO>{

	@Override
	public int compare(ComicPreviewVO src, ComicPreviewVO dest) {
		return src.getLabel().toLowerCase().compareTo(dest.getLabel().toLowerCase());
	}

}
