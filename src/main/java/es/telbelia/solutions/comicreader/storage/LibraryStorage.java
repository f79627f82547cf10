/*
 * Manages the comic library, held in one static Library shared by every instance. It maps comic
 * ids to descriptions and folder names to sets of ids, and is saved as JSON in the app's external
 * folder; each comic also has its own JSON descriptor file. loadLibrary replaces the shared object
 * from disk and most methods edit it in memory. addComic is the only editing method that also
 * calls saveLibrary. Several methods lock on the current Library object around their changes.
 */
package es.telbelia.solutions.comicreader.storage;

import android.util.Log;

import com.google.gson.Gson;

import es.telbelia.solutions.comicreader.bo.Comic;
import es.telbelia.solutions.comicreader.bo.ComicDescription;
import es.telbelia.solutions.comicreader.bo.Library;
import es.telbelia.solutions.comicreader.comictime.ComicTimeApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Map;
import java.util.Set;

public class LibraryStorage {
	
	private static final String LIBRARY_FILENAME = ".library.json";
	public static final String DESCRIPTOR_FILENAME = ".comic.json";
	
	private static Library comicLibrary = new Library();
	
	/**
	 * Writes the comic as JSON to the given path, replacing any existing file content.
	 */
	public void saveComicData(final Comic comic, final String filepath) throws FileNotFoundException {
		final Gson gson = new Gson();
		final String json = gson.toJson(comic);
		
		final PrintWriter out = new PrintWriter(filepath);
		
		out.write(json);
		out.close();
	}
	
	/**
	 * A null description is reported as an IOException; otherwise the comic is parsed from its
	 * descriptor file.
	 */
	public Comic loadComicInfo(final ComicDescription comicDescription) throws IOException {
		if (comicDescription == null) {
			throw new IOException("Comic description could not be null");
		}
		
		final Gson gson = new Gson();
		final Reader reader =  new FileReader(comicDescription.getDescriptorFile());
		final Comic comic = gson.fromJson(reader, Comic.class);
		reader.close();
		
		return comic;
	}
	
	/**
	 * Under the lock, registers the description under its id (replacing any entry with the same
	 * id), adds the id to the folder's set and saves the whole library.
	 */
	public void addComic(final ComicDescription comic, final String folder) throws FileNotFoundException {
		synchronized(comicLibrary) {
			comicLibrary.getComics().put(comic.getId(), comic);
			final Set<String> folderContent = getFolderContent(folder);
			folderContent.add(comic.getId());
			
			saveLibrary();
		}
	}

	public Set<String> getFolderContent(final String folder) {
		return comicLibrary.getFolder(folder);
	}
	
	public void saveLibrary() throws FileNotFoundException {
		final Gson gson = new Gson();
		final String json = gson.toJson(comicLibrary);
		
		final PrintWriter out = new PrintWriter(getLibraryFilepath());
		
		out.write(json);
		out.close();
	}

	private String getLibraryFilepath() {
		return ComicTimeApplication.getAppExternalFolderContext() + File.separator + LIBRARY_FILENAME;
	}
	
	public void loadLibrary() throws IOException {
		if (!new File(getLibraryFilepath()).exists()) {
			comicLibrary = new Library();
		} else {
			synchronized(comicLibrary) {
				final Gson gson = new Gson();
				final Reader reader =  new FileReader(getLibraryFilepath());
				comicLibrary = gson.fromJson(reader, Library.class);
				reader.close();
				// Gson returns null for an empty file, so fall back to an empty library.
				if (comicLibrary == null) {
					comicLibrary = new Library();
				}
			}
		}
	}
	
	public Map<String, ComicDescription> getLibraryContent() {
		synchronized(comicLibrary) {
			return comicLibrary.getComics();
		}
	}
	
	public Map<String, Set<String>> getFolders() {
		synchronized(comicLibrary) {
			return comicLibrary.getFolders();
		}
	}

	/**
	 * Returns null, after logging, when the id is not in the library. Read and parse errors from
	 * the descriptor file propagate as IOException.
	 */
	public Comic getComicById(final String comicId) throws IOException {
		Comic comic = null;
		final ComicDescription comicDescription = getComicDescriptionById(comicId);
		if (comicDescription == null) {
			Log.e(LibraryStorage.class.getName(), "Could not find comic description in library for comic id " + comicId);
		} else {
			comic = loadComicInfo(comicDescription);
		}
		
		return comic;
	}

	public ComicDescription getComicDescriptionById(final String comicId) {
		return comicLibrary.getComics().get(comicId);
	}

	/**
	 * Returns the first folder whose set holds the id, or null when none does.
	 */
	public String getFolderByComic(final String comicId) {
		String comicFolder = null;
		final Set<String> folderNames = comicLibrary.getFolders().keySet();
		for(final String folderName : folderNames) {
			if (getFolderContent(folderName).contains(comicId)) {
				comicFolder = folderName;
				break;
			}
		}
		
		return comicFolder;
	}

	public void renameFolder(final String oldName, final String newName) {
		final Map<String, Set<String>> folders = comicLibrary.getFolders();
		// Renaming onto another existing folder merges both sets of ids; otherwise the set moves to
		// the new name, which may be the old one. Nothing is saved here.
		final Set<String> oldContent = folders.remove(oldName);
		if (folders.containsKey(newName)) {
			folders.get(newName).addAll(oldContent);
		} else {
			folders.put(newName, oldContent);
		}
	}

	/**
	 * Does nothing for an unknown folder name; otherwise drops the folder only when its set is
	 * empty.
	 */
	public void cleanEmptyFolder(final String folderName) {
		final Set<String> folderContent = comicLibrary.getFolders().get(folderName);
		if (folderContent != null) {
			clearFolderIfEmpty(folderName, folderContent);
		}
	}

	/**
	 * Removes the comic from the id map and from its folder's set, then drops that folder if it
	 * became empty. The library file is not rewritten here.
	 */
	public void deleteComic(final String comicId) {
		synchronized(comicLibrary) {
			final String folderName = getFolderByComic(comicId);
			final Set<String> folderContent = getFolders().get(folderName);
		
			getLibraryContent().remove(comicId);
			folderContent.remove(comicId);
			
			clearFolderIfEmpty(folderName, folderContent);
		}
	}

	/**
	 * If the folder content is empty removes it from the library.
	 * @param folderName to remove when empty.
	 * @param folderContent the content of the folder.
	 */
	private void clearFolderIfEmpty(final String folderName, final Set<String> folderContent) {
		// Remove the folder if empty
		if (folderContent.isEmpty()) {
			// Removing the key drops the folder from the map and from the next save.
			comicLibrary.getFolders().remove(folderName);
		}
	}
}
