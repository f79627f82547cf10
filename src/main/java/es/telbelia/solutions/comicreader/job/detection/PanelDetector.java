package es.telbelia.solutions.comicreader.job.detection;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the panels of a page by cutting it along gutters, the rows or columns of background colour
 * that cross a region from side to side, then cutting each part again. The background is light or
 * dark as the page's edges show; any pixel far enough from it is ink.
 */
public class PanelDetector {

	/** A pixel whose luminance differs from the background's by more than this is ink. */
	private static final int INK_THRESHOLD = 64;
	/** A row or column with at most 1/50 of its pixels in ink still counts as gutter (stray specks). */
	private static final int GUTTER_TOLERANCE = 50;
	/** Parts smaller than this fraction of the page width or height are specks, not panels. */
	private static final int MIN_PANEL_FRACTION = 20;

	private final int width;
	private final int height;
	private final boolean[] ink;

	/**
	 * Keeps only an ink mask of the bitmap, so the bitmap may be recycled right after.
	 */
	public PanelDetector(final Bitmap bitmap) {
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		int[] pixels = new int[this.width * this.height];
		bitmap.getPixels(pixels, 0, this.width, 0, 0, this.width, this.height);

		// The background is light or dark as most of the page's edge pixels are; its level is their
		// mean luminance.
		long[] sum = new long[2];
		int[] count = new int[2];
		for (int i = 0; i < pixels.length; i++) {
			int x = i % this.width;
			int y = i / this.width;
			if (x == 0 || y == 0 || x == this.width - 1 || y == this.height - 1) {
				int level = luminance(pixels[i]);
				int light = level >= 128 ? 1 : 0;
				sum[light] += level;
				count[light]++;
			}
		}
		int side = count[1] >= count[0] ? 1 : 0;
		int background = (int) (sum[side] / count[side]);

		this.ink = new boolean[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			this.ink[i] = Math.abs(luminance(pixels[i]) - background) > INK_THRESHOLD;
		}
	}

	/**
	 * Bounding rectangles of the panels, in the bitmap's coordinates, in no particular order.
	 */
	public List<Rect> detectPanels() {
		List<Rect> panels = new ArrayList<Rect>();
		split(new Rect(0, 0, this.width, this.height), panels);
		return panels;
	}

	/**
	 * Trims the region to its ink, then cuts it into bands along empty rows, or else into columns
	 * along empty columns, and splits each part again. A region with no gutter left is a panel.
	 */
	private void split(final Rect region, final List<Rect> panels) {
		int[] rowInk = new int[region.height()];
		int[] colInk = new int[region.width()];
		for (int y = region.top; y < region.bottom; y++) {
			for (int x = region.left; x < region.right; x++) {
				if (this.ink[y * this.width + x]) {
					rowInk[y - region.top]++;
					colInk[x - region.left]++;
				}
			}
		}
		List<int[]> rows = runsOfInk(rowInk, region.width() / GUTTER_TOLERANCE);
		List<int[]> cols = runsOfInk(colInk, region.height() / GUTTER_TOLERANCE);
		if (rows.isEmpty() || cols.isEmpty()) {
			return;
		}
		int top = region.top + rows.get(0)[0];
		int bottom = region.top + rows.get(rows.size() - 1)[1];
		int left = region.left + cols.get(0)[0];
		int right = region.left + cols.get(cols.size() - 1)[1];

		if (rows.size() > 1) {
			for (int[] band : rows) {
				split(new Rect(left, region.top + band[0], right, region.top + band[1]), panels);
			}
		}
		else if (cols.size() > 1) {
			for (int[] column : cols) {
				split(new Rect(region.left + column[0], top, region.left + column[1], bottom), panels);
			}
		}
		else if (right - left >= this.width / MIN_PANEL_FRACTION && bottom - top >= this.height / MIN_PANEL_FRACTION) {
			panels.add(new Rect(left, top, right, bottom));
		}
	}

	/**
	 * Start (inclusive) and end (exclusive) of each run of lines holding more ink than the tolerance.
	 */
	private static List<int[]> runsOfInk(final int[] inkPerLine, final int tolerance) {
		List<int[]> runs = new ArrayList<int[]>();
		int start = -1;
		for (int i = 0; i <= inkPerLine.length; i++) {
			boolean hasInk = i < inkPerLine.length && inkPerLine[i] > tolerance;
			if (hasInk && start < 0) {
				start = i;
			}
			else if (!hasInk && start >= 0) {
				runs.add(new int[] { start, i });
				start = -1;
			}
		}
		return runs;
	}

	private static int luminance(final int color) {
		return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
	}
}
