/*
 * Groups comic previews under a folder label, with a fixed folder type chosen by one of two
 * factories.
 */
package es.telbelia.solutions.comicreader.view.vo;

import java.util.ArrayList;
import java.util.List;

public class LibraryFolderVO {
	private final LibraryFolderType folderType;
	private String label;
	/**
	 * Created once and returned directly by getComics, so callers add and remove comics through
	 * that live list.
	 */
	private final List<ComicPreviewVO> comics = new ArrayList<ComicPreviewVO>();
	
	private LibraryFolderVO(LibraryFolderType folderType, String label) {
		this.folderType = folderType;
		this.label = label;
	}
	
	public LibraryFolderType getFolderType() {
		return this.folderType;
	}
	
	public static LibraryFolderVO createUnnamedFolder(String label) {
		return new LibraryFolderVO(LibraryFolderType.UNNAMED,label);
	}
	
	public String getLabel() {
		return label;
	}

	public List<ComicPreviewVO> getComics() {
		return comics;
	}

	public static LibraryFolderVO createNormalFolder(String label) {
		return new LibraryFolderVO(LibraryFolderType.NORMAL,label);
	}

	public void changeLabel(String label) {
		this.label = label;
	}
}
