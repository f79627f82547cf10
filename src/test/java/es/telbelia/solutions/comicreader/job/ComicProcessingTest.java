/*
 * Adds comics through a library screen and follows them through processing to a DONE or FAIL
 * preview. On success the comic is stored, shown again after a redraw, and posts a notification
 * that opens the reader. On failure, tapping the comic shows its error, and confirming removes the
 * job, the preview and any extracted files. The back key shows a toast only while a comic is still
 * processing. setUp gives each test a fresh archive folder and library screen, and helpers wait on
 * the shared previews and notifications.
 */
package es.telbelia.solutions.comicreader.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import es.telbelia.solutions.comicreader.LibraryScreen;
import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.bo.Comic;
import es.telbelia.solutions.comicreader.bo.ComicDescription;
import es.telbelia.solutions.comicreader.bo.ComicError;
import es.telbelia.solutions.comicreader.bo.Page;
import es.telbelia.solutions.comicreader.comictime.ComicTimeApplication;
import es.telbelia.solutions.comicreader.comictime.LibraryActivity;
import es.telbelia.solutions.comicreader.comictime.ReaderActivity;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewStatus;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewVO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Comics added through the library screen, processed by ComicProcessor and its ComicJobs.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicProcessingTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private LibraryScreen screen;
	private File comics;

	@Before
	public void setUp() throws Exception {
		// Each test builds its archives here, so comics added from it are filed under the folder
		// name "comics", as assertDone checks.
		this.comics = this.temp.newFolder("comics");
		// A library screen for each test; its view receives the added comics and its controller
		// redraws it.
		this.screen = new LibraryScreen();
	}

	@Test
	public void cbzAndCbrOfEitherArchiveTypeAreProcessedShownAndOpenedFromTheirNotification() throws Exception {
		String cbz = LibraryScreen.zip(this.comics, "My comic.cbz", "p1.jpg", "/fixtures/page01.jpg", "p2.png", "/fixtures/page02.png");
		String cbr = LibraryScreen.copyFixture(this.comics, "/fixtures/two-pages-rar4.cbr", "Rar comic.cbr");
		// The archive type comes from the content, and only images inside the comic are extracted
		String zipAsCbr = LibraryScreen.zip(this.comics, "zip.cbr", "../x.jpg", "/fixtures/page01.jpg", "p1.jpg", "/fixtures/page01.jpg",
				"notes.txt", "not a page", "Vol 1/Chapter 1/P2.JPG", "/fixtures/page01.jpg");
		String rarAsCbz = LibraryScreen.copyFixture(this.comics, "/fixtures/two-pages-rar4.cbr", "rar.cbz");
		for (String path : new String[] { cbz, cbr, zipAsCbr, rarAsCbz }) {
			this.screen.view.addExternalComic(path);
		}

		assertDone(cbz, "My comic");
		assertDone(cbr, "Rar comic");
		// notes.txt would have failed the analysis, which takes every extracted file as a page
		assertDone(zipAsCbr, "zip");
		// Titles are the file names without their extension, so "rar.cbz" gives "rar".
		assertDone(rarAsCbz, "rar");
		File store = new File(ComicTimeApplication.getAppExternalFolderContext());
		// The entry named "../x.jpg" must not be written into the store itself.
		assertFalse(new File(store, "x.jpg").exists());
		// The library is persisted as .library.json in the store.
		assertTrue(LibraryScreen.read(new File(store, ".library.json")).contains("Rar comic"));

		// Shown from the stored library once the screen is drawn again
		this.screen.controller.pause().resume();
		ComicPreviewVO shown = this.screen.findShown(cbz);
		assertEquals(ComicPreviewStatus.DONE, shown.getComicPreviewStatus());
		// After the redraw, the icon shown is the preview URL kept in storage.
		assertEquals(new LibraryStorage().getComicDescriptionById(cbz).getPreviewUrl(), shown.getIcon());

		// Processing a comic posts a notification whose content intent carries the comic id as
		// COMIC_ID and opens the reader.
		Intent opened = waitForReadyNotification(cbz);
		assertEquals(ReaderActivity.class.getName(), opened.getComponent().getClassName());
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, opened).setup().get();
		assertFalse(reader.isFinishing());
		// Opening the reader makes that comic the current one in the bookmarks.
		assertEquals(cbz, new BookmarksStorage().getCurrentComic().getComicId());

		// An id the library doesn't know: the reader says so and closes
		opened.putExtra("COMIC_ID", "/unknown.cbz");
		assertTrue(Robolectric.buildActivity(ReaderActivity.class, opened).setup().get().isFinishing());
		assertEquals(context().getString(R.string.notification_comic_doesnt_exist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedComicsReportTheirErrorAndAreRemovedWhenTapped() throws Exception {
		String noImages = LibraryScreen.zip(this.comics, "no images.cbz", "readme.txt", "just text");
		File notArchive = new File(this.comics, "text.cbz");
		Files.write(notArchive.toPath(), "not an archive".getBytes("UTF-8"));
		// Twelve page entries, p10.jpg to p32.jpg in steps of two and all the same fixture, so the
		// job can be seen in ANALYZING below.
		String[] pages = new String[24];
		for (int i = 0; i < pages.length; i += 2) {
			pages[i] = "p" + (10 + i) + ".jpg";
			pages[i + 1] = "/fixtures/page01.jpg";
		}
		String running = LibraryScreen.zip(this.comics, "long.cbz", pages);
		String queued = LibraryScreen.zip(this.comics, "queued.cbz", "p1.jpg", "/fixtures/page01.jpg");
		for (String path : new String[] { noImages, notArchive.getPath(), running, queued }) {
			this.screen.view.addExternalComic(path);
		}

		// Still queued behind the others: taken out of the queue and failed at once
		this.screen.menu(queued, R.id.menu_interrupt_tracking);
		assertEquals(ComicPreviewStatus.FAIL, LibraryScreen.preview(queued).getComicPreviewStatus());

		// Interrupting only once ANALYZING is shown tests a job that is already running, unlike
		// the queued one.
		LibraryScreen.waitUntil(() -> LibraryScreen.preview(running).getComicPreviewStatus() == ComicPreviewStatus.ANALYZING);
		this.screen.menu(running, R.id.menu_interrupt_tracking);

		// Each row holds the comic path, the expected error and the message resource its dialog
		// must show; the queued comic also ends as INTERRUPTED.
		Object[][] expected = { { noImages, ComicError.NO_IMAGES, R.string.comic_error_no_images },
				{ notArchive.getPath(), ComicError.INVALID_PACKAGE, R.string.comic_error_invalid_package },
				{ running, ComicError.INTERRUPTED, R.string.comic_error_interrupted },
				{ queued, ComicError.INTERRUPTED, R.string.comic_error_interrupted } };
		for (Object[] failure : expected) {
			String path = (String) failure[0];
			ComicPreviewVO preview = LibraryScreen.waitForEnd(path);
			assertEquals(path, ComicPreviewStatus.FAIL, preview.getComicPreviewStatus());
			assertEquals(path, failure[1], preview.getError());

			// Tapping a failed comic opens its error dialog, and the positive button removes the
			// pending job and the preview from the screen.
			this.screen.tap(path);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(context().getString((Integer) failure[2]), shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Runs the click's posted work before the removal is checked.
			LibraryScreen.idle();
			assertFalse(ComicProcessor.getInstance().getPendingJobs().containsKey(path));
			assertNull(this.screen.findShown(path));
		}
		// Nothing extracted stays behind, not even the queued job's empty folder
		assertEquals(0, new File(ComicTimeApplication.getAppExternalFolderContext()).listFiles(File::isDirectory).length);
		// With every failed comic removed, the stored library is empty.
		assertTrue(new LibraryStorage().getLibraryContent().isEmpty());
	}

	@Test
	public void backTellsThatComicsGoOnOnlyWhileSomeAreProcessing() throws Exception {
		LibraryActivity activity = this.screen.activity;
		// Toast counts are compared with this baseline, not with zero.
		int toasts = ShadowToast.shownToastCount();
		// Nothing is processing, so back shows no toast.
		pressKey(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(toasts, ShadowToast.shownToastCount());

		String cbz = LibraryScreen.zip(this.comics, "comic.cbz", "p1.jpg", "/fixtures/page01.jpg", "p2.png", "/fixtures/page02.png");
		this.screen.view.addExternalComic(cbz);
		toasts = ShadowToast.shownToastCount();
		pressKey(activity, KeyEvent.KEYCODE_BACK);
		// With a comic just added, back shows exactly one toast.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(context().getString(R.string.processing_continues), ShadowToast.getTextOfLatestToast());
		// Keys other than back show no toast.
		pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		assertEquals(ComicPreviewStatus.DONE, LibraryScreen.waitForEnd(cbz).getComicPreviewStatus());
		// Once the comic is done and its notification is posted, back shows no toast again.
		waitForReadyNotification(cbz);
		pressKey(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	/**
	 * Waits for the comic to end, then checks its stored title, its filing under "comics", its
	 * descriptor file and its two extracted pages with thumbnails.
	 */
	private void assertDone(String path, String title) throws Exception {
		assertEquals(path, ComicPreviewStatus.DONE, LibraryScreen.waitForEnd(path).getComicPreviewStatus());
		LibraryStorage storage = new LibraryStorage();
		ComicDescription description = storage.getComicDescriptionById(path);
		assertEquals(title, description.getTitle());
		assertTrue(storage.getFolderContent("comics").contains(path));
		assertTrue(new File(description.getDescriptorFile()).isFile());
		Comic comic = storage.getComicById(path);
		assertEquals(2, comic.getPages().size());
		for (Page page : comic.getPages()) {
			byte[] data = Files.readAllBytes(new File(page.getFilename()).toPath());
			// 0xFF 0xD8 is the JPEG start-of-image marker, so even pages from PNG sources are
			// stored as JPEG.
			assertTrue(page.getFilename(), data[0] == (byte) 0xFF && data[1] == (byte) 0xD8);
			assertTrue(new File(page.getThumbFilename()).isFile());
		}
	}

	private Intent waitForReadyNotification(String comicId) throws InterruptedException {
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-slot array lets the lambda pass out the intent it finds.
		Intent[] found = new Intent[1];
		LibraryScreen.waitUntil(() -> {
			// Each poll scans every notification, and the last one matching the id wins.
			for (Notification notification : shadowOf(manager).getAllNotifications()) {
				// Notifications without a content intent cannot open anything and are skipped.
				if (notification.contentIntent != null) {
					Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
					if (comicId.equals(intent.getStringExtra("COMIC_ID"))) {
						found[0] = intent;
					}
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static void pressKey(LibraryActivity activity, int keyCode) {
		// Calls onKeyDown directly with a down event for the key, without going through view
		// dispatch.
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private static Context context() {
		return ComicTimeApplication.getContext();
	}
}
