/*
 * Sorts library folders by label ignoring case, then breaks ties case-sensitively, so "Marvel" and
 * "marvel" still get a fixed order.
 */
package es.telbelia.solutions.comicreader.view.comparators;

import es.telbelia.solutions.comicreader.view.vo.LibraryFolderVO;

import java.util.Comparator;

public class ComicFolderComparator implements Comparator<LibraryFolderVO> {

	@Override
	public int compare(LibraryFolderVO src, LibraryFolderVO dest) {
		int ret = src.getLabel().toLowerCase().compareTo(dest.getLabel().toLowerCase());
		return (ret==0)?src.getLabel().compareTo(dest.getLabel()):ret;
	}

}
