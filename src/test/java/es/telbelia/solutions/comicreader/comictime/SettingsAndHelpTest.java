/*
 * Robolectric tests of the settings, help and legal screens, and of the library's first-run
 * dialogs. The helpers act as a user would. openStarted takes the intent the last action started
 * and builds that activity from it. tapPreference clicks a preference's row in the list, and
 * pickInDialog chooses an entry in the latest list dialog. chooserFiles reads the file names that
 * the library's chooser lists. Started intents are consumed one at a time, so a test must read
 * them in the order they were started. Dialogs are found as the latest one shown, so any step that
 * opens a new dialog changes what later helpers see.
 */
package es.telbelia.solutions.comicreader.comictime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import es.telbelia.solutions.comicreader.LibraryScreen;
import es.telbelia.solutions.comicreader.bo.GuidedViewStyles;
import es.telbelia.solutions.comicreader.settings.SettingConfiguration;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.ui.filechooser.FileItem;
import es.telbelia.solutions.comicreader.ui.filechooser.FileTypeEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndHelpTest {

	/** Opens the activity that the last user action of from started, which must be of type. */
	private static <T extends Activity> T openStarted(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so a second call sees the one
		// started after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The activity is built from the very intent that was started, so its data and extras
		// reach it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Taps the row of the preference with this key, as a user does. */
	@SuppressWarnings("deprecation")
	private static void tapPreference(PreferenceActivity settings, String key) {
		// Pending main-looper work runs first so the preference rows exist and reflect earlier
		// changes.
		LibraryScreen.idle();
		Preference preference = settings.findPreference(key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by identity with the Preference object, because the list items are
			// the preferences themselves.
			if (list.getItemAtPosition(i) == preference) {
				// Clicking the row, rather than setting the value, runs the same handlers as a
				// tap: a checkbox toggles and a list preference opens its dialog.
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				LibraryScreen.idle();
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	/** Each link of the text opens the screen that it names. */
	private static void assertLinksOpenTheirScreens(Activity activity, TextView view) {
		Spanned text = (Spanned) view.getText();
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		assertTrue(links.length > 0);
		for (URLSpan link : links) {
			// Each click must start an activity whose lowercased class name ends with the URL plus
			// "activity". For example, a link "settings" must open something ending in
			// "settingsactivity".
			link.onClick(view);
			assertTrue(shadowOf(activity).getNextStartedActivity().getComponent().getClassName()
					.toLowerCase().endsWith(link.getURL() + "activity"));
		}
	}

	/** Picks an entry in the list dialog that a ListPreference opened. */
	private static void pickInDialog(int position) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The position is passed as both position and id.
		dialog.getListView().performItemClick(null, position, position);
		LibraryScreen.idle();
	}

	/** The files that the library's file chooser lists in the storage folder. */
	private static List<String> chooserFiles(LibraryScreen library) {
		ListView list = library.openChooser();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Home: the chooser opens where it was last left
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			FileItem item = (FileItem) list.getItemAtPosition(i);
			// Folder and parent entries are skipped, so only plain file names are compared.
			if (item.getType() == FileTypeEnum.FILE) {
				names.add(item.getName());
			}
		}
		// Dismissing the chooser lets the next call open a fresh one and find it as the latest
		// dialog.
		dialog.dismiss();
		LibraryScreen.idle();
		return names;
	}

	@Test
	public void settingsScreenChangesReadingAndFileChooser() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		// One epub and one comic archive let the chooser's filter be seen changing.
		assertTrue(new File(storage, "book.epub").createNewFile());
		assertTrue(new File(storage, "comic.cbz").createNewFile());

		LibraryScreen screen = new LibraryScreen();
		LibraryActivity library = screen.activity;
		// With default settings only the comic archive is offered.
		assertEquals(Arrays.asList("comic.cbz"), chooserFiles(screen));

		shadowOf(library).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = openStarted(library, SettingsActivity.class);
		SettingConfiguration configuration = new SettingConfiguration(settings);
		assertTrue(configuration.getGoogleAnalyticsEnabled());
		assertEquals(GuidedViewStyles.CLASSIC, configuration.getGuidedViewStyle());

		// Each checkbox tap flips its default: epub support turns on and analytics turns off.
		tapPreference(settings, "epub_support_option");
		tapPreference(settings, "google_analytics_option");
		tapPreference(settings, "reading_modes_option");
		// Entry 1 of the reading modes is manga mode, and entry 1 of the guided styles is MOVIE,
		// as the asserts below show.
		pickInDialog(1);
		tapPreference(settings, "guided_view_styles_option");
		pickInDialog(1);

		assertTrue(configuration.getMangaMode());
		assertEquals(GuidedViewStyles.MOVIE, configuration.getGuidedViewStyle());
		assertFalse(configuration.getGoogleAnalyticsEnabled());
		// The epub is listed only after epub support was switched on.
		assertEquals(Arrays.asList("book.epub", "comic.cbz"), chooserFiles(screen));
	}

	@Test
	public void helpMenuEntriesAndRateQuestion() throws Exception {
		// The first library shows the guided view style tip, then the rate question (the install
		// time is more than a week ago for the test package); yes opens the store.
		LibraryActivity library = new LibraryScreen().activity;
		// The latest dialog is the rate question, which is shown after the guided-style tip.
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(library.getString(R.string.rate_app_dialog_title), shadowOf(ask).getTitle());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		LibraryScreen.idle();
		// The rate dialog's yes button and the help screen's rate item must both open this market
		// URI built from the package name.
		String storePage = "market://details?id=" + library.getPackageName();
		assertEquals(storePage, shadowOf(library).getNextStartedActivity().getDataString());

		shadowOf(library).clickMenuItem(R.id.action_help);
		HelpActivity help = openStarted(library, HelpActivity.class);
		assertLinksOpenTheirScreens(help, (TextView) help.findViewById(R.id.help_text));

		shadowOf(help).clickMenuItem(R.id.action_rate);
		Intent rate = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(storePage, rate.getDataString());

		shadowOf(help).clickMenuItem(R.id.action_send_log);
		// The send-log item starts an intent that carries the mail intent in EXTRA_INTENT, so the
		// mail intent is read from there.
		Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + help.getString(R.string.support_mail_address), mail.getDataString());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body must hold the SDK level, the device model and the current guided view
		// style, which is still CLASSIC in this test.
		assertTrue(body, body.contains("SDK " + Build.VERSION.SDK_INT) && body.contains(Build.MODEL)
				&& body.contains("Guided view style: CLASSIC"));

		shadowOf(help).clickMenuItem(R.id.action_legal);
		LegalActivity legal = openStarted(help, LegalActivity.class);
		TextView legalText = (TextView) legal.findViewById(R.id.legal_text);
		assertEquals(legal.getString(R.string.legal_text), legalText.getText().toString());

		// Tips were used up by the first library: a new one shows no dialog until tips restart.
		Dialog last = ShadowDialog.getLatestDialog();
		new LibraryScreen();
		// The same dialog object still being latest proves the second library opened no dialog.
		assertSame(last, ShadowDialog.getLatestDialog());
		// Restarting tips from help resets them and confirms with a toast, so the next library
		// shows the guided-style tip again.
		shadowOf(help).clickMenuItem(R.id.action_restart_tips);
		assertEquals(help.getString(R.string.tips_restarted), ShadowToast.getTextOfLatestToast());
		new LibraryScreen();
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(last, tip);
		assertEquals(help.getString(R.string.guided_view_style_dialog_title), shadowOf(tip).getTitle());
	}

	@Test
	public void emptyLibraryLinksAndResumeEntry() throws Exception {
		// Installed today: the library shows the tip but does not ask for a rating yet.
		Application app = RuntimeEnvironment.getApplication();
		// The install time is set to now, so the rate question's age condition is not met and only
		// the tip shows.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
				System.currentTimeMillis();
		LibraryScreen screen = new LibraryScreen();
		LibraryActivity library = screen.activity;
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(library.getString(R.string.guided_view_style_dialog_title), shadowOf(tip).getTitle());

		// The empty-library text carries links too, and each must open the screen it names.
		assertLinksOpenTheirScreens(library, (TextView) library.findViewById(R.id.empty_library));

		// With no current comic the action bar offers a single navigation item.
		assertEquals(1, library.getSupportActionBar().getNavigationItemCount());
		// Any comic id set as current is enough to add the resume entry.
		new BookmarksStorage().changeCurrentComic("current");
		// A pause and resume rebuilds the navigation list, which now has a second item.
		screen.controller.pause().resume();
		assertEquals(2, library.getSupportActionBar().getNavigationItemCount());
	}
}
