package es.telbelia.solutions.comicreader.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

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
import es.telbelia.solutions.comicreader.view.LibraryView;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewStatus;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewVO;
import es.telbelia.solutions.comicreader.view.vo.LibraryFolderVO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Comics added through the library screen, processed by ComicProcessor and its ComicJobs.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicProcessingTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private ActivityController<LibraryActivity> controller;
	private LibraryView libraryView;
	private File comics;

	@Before
	public void setUp() throws Exception {
		this.comics = this.temp.newFolder("comics");
		this.controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		Field field = LibraryActivity.class.getDeclaredField("libraryView");
		field.setAccessible(true);
		this.libraryView = (LibraryView) field.get(this.controller.get());
	}

	@Test
	public void cbzAndCbrAreProcessedShownAndOpenedFromTheirNotification() throws Exception {
		String cbz = zip("My comic.cbz", "p1.jpg", "/fixtures/page01.jpg", "p2.png", "/fixtures/page02.png");
		String cbr = copyFixture("/fixtures/two-pages-rar4.cbr", "Rar comic.cbr");
		this.libraryView.addExternalComic(cbz);
		this.libraryView.addExternalComic(cbr);

		assertDone(cbz, "My comic");
		assertDone(cbr, "Rar comic");
		assertTrue(readFile(new File(ComicTimeApplication.getAppExternalFolderContext(), ".library.json")).contains("Rar comic"));

		// Shown from the stored library once the screen is drawn again
		this.controller.pause().resume();
		ComicPreviewVO shown = findShown(cbz);
		assertEquals(ComicPreviewStatus.DONE, shown.getComicPreviewStatus());
		assertEquals(new LibraryStorage().getComicDescriptionById(cbz).getPreviewUrl(), shown.getIcon());

		Intent opened = waitForReadyNotification(cbz);
		assertEquals(ReaderActivity.class.getName(), opened.getComponent().getClassName());
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, opened).setup().get();
		assertFalse(reader.isFinishing());
		assertEquals(cbz, new BookmarksStorage().getCurrentComic().getComicId());
	}

	@Test
	public void failedComicsReportTheirErrorAndAreRemovedWhenTapped() throws Exception {
		String noImages = zip("no images.cbz", "readme.txt", "just text");
		File notArchive = new File(this.comics, "text.cbz");
		Files.write(notArchive.toPath(), "not an archive".getBytes("UTF-8"));
		String[] pages = new String[24];
		for (int i = 0; i < pages.length; i += 2) {
			pages[i] = "p" + (10 + i) + ".jpg";
			pages[i + 1] = "/fixtures/page01.jpg";
		}
		String running = zip("long.cbz", pages);
		String queued = zip("queued.cbz", "p1.jpg", "/fixtures/page01.jpg");
		for (String path : new String[] { noImages, notArchive.getPath(), running, queued }) {
			this.libraryView.addExternalComic(path);
		}

		// Still queued behind the others: taken out of the queue and failed at once
		this.libraryView.interruptComic(preview(queued));
		assertEquals(ComicPreviewStatus.FAIL, preview(queued).getComicPreviewStatus());

		waitUntil(() -> preview(running).getComicPreviewStatus() == ComicPreviewStatus.ANALYZING);
		this.libraryView.interruptComic(preview(running));

		Object[][] expected = { { noImages, ComicError.NO_IMAGES, R.string.comic_error_no_images },
				{ notArchive.getPath(), ComicError.INVALID_PACKAGE, R.string.comic_error_invalid_package },
				{ running, ComicError.INTERRUPTED, R.string.comic_error_interrupted },
				{ queued, ComicError.INTERRUPTED, R.string.comic_error_interrupted } };
		for (Object[] failure : expected) {
			String path = (String) failure[0];
			ComicPreviewVO preview = waitForEnd(path);
			assertEquals(path, ComicPreviewStatus.FAIL, preview.getComicPreviewStatus());
			assertEquals(path, failure[1], preview.getError());

			tap(path);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(context().getString((Integer) failure[2]), shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertFalse(ComicProcessor.getInstance().getPendingJobs().containsKey(path));
			assertNull(findShown(path));
		}
		// Nothing extracted stays behind, not even the queued job's empty folder
		assertEquals(0, new File(ComicTimeApplication.getAppExternalFolderContext()).listFiles(File::isDirectory).length);
		assertTrue(new LibraryStorage().getLibraryContent().isEmpty());
	}

	@Test
	public void archiveTypeComesFromContentAndOnlyImagesInsideTheComicAreExtracted() throws Exception {
		String zipAsCbr = zip("zip.cbr", "../x.jpg", "/fixtures/page01.jpg", "p1.jpg", "/fixtures/page01.jpg",
				"notes.txt", "not a page", "Sub/P2.JPG", "/fixtures/page01.jpg");
		String rarAsCbz = copyFixture("/fixtures/two-pages-rar4.cbr", "rar.cbz");
		this.libraryView.addExternalComic(zipAsCbr);
		this.libraryView.addExternalComic(rarAsCbz);

		// notes.txt would have failed the analysis, which takes every extracted file as a page
		assertDone(zipAsCbr, "zip");
		assertDone(rarAsCbz, "rar");
		File store = new File(ComicTimeApplication.getAppExternalFolderContext());
		assertFalse(new File(store, "x.jpg").exists());
	}

	@Test
	public void backTellsThatComicsGoOnOnlyWhileSomeAreProcessing() throws Exception {
		LibraryActivity activity = this.controller.get();
		int toasts = ShadowToast.shownToastCount();
		pressKey(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(toasts, ShadowToast.shownToastCount());

		String cbz = zip("comic.cbz", "p1.jpg", "/fixtures/page01.jpg", "p2.png", "/fixtures/page02.png");
		this.libraryView.addExternalComic(cbz);
		toasts = ShadowToast.shownToastCount();
		pressKey(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(context().getString(R.string.processing_continues), ShadowToast.getTextOfLatestToast());
		pressKey(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		assertEquals(ComicPreviewStatus.DONE, waitForEnd(cbz).getComicPreviewStatus());
		waitForReadyNotification(cbz);
		pressKey(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	private void assertDone(String path, String title) throws Exception {
		assertEquals(path, ComicPreviewStatus.DONE, waitForEnd(path).getComicPreviewStatus());
		LibraryStorage storage = new LibraryStorage();
		ComicDescription description = storage.getComicDescriptionById(path);
		assertEquals(title, description.getTitle());
		assertTrue(storage.getFolderContent("comics").contains(path));
		assertTrue(new File(description.getDescriptorFile()).isFile());
		Comic comic = storage.getComicById(path);
		assertEquals(2, comic.getPages().size());
		for (Page page : comic.getPages()) {
			byte[] data = Files.readAllBytes(new File(page.getFilename()).toPath());
			assertTrue(page.getFilename(), data[0] == (byte) 0xFF && data[1] == (byte) 0xD8);
			assertTrue(new File(page.getThumbFilename()).isFile());
		}
	}

	private Intent waitForReadyNotification(String comicId) throws InterruptedException {
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			for (Notification notification : shadowOf(manager).getAllNotifications()) {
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

	private ComicPreviewVO preview(String comicId) {
		return ComicProcessor.getInstance().getPendingJobs().get(comicId).second;
	}

	private ComicPreviewVO waitForEnd(String comicId) throws InterruptedException {
		waitUntil(() -> !preview(comicId).isDownloading());
		return preview(comicId);
	}

	private void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long limit = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < limit);
			idle();
			Thread.sleep(5);
		}
		idle();
	}

	/**
	 * The comic as the library list shows it, or null when no folder row holds it.
	 */
	private ComicPreviewVO findShown(String comicId) {
		ListAdapter folders = ((ListView) this.controller.get().findViewById(R.id.local_library)).getAdapter();
		for (int i = 0; i < folders.getCount(); i++) {
			for (ComicPreviewVO comic : ((LibraryFolderVO) folders.getItem(i)).getComics()) {
				if (comic.getId().equals(comicId)) {
					return comic;
				}
			}
		}
		return null;
	}

	private void tap(String comicId) {
		ListView list = (ListView) this.controller.get().findViewById(R.id.local_library);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			AdapterView<?> row = (AdapterView<?>) list.getAdapter().getView(i, null, list).findViewById(R.id.library_list_item_comic_list);
			for (int j = 0; j < row.getAdapter().getCount(); j++) {
				if (((ComicPreviewVO) row.getAdapter().getItem(j)).getId().equals(comicId)) {
					row.performItemClick(null, j, j);
					return;
				}
			}
		}
		throw new AssertionError("not shown: " + comicId);
	}

	private static void pressKey(LibraryActivity activity, int keyCode) {
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/**
	 * Entries come in pairs: name, then a fixture resource (starting with "/") or a text content.
	 */
	private String zip(String name, String... entries) throws IOException {
		File file = new File(this.comics, name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].startsWith("/") ? fixture(entries[i + 1]) : entries[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return file.getPath();
	}

	private String copyFixture(String fixture, String name) throws IOException {
		File file = new File(this.comics, name);
		Files.write(file.toPath(), fixture(fixture));
		return file.getPath();
	}

	private static byte[] fixture(String name) throws IOException {
		InputStream in = ComicProcessingTest.class.getResourceAsStream(name);
		assertNotNull(name, in);
		try {
			return in.readAllBytes();
		}
		finally {
			in.close();
		}
	}

	private static String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static Context context() {
		return ComicTimeApplication.getContext();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
