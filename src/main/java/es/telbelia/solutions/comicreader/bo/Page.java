/*
 * One page of a comic: its width, height, image and thumbnail file names, page number and a list
 * of panels.
 */
package es.telbelia.solutions.comicreader.bo;

import java.util.ArrayList;
import java.util.List;

public class Page {

	private int width;
	private int height;

	/**
	 * Starts empty. getPanels returns this list itself, so callers fill the page's panels through
	 * it.
	 */
	private List<Panel> panels = new ArrayList<Panel>();

	private String filename;

	private String thumbFilename;

	private int pageNumber;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public List<Panel> getPanels() {
		return panels;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setThumbFilename(String thumbFilename) {
		this.thumbFilename = thumbFilename;
	}

	public String getThumbFilename() {
		return thumbFilename;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageNumber() {
		return pageNumber;
	}

}
