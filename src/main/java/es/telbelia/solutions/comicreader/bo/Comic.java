/*
 * A comic as a folder plus an ordered list of pages. Callers add pages through the returned list
 * itself.
 */
package es.telbelia.solutions.comicreader.bo;

import java.util.ArrayList;
import java.util.List;

public class Comic {

	private List<Page> pages = new ArrayList<Page>();

	private String folder;

	public List<Page> getPages() {
		return pages;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

}
