/*
 * Orders comic descriptions alphabetically by title, ignoring case, because both titles are
 * lowercased before they are compared.
 */
package es.telbelia.solutions.comicreader.navigation.comparators;

import es.telbelia.solutions.comicreader.bo.ComicDescription;

import java.util.Comparator;

public class ComicDescriptionComparator implements Comparator<ComicDescription> {

	@Override
	public int compare(final ComicDescription lhs, final ComicDescription rhs) {
		return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
	}

}
