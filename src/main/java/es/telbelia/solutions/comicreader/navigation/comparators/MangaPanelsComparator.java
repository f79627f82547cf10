package es.telbelia.solutions.comicreader.navigation.comparators;

import es.telbelia.solutions.comicreader.job.PanelComparator;
import es.telbelia.solutions.comicreader.bo.Panel;

public class MangaPanelsComparator extends PanelComparator {
	
	public MangaPanelsComparator(final int pageWidth) {
		super(pageWidth);
	}

    /**
     * Panels in the same line are read right to left.
     */
    @Override
    protected int compareReadFirstInSameLine(final Panel lhs, final Panel rhs) {
        // The larger left edge sorts first, so a panel at left 300 comes before one at left 100.
        return rhs.getData().left - lhs.getData().left;
    }
}
