package es.telbelia.solutions.comicreader.utils;

import android.util.Log;

import es.telbelia.solutions.comicreader.bo.ComicDescription;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class LibraryUtils {

	private LibraryUtils() {
	}

	/**
	 * Deletes a file, or a folder with everything inside it. A file that does not exist is left
	 * alone; anything that stays afterwards throws.
	 */
	public static void deleteFile(File file) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		if (file.exists() && !file.delete()) {
			throw new IOException("Could not delete " + file.getPath());
		}
	}

	/**
	 * The path of the parent folder: "/a/b/c.cbz" gives "/a/b".
	 */
	public static String extractFolderFromPath(String path) {
		return new File(path).getParent();
	}

	/**
	 * The file name without its extension: "/a/b/c.cbz" gives "c".
	 */
	public static String extractNameFromPath(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}

	/**
	 * The name of the parent folder: "/a/b/c.cbz" gives "b".
	 */
	public static String extractFolderNameFromPath(String path) {
		return new File(path).getParentFile().getName();
	}

	/**
	 * Removes the comic's extracted folder, its library entry and its bookmark, then saves the
	 * bookmarks. The library itself is left for the caller to save. A folder that cannot be fully
	 * deleted is only logged. Returns true when the comic was the current one.
	 */
	public static boolean deleteAndRemoveComic(ComicDescription description, LibraryStorage libraryStorage,
			BookmarksStorage bookmarksStorage) throws FileNotFoundException {
		String folder = extractFolderFromPath(description.getDescriptorFile());
		try {
			deleteFile(new File(folder));
		}
		catch (IOException e) {
			Log.e(LibraryUtils.class.getName(), "Error deleting comic folder " + folder + ". Cause: " + e.getMessage());
		}
		libraryStorage.deleteComic(description.getId());
		boolean currentRemoved = bookmarksStorage.deleteBookmark(description.getId());
		bookmarksStorage.saveBookmarks();
		return currentRemoved;
	}
}
