package es.telbelia.solutions.comicreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import es.telbelia.solutions.comicreader.comictime.LibraryActivity;
import es.telbelia.solutions.comicreader.job.ComicProcessor;
import es.telbelia.solutions.comicreader.view.LibraryView;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewVO;
import es.telbelia.solutions.comicreader.view.vo.LibraryFolderVO;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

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
 * The library screen as tests drive it: LibraryActivity started (with the given intent, or the
 * plain one when null), comics added through its LibraryView and processed, found and tapped.
 */
public class LibraryScreen {

	public final ActivityController<LibraryActivity> controller;
	public final LibraryActivity activity;
	public final LibraryView view;

	public LibraryScreen() throws ReflectiveOperationException {
		this(null);
	}

	public LibraryScreen(Intent intent) throws ReflectiveOperationException {
		this.controller = Robolectric.buildActivity(LibraryActivity.class, intent).setup();
		this.activity = this.controller.get();
		Field field = LibraryActivity.class.getDeclaredField("libraryView");
		field.setAccessible(true);
		this.view = (LibraryView) field.get(this.activity);
	}

	/** Adds the file as a file manager opens it, and waits until it is processed. */
	public ComicPreviewVO add(String path) throws InterruptedException {
		this.view.addExternalComic(path);
		return waitForEnd(path);
	}

	public static ComicPreviewVO preview(String comicId) {
		return ComicProcessor.getInstance().getPendingJobs().get(comicId).second;
	}

	public static ComicPreviewVO waitForEnd(String comicId) throws InterruptedException {
		waitUntil(() -> !preview(comicId).isDownloading());
		return preview(comicId);
	}

	/** Idles the main looper until the condition holds, at most a minute. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long limit = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < limit);
			idle();
			Thread.sleep(5);
		}
		idle();
	}

	public ListView list() {
		return (ListView) this.activity.findViewById(R.id.local_library);
	}

	public LibraryFolderVO folder(int row) {
		return (LibraryFolderVO) list().getAdapter().getItem(row);
	}

	/** The comic as the library list shows it, or null. */
	public ComicPreviewVO findShown(String comicId) {
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			for (ComicPreviewVO comic : folder(i).getComics()) {
				if (comic.getId().equals(comicId)) {
					return comic;
				}
			}
		}
		return null;
	}

	/** The comic's item view in its folder row as drawn on screen. */
	public View shownView(String comicId) {
		idle();
		for (int i = 0; i < list().getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list().getChildAt(i).findViewById(R.id.library_list_item_comic_list);
			for (int j = 0; j < row.getChildCount(); j++) {
				if (((ComicPreviewVO) row.getChildAt(j).getTag()).getId().equals(comicId)) {
					return row.getChildAt(j);
				}
			}
		}
		throw new AssertionError("not drawn: " + comicId);
	}

	public void tap(String comicId) {
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			AdapterView<?> row = (AdapterView<?>) list().getAdapter().getView(i, null, list()).findViewById(R.id.library_list_item_comic_list);
			for (int j = 0; j < row.getAdapter().getCount(); j++) {
				if (((ComicPreviewVO) row.getAdapter().getItem(j)).getId().equals(comicId)) {
					row.performItemClick(null, j, j);
					idle();
					return;
				}
			}
		}
		throw new AssertionError("not shown: " + comicId);
	}

	/** Long-presses the comic's preview and picks the item of its context menu. */
	public void menu(String comicId, int itemId) {
		shownView(comicId).findViewById(R.id.library_comics_item_preview).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		idle();
	}

	/** Opens the file chooser of the action bar's "add" and returns its list of files. */
	public ListView openChooser() {
		shadowOf(this.activity).clickMenuItem(R.id.action_add_external);
		idle();
		return (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.files_list);
	}

	/** Entries come in pairs: name, then a fixture ("/fixtures/...") or a text content. */
	public static String zip(File folder, String name, String... entries) throws IOException {
		File file = new File(folder, name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].startsWith("/") ? fixture(entries[i + 1]) : entries[i + 1].getBytes("UTF-8"));
			}
		}
		return file.getPath();
	}

	public static String copyFixture(File folder, String fixture, String name) throws IOException {
		File file = new File(folder, name);
		Files.write(file.toPath(), fixture(fixture));
		return file.getPath();
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static byte[] fixture(String name) throws IOException {
		try (InputStream in = LibraryScreen.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
