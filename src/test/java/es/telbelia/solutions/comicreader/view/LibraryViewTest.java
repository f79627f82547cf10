/*
 * Robolectric tests drive the library screen through the LibraryScreen helper. They zip one-page
 * comics into a temporary folder, add them, wait for each comic's processing to end, then act
 * through taps, context menu items and dialog answers. Each test checks both the shown folder list
 * and what LibraryStorage and BookmarksStorage hold. Dialogs are found as the latest one shown, so
 * each answer or ok must come right after the action that opened its dialog.
 */
package es.telbelia.solutions.comicreader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.telbelia.solutions.comicreader.LibraryScreen;
import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.bo.ComicState;
import es.telbelia.solutions.comicreader.comictime.ReaderActivity;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library screen: folders and comics, the file chooser, the comic and folder menus.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryViewTest {

	/**
	 * Source comics go under this root, which is fresh for each test and removed after it.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private LibraryScreen screen;

	@Before
	public void setUp() throws Exception {
		// A new screen for each test; the restart cases replace it after calling onCreate again.
		this.screen = new LibraryScreen();
	}

	@Test
	public void foldersAreSortedShowReadAndCurrentComicsAndAreKeptAcrossARestart() throws Exception {
		TextView empty = (TextView) this.screen.activity.findViewById(R.id.empty_library);
		assertEquals(View.VISIBLE, empty.getVisibility());
		Spanned message = (Spanned) empty.getText();
		// The empty-library message carries one image span and two link spans.
		assertEquals(1, message.getSpans(0, message.length(), ImageSpan.class).length);
		assertEquals(2, message.getSpans(0, message.length(), URLSpan.class).length);

		String read = comic("in", "Read"), current = comic("in", "current"), gone = comic("in", "gone"), loose = comic("in", "loose");
		this.screen.view.addLocalFilesToLibrary(Arrays.asList(read), "beta");
		assertEquals(View.GONE, empty.getVisibility());
		this.screen.view.addLocalFilesToLibrary(Arrays.asList(current, gone), "Alpha");
		// A null folder name puts the comic in the unnamed folder, which is listed here after
		// Alpha and beta.
		this.screen.view.addLocalFilesToLibrary(Arrays.asList(loose), null);
		for (String id : new String[] { read, current, gone, loose }) {
			// Processing ends off the calling code, so the folders are read only after every comic
			// is done.
			LibraryScreen.waitForEnd(id);
		}
		String[] folders = { "Alpha", "beta", this.app.getString(R.string.folder_unnamed) };
		assertEquals(Arrays.asList(folders), folders());

		// Giving gone a bookmark lets the check on .bookmarks.json show that deleting the comic
		// drops its entry there too.
		new BookmarksStorage().updateComicBookmark(gone, 0, 0);
		this.screen.tap(current);
		assertEquals(ReaderActivity.class.getName(), shadowOf(this.app).getNextStartedActivity().getComponent().getClassName());
		this.screen.menu(read, R.id.menu_mark_comic);
		assertEquals(ComicState.READ, new LibraryStorage().getComicDescriptionById(read).getState());

		// The folder holding gone's descriptor file, which the delete must remove.
		File goneFolder = new File(new LibraryStorage().getComicDescriptionById(gone).getDescriptorFile()).getParentFile();
		this.screen.menu(gone, R.id.menu_delete_comic);
		// Confirming the delete shows a progress dialog, and the toast comes once that dialog has
		// closed.
		ok();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		LibraryScreen.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(this.app.getString(R.string.comic_deleted), ShadowToast.getTextOfLatestToast());
		assertFalse(goneFolder.exists());
		assertNull(this.screen.findShown(gone));
		// From here the checks read the JSON files in the external files folder as they stand
		// after the pause.
		this.screen.controller.pause();

		// A new start of the app loads what was saved
		File store = this.app.getExternalFilesDir(null);
		assertTrue(LibraryScreen.read(new File(store, ".library.json")).contains("beta"));
		assertFalse(LibraryScreen.read(new File(store, ".bookmarks.json")).contains("gone"));
		// Emptying what is held in memory means the checks after onCreate see only what was loaded
		// from the files.
		new LibraryStorage().getFolders().clear();
		new BookmarksStorage().changeCurrentComic(null);
		this.app.onCreate();
		this.screen = new LibraryScreen();
		// The named folders; Gson keeps the unnamed folder's null key as "null"
		assertEquals(Arrays.asList(folders).subList(0, 2), folders().subList(0, 2));
		// After the restart, current still shows a bitmap background and read still shows its
		// flag.
		assertTrue(this.screen.shownView(current).getBackground() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, this.screen.shownView(read).findViewById(R.id.library_comics_item_flag).getVisibility());
	}

	@Test
	public void theFileChooserQueuesTheChosenFilesAndRefusesDuplicates() throws Exception {
		File comics = new File(Environment.getExternalStorageDirectory(), "Comics");
		new File(comics, "Sub").mkdirs();
		String one = LibraryScreen.zip(comics, "one.cbz", "p1.jpg", "/fixtures/page01.jpg");
		String two = LibraryScreen.zip(comics, "two.zip", "p1.jpg", "/fixtures/page01.jpg");
		// With "..", Sub and the two archives there are four entries and two.zip is at index 3, so
		// notes.txt is not listed.
		Files.write(new File(comics, "notes.txt").toPath(), new byte[1]);

		// Home goes to the storage folder, wherever the chooser was left
		ListView files = this.screen.openChooser();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		click(files, "Comics");
		assertEquals(4, files.getCount());
		assertEquals("two.zip", files.getItemAtPosition(3).toString());
		click(files, "Sub");
		// Sub holds only its "..".
		assertEquals(1, files.getCount());
		click(files, "..");
		// Select all, then a click on two.zip, leaves only one.cbz queued, so only one is waited
		// for and Comics is the only folder.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.selectAllArea).performClick();
		click(files, "two.zip");
		ok();
		LibraryScreen.waitForEnd(one);
		assertEquals(Arrays.asList("Comics"), folders());

		// Opens where it was left
		files = this.screen.openChooser();
		// one.cbz is chosen again and two.zip for the first time: one is refused with a dialog
		// naming its title and folder, and two is still added.
		click(files, "one.cbz");
		click(files, "two.zip");
		ok();
		assertEquals("one is already in the library, in folder Comics",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		LibraryScreen.waitForEnd(two);
		// Comics ends with exactly the two comics, so the duplicate was not added a second time.
		assertEquals(2, new LibraryStorage().getFolderContent("Comics").size());
	}

	@Test
	public void comicsAreRenamedMarkedAndMovedAndFoldersRenamedIntoOthers() throws Exception {
		// p sits in folder x and q in folder y, and add files each comic under its source folder's
		// name.
		String p = comic("x", "p"), q = comic("y", "q");
		this.screen.add(p);
		this.screen.add(q);
		this.screen.menu(p, R.id.menu_rename_comic);
		answer("Zed");
		assertEquals("Zed", new LibraryStorage().getComicDescriptionById(p).getTitle());
		assertEquals("Zed", this.screen.findShown(p).getLabel());
		this.screen.menu(q, R.id.menu_mark_comic);
		// Marking twice takes the comic back to NORMAL.
		this.screen.menu(q, R.id.menu_mark_comic);
		assertEquals(ComicState.NORMAL, this.screen.findShown(q).getState());

		this.screen.menu(p, R.id.menu_move_to_folder);
		answer("w");
		// Moving p out of x leaves x empty, and x goes from both the list and the storage keys.
		assertEquals(Arrays.asList("w", "y"), folders());
		assertEquals("[w, y]", new LibraryStorage().getFolders().keySet().toString());

		renameFolder();
		// Renaming w to the existing y merges them: one folder y holding both comics.
		answer("y");
		assertEquals(Arrays.asList("y"), folders());
		assertEquals(2, this.screen.folder(0).getComics().size());
		assertEquals("[y]", new LibraryStorage().getFolders().keySet().toString());
		// Renamed to its own name, the folder stays as it is
		renameFolder();
		answer("y");
		assertEquals(Arrays.asList("y"), folders());
		assertEquals(2, this.screen.folder(0).getComics().size());
		assertEquals(2, new LibraryStorage().getFolderContent("y").size());

		// Refused while a comic of the folder is processing
		String slow = LibraryScreen.zip(new File(this.temp.getRoot(), "y"), "slow.cbz", "p1.jpg", "/fixtures/page01.jpg",
				"p2.png", "/fixtures/page02.png", "p3.jpg", "/fixtures/page01.jpg", "p4.png", "/fixtures/page02.png");
		// This comic has four pages, and the rename below must find it still processing.
		this.screen.view.addExternalComic(slow);
		renameFolder();
		assertEquals(this.app.getString(R.string.rename_folder_in_progress),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Waiting lets the processing end inside the test.
		LibraryScreen.waitForEnd(slow);
	}

	@Test
	public void comicsOfTheUnnamedFolderAreRenamedMovedDismissedAndDeleted() throws Exception {
		String a = comic("u", "a"), b = comic("u", "b");
		// bad.cbz is built from "not an image" where the other comics use a page fixture, and it
		// is expected to be dismissed below after a tap and OK.
		String bad = LibraryScreen.zip(new File(this.temp.getRoot(), "u"), "bad.cbz", "p1.jpg", "not an image");
		// All three go to the unnamed folder.
		this.screen.view.addLocalFilesToLibrary(Arrays.asList(a, b, bad), null);
		for (String id : new String[] { a, b, bad }) {
			LibraryScreen.waitForEnd(id);
		}
		this.screen.menu(a, R.id.menu_rename_comic);
		answer("Zed");
		assertEquals("Zed", this.screen.findShown(a).getLabel());
		this.screen.menu(b, R.id.menu_move_to_folder);
		answer("w");
		assertEquals(Arrays.asList(this.app.getString(R.string.folder_unnamed), "w"), folders());

		this.screen.tap(bad);
		ok();
		// Tapping the failed comic opens a dialog whose OK removes it from the list.
		assertNull(this.screen.findShown(bad));
		this.screen.menu(a, R.id.menu_delete_comic);
		ok();
		LibraryScreen.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(this.app.getString(R.string.comic_deleted), ShadowToast.getTextOfLatestToast());
		// With bad dismissed, a deleted and b moved to w, the unnamed folder is gone.
		assertEquals(Arrays.asList("w"), folders());
		// Their entries among the pending comics don't stop a folder rename
		renameFolder();
		answer("v");
		assertEquals(Arrays.asList("v"), folders());
	}

	@Test
	public void anEmptyLibraryFileStartsAnEmptyLibrary() throws Exception {
		// A zero-byte library file must load as an empty library, not stop the app from starting.
		Files.write(new File(this.app.getExternalFilesDir(null), ".library.json").toPath(), new byte[0]);
		this.app.onCreate();
		this.screen = new LibraryScreen();
		this.screen.add(comic("x", "p"));
		assertEquals(Arrays.asList("x"), folders());
	}

	/** A one-page comic in the folder. */
	private String comic(String folderName, String name) throws Exception {
		File folder = new File(this.temp.getRoot(), folderName);
		folder.mkdirs();
		return LibraryScreen.zip(folder, name + ".cbz", "p1.jpg", "/fixtures/page01.jpg");
	}

	/**
	 * Labels of the folder rows in adapter order.
	 */
	private List<String> folders() {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < this.screen.list().getAdapter().getCount(); i++) {
			labels.add(this.screen.folder(i).getLabel());
		}
		return labels;
	}

	/** Long-presses the name of the first folder. */
	private void renameFolder() {
		ListView list = this.screen.list();
		// The row is built fresh, with no view to reuse, and a long press on its folder name opens
		// the rename dialog.
		list.getAdapter().getView(0, null, list).findViewById(R.id.library_list_item_folder_name).performLongClick();
	}

	private void answer(String text) {
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
		ok();
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the click posted before the caller asserts.
		LibraryScreen.idle();
	}

	private static void click(ListView files, String name) {
		for (int i = 0; i < files.getCount(); i++) {
			if (files.getItemAtPosition(i).toString().equals(name)) {
				// The view is null, and position and id are both i; a name with no matching entry
				// clicks nothing.
				files.performItemClick(null, i, i);
				return;
			}
		}
	}
}
