/*
 * The library's comics keyed by String, and folders that map a folder name to a set of strings.
 */
package es.telbelia.solutions.comicreader.bo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Library {

	private final Map<String, ComicDescription> comics = new HashMap<String, ComicDescription>();
	private final Map<String, Set<String>> folders = new HashMap<String, Set<String>>();

	public Map<String, ComicDescription> getComics() {
		return comics;
	}

	public Map<String, Set<String>> getFolders() {
		return folders;
	}

	/**
	 * Creates and stores an empty set on first use. The result is never null, and adding to it
	 * changes the library.
	 */
	public Set<String> getFolder(final String name) {
		Set<String> comicNames = folders.get(name);
		if (comicNames == null) {
			comicNames = new HashSet<String>();
			folders.put(name, comicNames);
		}
		return comicNames;
	}

}
