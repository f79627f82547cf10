package es.telbelia.solutions.comicreader.job;

import es.telbelia.solutions.comicreader.bo.Panel;

import java.util.Comparator;

/**
 * Sorts panels in reading order: lines from top to bottom, and panels in the same line by
 * compareReadFirstInSameLine.
 */
public class PanelComparator implements Comparator<Panel> {

	/**
	 * Panels whose heights overlap by more than this share a line; a smaller overlap is taken as
	 * two lines touching.
	 */
	private final int lineTolerance;

	public PanelComparator(final int pageWidth) {
		// 1/50 of the page width: 12 pixels on a 600 pixel page.
		this.lineTolerance = pageWidth / 50;
	}

	@Override
	public int compare(final Panel lhs, final Panel rhs) {
		int overlap = Math.min(lhs.getData().bottom, rhs.getData().bottom) - Math.max(lhs.getData().top, rhs.getData().top);
		if (overlap > this.lineTolerance) {
			return compareReadFirstInSameLine(lhs, rhs);
		}
		return lhs.getData().top - rhs.getData().top;
	}

	/**
	 * Panels in the same line are read left to right.
	 */
	protected int compareReadFirstInSameLine(final Panel lhs, final Panel rhs) {
		return lhs.getData().left - rhs.getData().left;
	}
}
