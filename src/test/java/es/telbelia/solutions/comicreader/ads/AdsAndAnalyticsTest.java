/*
 * Each test starts LibraryActivity through a VIEW intent whose data is a file Uri, as a file
 * manager would. It then checks two effects: the add-comic tip toast, and the analytics hits
 * collected from the "Analytics" log tag. Setup marks external storage as mounted and reads the
 * tip text once. The collected hits are joined one per line, so assertions can search them and
 * print them on failure.
 */
package es.telbelia.solutions.comicreader.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import es.telbelia.solutions.comicreader.LibraryScreen;
import es.telbelia.solutions.comicreader.comictime.LibraryActivity;
import es.telbelia.solutions.comicreader.comictime.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Comics added from a file manager (a VIEW intent reaching the library): the ad tip, and the
 * analytics hits that the stand-in tracker logs.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsAndAnalyticsTest {

	private Context context;
	private String addTip;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context = RuntimeEnvironment.getApplication();
		addTip = context.getString(R.string.tip_add_comic);
	}

	@Test
	public void addingAComicIsReportedAndShowsTheAdTipEveryTimeWhileNoAdLoads() throws Exception {
		addExternalComic("first.cbz");
		String hits = analyticsHits();
		assertTrue(hits, hits.contains("type=screenview, screen=LibraryActivity"));
		assertTrue(hits, hits.contains("category=GENERAL_EVENTS, action=ADD_COMIC_EXTERNAL"));
		assertTrue(hits, hits.contains("category=GENERAL_EVENTS, action=ADD_COMIC_INTERNAL"));
		assertTrue(ShadowToast.showedToast(addTip));

		// Only a shown ad starts the two minute interval; none loads, so the tip comes again.
		ShadowToast.reset();
		addExternalComic("second.cbz");
		assertTrue(ShadowToast.showedToast(addTip));
	}

	@Test
	public void noHitIsLoggedWhenAnalyticsIsOff() throws Exception {
		// commit writes synchronously, so the activity built next already reads analytics as off.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("google_analytics_option", false).commit();
		addExternalComic("third.cbz");
		// An empty string means the tag logged nothing at all, not even the screen view.
		assertEquals("", analyticsHits());
		assertTrue(ShadowToast.showedToast(addTip));
	}

	private void addExternalComic(String name) throws ReflectiveOperationException {
		// The file is never created here; only its Uri reaches the activity.
		File comic = new File(context.getExternalFilesDir(null), "Downloads/" + name);
		Intent intent = new Intent(context, LibraryActivity.class).setData(Uri.fromFile(comic));
		// Building the screen runs the activity through setup, which handles the intent; the
		// screen object itself is not needed afterwards.
		new LibraryScreen(intent);
	}

	private static String analyticsHits() {
		StringBuilder hits = new StringBuilder();
		// Log items gather for the whole test, so in the first test the second add's hits join the
		// first add's.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			hits.append(item.msg).append('\n');
		}
		return hits.toString();
	}
}
