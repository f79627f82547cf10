/*
 * Drives the resume screen end to end. The library adds five generated archives, and a bookmark is
 * written for each. ResumeActivity is then checked for the current comic's label, folder, page and
 * cover, and for the three latest recent comics. It also checks opening the reader from the cover,
 * a page thumbnail or a recent cover, the reordering after a resume, the landscape layout, and
 * navigation back to the library.
 */
package es.telbelia.solutions.comicreader.comictime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import es.telbelia.solutions.comicreader.LibraryScreen;
import es.telbelia.solutions.comicreader.bo.ComicBookmark;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The resume screen of the current comic and the recent ones.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<ResumeActivity> controller;

	@Test
	public void resumeShowsTheCurrentComicAndOpensItAtAPageOrARecentOne() throws Exception {
		LibraryScreen library = new LibraryScreen();
		File folder = this.temp.newFolder("Series");
		// Four older comics are made so that one of them falls outside the three recent slots.
		String[] recent = new String[4];
		for (int i = 0; i < recent.length; i++) {
			library.add(recent[i] = LibraryScreen.zip(folder, "old" + i + ".cbz", "p1.jpg", "/fixtures/page01.jpg"));
			// Bookmarking in this order makes old0 the oldest recent and old3 the newest.
			new BookmarksStorage().updateComicBookmark(recent[i], 0, 0);
		}
		String current = LibraryScreen.zip(folder, "Current.cbz", "p1.jpg", "/fixtures/page01.jpg", "p2.png", "/fixtures/page02.png");
		library.add(current);
		// Page index 1 is shown one-based as "Page 2 of 2". Panel 2 is set so the test can check
		// that picking a page later resets it to 0.
		new BookmarksStorage().updateComicBookmark(current, 1, 2);

		this.controller = Robolectric.buildActivity(ResumeActivity.class).setup();
		assertEquals("Current", text(R.id.resumeComicCurrentLabel));
		assertEquals("Series", text(R.id.resumeComicFolder));
		assertEquals("Page 2 of 2", text(R.id.resumeComicCurrentPage));
		assertNotNull(((ImageView) view(R.id.resumeComicCurrentCover)).getDrawable());
		// The three most recent ones, the latest first
		int[] covers = { R.id.resumeComicRecentCover1, R.id.resumeComicRecentCover2, R.id.resumeComicRecentCover3 };
		for (int i = 0; i < covers.length; i++) {
			// Cover i holds recent[3 - i]: slot 1 shows old3, slot 2 old2 and slot 3 old1, while
			// old0 is not shown. Tags are comic ids, which are the archive paths.
			assertEquals(recent[3 - i], view(covers[i]).getTag());
			assertNotNull(((ImageView) view(covers[i])).getDrawable());
		}

		view(R.id.resumeComicCurrentCover).performClick();
		assertOpened(ReaderActivity.class);

		view(R.id.resumeComicCurrentPage).performClick();
		AlertDialog pages = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter thumbs = pages.getListView().getAdapter();
		assertEquals(2, thumbs.getCount());
		// Thumbnail items are the thumb file names stored in the library for each page.
		assertEquals(new LibraryStorage().getComicById(current).getPages().get(1).getThumbFilename(), thumbs.getItem(1));
		assertNotNull(((ImageView) thumbs.getView(1, null, pages.getListView()).findViewById(R.id.current_comic_page_cover)).getDrawable());
		shadowOf(pages).clickOnItem(0);
		assertOpened(ReaderActivity.class);
		ComicBookmark bookmark = new BookmarksStorage().getCurrentComic();
		// Picking page 0 resets the panel as well, not only the page.
		assertEquals(0, bookmark.getCurrentPage());
		assertEquals(0, bookmark.getCurrentPanel());

		view(R.id.resumeComicRecentCover2).performClick();
		assertOpened(ReaderActivity.class);
		// Recent slot 2 holds old2, so tapping it makes old2 the current comic.
		assertEquals(recent[2], new BookmarksStorage().getCurrentComic().getComicId());
		// A pause and resume refreshes the screen: old2 moves to the current slot, and the
		// previous current comic becomes the newest recent one.
		this.controller.pause().resume();
		assertEquals("old2", text(R.id.resumeComicCurrentLabel));
		assertEquals(current, view(R.id.resumeComicRecentCover1).getTag());

		// Changing the qualifier does not reach the running activity by itself, so
		// onConfigurationChanged is called by hand with the new configuration.
		RuntimeEnvironment.setQualifiers("+land");
		Configuration landscape = this.app.getResources().getConfiguration();
		this.controller.get().onConfigurationChanged(landscape);
		assertEquals(View.GONE, view(R.id.category_options).getVisibility());

		// Navigation item 0 is the library; choosing it starts LibraryActivity and finishes this
		// screen.
		this.controller.get().getSupportActionBar().setSelectedNavigationItem(0);
		LibraryScreen.idle();
		assertOpened(LibraryActivity.class);
		assertTrue(this.controller.get().isFinishing());
	}

	private View view(int id) {
		return this.controller.get().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void assertOpened(Class<?> activity) {
		// Each call consumes the next started intent, so calls must follow the order in which
		// activities were started.
		assertEquals(activity.getName(), shadowOf(this.app).getNextStartedActivity().getComponent().getClassName());
	}
}
