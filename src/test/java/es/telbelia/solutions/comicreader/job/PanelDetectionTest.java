/*
 * Runs ComicAnalyzer directly on a folder of three pages: two fixtures and a page of random noise
 * written as PNG. It loads the result through LibraryStorage, then checks each page's panel
 * rectangles and the manga order of the first page's panels. The analyzer gets a listener that
 * ignores every callback.
 */
package es.telbelia.solutions.comicreader.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import es.telbelia.solutions.comicreader.LibraryScreen;
import es.telbelia.solutions.comicreader.bo.Comic;
import es.telbelia.solutions.comicreader.bo.ComicError;
import es.telbelia.solutions.comicreader.bo.Page;
import es.telbelia.solutions.comicreader.bo.Panel;
import es.telbelia.solutions.comicreader.navigation.comparators.MangaPanelsComparator;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanelDetectionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final ComicJobListener LISTENER = new ComicJobListener() {
		public void onError(String comicId, ComicError error) { }
		public void onProgress(String comicId, int progress) { }
		public void onStateChanged(String comicId, JobState state) { }
		public void onStateChangedWithPreview(String comicId, JobState state, String previewUrl) { }
	};

	@Test
	public void analyzerFindsPanelsInReadingOrderAndKeepsWholePageWithoutGutters() throws Exception {
		File folder = this.tmp.newFolder("comic");
		LibraryScreen.copyFixture(folder, "/fixtures/page01.jpg", "1.jpg");
		LibraryScreen.copyFixture(folder, "/fixtures/page02.png", "2.png");
		// A page of noise has no gutter anywhere.
		int[] pixels = new int[600 * 900];
		// A fixed seed makes the noise page the same on every run.
		Random random = new Random(7);
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is forced to opaque; red, green and blue are random.
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		Bitmap noise = Bitmap.createBitmap(pixels, 600, 900, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(new File(folder, "3.png"))) {
			noise.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		Comic comic = new LibraryStorage().loadComicInfo(
				new ComicAnalyzer("c1", folder.getPath(), "Title", "", folder.getPath(), LISTENER).analyze());

		Page grid = comic.getPages().get(0);
		// Edges come in fours, as left, top, right, bottom: the first page is a two-by-two grid
		// read left to right, then top to bottom, and its first panel spans 30,30 to 285,435.
		assertPanels(grid.getPanels(), 30, 30, 285, 435, 315, 30, 570, 435, 30, 465, 285, 870, 315, 465, 570, 870);
		// Three panels: a wide top strip, then two panels below it.
		assertPanels(comic.getPages().get(1).getPanels(), 30, 30, 570, 330, 30, 360, 285, 870, 315, 360, 570, 870);
		// The noise has no gutter, so the single panel is the whole page, with its right and
		// bottom at the last pixel, 599 and 899.
		assertPanels(comic.getPages().get(2).getPanels(), 0, 0, 599, 899);

		// Manga mode reads each line right to left.
		List<Panel> manga = new ArrayList<Panel>(grid.getPanels());
		Collections.sort(manga, new MangaPanelsComparator(grid.getWidth()));
		// The same four panels, now with the right panel before the left in each row.
		assertPanels(manga, 315, 30, 570, 435, 30, 30, 285, 435, 315, 465, 570, 870, 30, 465, 285, 870);
	}

	private static void assertPanels(List<Panel> panels, int... edges) {
		assertEquals(edges.length / 4, panels.size());
		for (int i = 0; i < panels.size(); i++) {
			Rect r = panels.get(i).getData();
			int[] actual = { r.left, r.top, r.right, r.bottom };
			for (int e = 0; e < 4; e++) {
				// Each edge may be off by up to 4 pixels.
				assertTrue("panel " + i + " is " + r, Math.abs(actual[e] - edges[i * 4 + e]) <= 4);
			}
		}
	}
}
