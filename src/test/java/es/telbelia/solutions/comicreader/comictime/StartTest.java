/*
 * Starts the launcher splash activity under Robolectric and checks where it leads: to the library,
 * to the resume screen once a current comic is bookmarked, to a storage error dialog, or to the
 * library with a file opened from a file manager. Each test sets the storage state before calling
 * the splash helper. The helper keeps the built activity in a field, so the test can check
 * afterwards that it is finishing.
 */
package es.telbelia.solutions.comicreader.comictime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import es.telbelia.solutions.comicreader.LibraryScreen;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/**
 * The launcher SplashActivity and where it leads.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * A fresh folder for each test; the file-manager test builds its comic in a subfolder of it.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Set by each call of splash, so checks on finishing refer to the last splash started.
	 */
	private SplashActivity splash;

	/** Starts the splash with the intent, waits past its second and returns what it opened. */
	private Intent splash(Intent intent, boolean opens) throws InterruptedException {
		this.splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// A real sleep of 1300 ms leaves margin over the one second the splash waits before moving
		// on.
		Thread.sleep(1300);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// With opens false the condition holds at once, so nothing is awaited and the call below
		// returns null when no activity was started; with opens true it waits until an activity is
		// queued.
		LibraryScreen.waitUntil(() -> !opens || app.peekNextStartedActivity() != null);
		// Takes the intent off the queue, so a second splash in the same test sees only its own.
		return app.getNextStartedActivity();
	}

	@Test
	public void splashOpensTheLibraryOrTheResumeScreenAfterASecond() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(LibraryActivity.class.getName(), splash(null, true).getComponent().getClassName());
		assertTrue(this.splash.isFinishing());
		// A bookmarked current comic is what turns the second splash to the resume screen; the
		// path is not created here.
		new BookmarksStorage().changeCurrentComic("/sdcard/comic.cbz");
		assertEquals(ResumeActivity.class.getName(), splash(null, true).getComponent().getClassName());
	}

	@Test
	public void withoutStorageOnlyTheStorageDialogShows() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// With unmounted storage nothing is started, and the dialog shows the storage message
		// instead.
		assertNull(splash(null, false));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.splash_err_external_storage_message),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs posted work so that the splash has finished after the click.
		LibraryScreen.idle();
		assertTrue(this.splash.isFinishing());
	}

	@Test
	public void aFileOpenedFromAFileManagerIsAddedToTheLibrary() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String cbz = LibraryScreen.zip(this.temp.newFolder("Marvel"), "Hulk.Vol.1.cbz", "p1.jpg", "/fixtures/page01.jpg");
		// Android resolves the file manager's intent from the manifest: a file URI of a name with
		// more dots opens the splash, a content URI, whose path is no file, opens nothing.
		PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(cbz)), "application/octet-stream");
		List<ResolveInfo> resolved = manager.queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(SplashActivity.class.getName(), resolved.get(0).activityInfo.name);
		Uri document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AHulk.cbz");
		assertTrue(manager.queryIntentActivities(new Intent(view).setDataAndType(document, "application/octet-stream"),
				PackageManager.MATCH_DEFAULT_ONLY).isEmpty());

		Intent next = splash(view, true);
		assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
		// The library is started with the file's path as its intent data.
		assertEquals(cbz, next.getData().getPath());

		new LibraryScreen(next);
		assertEquals(ComicPreviewStatus.DONE, LibraryScreen.waitForEnd(cbz).getComicPreviewStatus());
		// The comic is filed under the name of its parent folder.
		assertTrue(new LibraryStorage().getFolderContent("Marvel").contains(cbz));
	}
}
