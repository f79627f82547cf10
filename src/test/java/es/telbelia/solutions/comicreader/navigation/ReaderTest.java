package es.telbelia.solutions.comicreader.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import es.telbelia.solutions.comicreader.LibraryScreen;
import es.telbelia.solutions.comicreader.bo.ComicState;
import es.telbelia.solutions.comicreader.comictime.R;
import es.telbelia.solutions.comicreader.comictime.ReaderActivity;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewStatus;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/** Page, panel and a point inside the panel as fractions of the page, in reading order. */
	private static final float[][] WALK = {
			{0, 0, .25f, .25f}, {0, 1, .75f, .25f}, {0, 2, .25f, .75f}, {0, 3, .75f, .75f},
			{1, 0, .5f, .2f}, {1, 1, .25f, .7f}, {1, 2, .75f, .7f}};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final LibraryStorage library = new LibraryStorage();
	private final BookmarksStorage bookmarks = new BookmarksStorage();
	private ActivityController<ReaderActivity> controller;
	private ComicNavigator nav;
	private ImageView view;
	private ImageView thumb;

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Adds part1.cbz .. partN.cbz of folder "series" through the library and waits until each is DONE. */
	private String[] addComics(int count) throws Exception {
		File folder = tmp.newFolder("series");
		String[] ids = new String[count];
		for (int i = 0; i < count; i++) {
			ids[i] = LibraryScreen.zip(folder, "part" + (i + 1) + ".cbz", "page01.jpg", "/fixtures/page01.jpg", "page02.png", "/fixtures/page02.png");
			new LibraryScreen(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(ids[i]))));
		}
		for (String id : ids) {
			assertEquals(ComicPreviewStatus.DONE, LibraryScreen.waitForEnd(id).getComicPreviewStatus());
		}
		return ids;
	}

	private void openReader(String id, int page, int panel) throws Exception {
		bookmarks.updateComicBookmark(id, page, panel);
		controller = Robolectric.buildActivity(ReaderActivity.class).setup();
		idle(1000);
		java.lang.reflect.Field field = ReaderActivity.class.getDeclaredField("comicNavigator");
		field.setAccessible(true);
		nav = (ComicNavigator) field.get(controller.get());
		view = controller.get().findViewById(R.id.main_image);
		thumb = controller.get().findViewById(R.id.back_image);
	}

	private void touch(int action, long downTime, long time, float x, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
		controller.get().dispatchTouchEvent(event);
		event.recycle();
	}

	/** Tap on the right part (forward) or on the left part (backward) of the view. */
	private void tap(boolean right) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() * (right ? .8f : .2f);
		touch(MotionEvent.ACTION_DOWN, t, t, x, view.getHeight() / 2f);
		touch(MotionEvent.ACTION_UP, t, t + 50, x, view.getHeight() / 2f);
		idle(1000);
	}

	private void doubleTap() {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, t, t, x, y);
		touch(MotionEvent.ACTION_UP, t, t + 50, x, y);
		touch(MotionEvent.ACTION_DOWN, t + 150, t + 150, x, y);
		touch(MotionEvent.ACTION_UP, t + 150, t + 200, x, y);
		idle(1000);
	}

	/** Moves one finger by dx in steps of stepMillis; held still at the end it ends a drag, else it flings. */
	private void swipe(float dx, long stepMillis, boolean hold) {
		drag(dx, 0, stepMillis, hold);
		idle(3000);
	}

	/** As swipe, with the finger resting waitMillis before it moves, and no waiting afterwards. */
	private void drag(float dx, long waitMillis, long stepMillis, boolean hold) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f - dx / 2, y = view.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, t, t, x, y);
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.ACTION_MOVE, t, t + waitMillis + i * stepMillis, x + dx * i / 5, y);
		}
		long end = t + waitMillis + 5 * stepMillis + (hold ? 300 : 5);
		touch(MotionEvent.ACTION_MOVE, t, end - 1, x + dx, y);
		touch(MotionEvent.ACTION_UP, t, end, x + dx, y);
	}

	/** Spreads two fingers about the centre of the view from one span to another. */
	private void pinch(float fromSpan, float toSpan) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
		touch(MotionEvent.ACTION_DOWN, t, t, view.getWidth() / 2f - fromSpan / 2, view.getHeight() / 2f);
		for (int i = 0; i < actions.length; i++) {
			float span = fromSpan + (toSpan - fromSpan) * Math.min(i, 4) / 4;
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			coords[0].x = view.getWidth() / 2f - span / 2;
			coords[1].x = view.getWidth() / 2f + span / 2;
			coords[0].y = coords[1].y = view.getHeight() / 2f;
			MotionEvent event = MotionEvent.obtain(t, t + 20 * (i + 1), actions[i], 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			controller.get().dispatchTouchEvent(event);
			event.recycle();
		}
		touch(MotionEvent.ACTION_UP, t, t + 500, view.getWidth() / 2f - toSpan / 2, view.getHeight() / 2f);
		idle(3000);
	}

	/** Where the current panel is on screen. */
	private RectF shownPanel() {
		RectF shown = new RectF(nav.getCurrentPanel().getData());
		view.getImageMatrix().mapRect(shown);
		return shown;
	}

	/** The current panel fills the view, centred. */
	private void assertPanelShown() {
		RectF shown = shownPanel();
		assertEquals(view.getWidth() / 2f, shown.centerX(), 1);
		assertEquals(view.getHeight() / 2f, shown.centerY(), 1);
		assertTrue(shown.toString(), Math.abs(shown.width() - view.getWidth()) < 1 || Math.abs(shown.height() - view.getHeight()) < 1);
	}

	/** At step of WALK: that panel is shown and marked in the thumb, whose margin stays faint. */
	private void assertAt(float[] step) {
		assertEquals((int) step[0], nav.getCurrentNumberPage());
		assertEquals((int) step[1], nav.getCurrentNumberPanel());
		int x = (int) (step[2] * nav.getCurrentPage().getWidth()), y = (int) (step[3] * nav.getCurrentPage().getHeight());
		assertTrue(nav.getCurrentPanel().getData().contains(x, y));
		assertPanelShown();
		assertThumbMarks(x, y);
	}

	/**
	 * The thumb shows page point (x, y) bright, in the marked panel, and the page's margin faint.
	 * The marked panel is the page's thumbnail in line with the faint copy, 2 px in.
	 */
	private void assertThumbMarks(int x, int y) {
		Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		float f = (bitmap.getWidth() - 4f) / nav.getCurrentPage().getWidth();
		assertTrue(brightness(bitmap.getPixel((int) (x * f) + 2, (int) (y * f) + 2)) > 150);
		assertTrue(brightness(bitmap.getPixel((int) (f * 8) + 2, (int) (f * 8) + 2)) < 60);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap page = BitmapFactory.decodeFile(nav.getCurrentPage().getThumbFilename(), options);
		Rect panel = nav.getCurrentPanel().getData();
		Rect marked = new Rect((int) (panel.left * f), (int) (panel.top * f), (int) (panel.right * f), (int) (panel.bottom * f));
		assertTrue(Bitmap.createBitmap(bitmap, marked.left + 2, marked.top + 2, marked.width(), marked.height())
				.sameAs(Bitmap.createBitmap(page, marked.left, marked.top, marked.width(), marked.height())));
	}

	private static int brightness(int color) {
		return Math.max(Color.red(color), Math.max(Color.green(color), Color.blue(color)));
	}

	private AlertDialog latestDialog(int title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(controller.get().getString(title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void gesturesWalkThePanelsBothWaysAndBackSavesTheBookmark() throws Exception {
		String[] ids = addComics(2);
		openReader(ids[0], 0, 0);
		latestDialog(R.string.select_panel_tip_title).dismiss();

		for (int i = 0; i < WALK.length; i++) {
			assertAt(WALK[i]);
			if (i == 3) {
				swipe(-200, 10, false);
			} else {
				tap(true);
			}
		}
		latestDialog(R.string.comic_reader_end).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		for (int i = WALK.length - 1; i >= 0; i--) {
			assertAt(WALK[i]);
			if (i == 4) {
				swipe(200, 10, false);
			} else {
				tap(false);
			}
		}
		assertAt(WALK[0]);

		doubleTap();
		assertEquals(ComicPageMode.PAGE_MODE, nav.getComicPageMode());
		assertEquals(new Rect(0, 0, nav.getCurrentPage().getWidth(), nav.getCurrentPage().getHeight()), nav.getCurrentPanel().getData());
		assertPanelShown();
		doubleTap();
		assertAt(WALK[0]);

		for (int i = 0; i < 5; i++) {
			tap(true);
		}
		assertAt(WALK[5]);
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		bookmarks.changeCurrentComic(null);
		bookmarks.loadBoomarks();
		assertEquals(ids[0], bookmarks.getCurrentComic().getComicId());
		assertEquals(1, bookmarks.getCurrentComic().getCurrentPage());
		assertEquals(1, bookmarks.getCurrentComic().getCurrentPanel());
	}

	/** The area of the page on screen. */
	private Rect visiblePageArea() {
		android.graphics.Matrix inverse = new android.graphics.Matrix();
		view.getImageMatrix().invert(inverse);
		RectF area = new RectF(0, 0, view.getWidth(), view.getHeight());
		inverse.mapRect(area);
		Rect rounded = new Rect();
		area.round(rounded);
		rounded.intersect(0, 0, nav.getCurrentPage().getWidth(), nav.getCurrentPage().getHeight());
		return rounded;
	}

	@Test
	public void pinchAndDragEndInAManualPanel() throws Exception {
		String[] ids = addComics(1);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("guided_view_styles_option", "1").commit();
		openReader(ids[0], 0, 0);
		Rect before = nav.getCurrentPanel().getData();

		pinch(200, 300);
		assertEquals(ComicPageMode.MANUAL_MODE, nav.getComicPageMode());
		Rect zoomed = nav.getCurrentPanel().getData();
		assertTrue(zoomed.width() < before.width() && before.contains(zoomed.centerX(), zoomed.centerY()));
		assertPanelShown();

		// Dragged right past the page's left edge, the manual panel stops at the edge.
		swipe(view.getWidth(), 200, true);
		assertEquals(ComicPageMode.MANUAL_MODE, nav.getComicPageMode());
		assertEquals(0, nav.getCurrentPanel().getData().left);
		assertNotEquals(zoomed, nav.getCurrentPanel().getData());

		// Dragged fast, the page goes on with inertia past the page's right edge: where it comes to
		// rest is the manual panel, deployed, marked in the thumb and clipped in movie style. At
		// rest, the area on screen keeps the rows of the lift and ends at the page's right edge.
		drag(-130, 400, 10, false);
		Rect lift = visiblePageArea();
		idle(3000);
		Rect rest = nav.getCurrentPanel().getData();
		assertTrue(rest.left > lift.right);
		assertEquals(new Rect(rest.left, lift.top, nav.getCurrentPage().getWidth(), lift.bottom), rest);
		assertPanelShown();
		assertThumbMarks(rest.left + rest.width() / 4, rest.centerY());
		assertClippedToPanel();

		// Turned to landscape, the panel is deployed again to fit the wider view.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		idle(1000);
		assertTrue(view.getWidth() > view.getHeight());
		assertPanelShown();

		// A touch that stops the inertia of the next fast drag leaves the page there while the
		// finger rests: the rotation deployed the panel at its layout only.
		drag(-130, 400, 10, false);
		android.graphics.Matrix stopped = new android.graphics.Matrix(view.getImageMatrix());
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() * .8f;
		touch(MotionEvent.ACTION_DOWN, t, t, x, view.getHeight() / 2f);
		idle(100);
		assertEquals(stopped, view.getImageMatrix());

		// That touch, a tap, leaves the manual panel for the whole page; the next goes on.
		touch(MotionEvent.ACTION_UP, t, t + 150, x, view.getHeight() / 2f);
		idle(1000);
		assertEquals(ComicPageMode.PAGE_MODE, nav.getComicPageMode());
		tap(true);
		assertAt(WALK[4]);
	}

	private Bitmap drawView() {
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		assertTrue(shownPanel().left > 4);
		return drawn;
	}

	/** Movie style: beside the panel the view is black. */
	private void assertClippedToPanel() {
		Bitmap drawn = drawView();
		assertEquals(Color.BLACK, drawn.getPixel(2, view.getHeight() / 2));
		assertEquals(Color.BLACK, drawn.getPixel(view.getWidth() - 3, view.getHeight() / 2));
		assertTrue(brightness(drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2)) > 150);
	}

	@Test
	public void classicShowsThePageAroundThePanelMovieOnlyThePanelAndMangaReadsRightToLeft() throws Exception {
		String[] ids = addComics(1);
		openReader(ids[0], 0, 0);
		assertTrue(brightness(drawView().getPixel(2, view.getHeight() / 2)) > 150);
		controller.pause().stop().destroy();

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("guided_view_styles_option", "1").putString("reading_modes_option", "1").commit();
		openReader(ids[0], 0, 0);
		assertAt(new float[] {0, 0, .75f, .25f});
		tap(false);
		assertAt(new float[] {0, 1, .25f, .25f});
		assertClippedToPanel();
	}

	/** Ends the current comic (at its last panel) choosing option of the end dialog. */
	private void endComicChoosing(int option) {
		tap(true);
		AlertDialog dialog = latestDialog(R.string.comic_reader_end);
		((Spinner) dialog.findViewById(R.id.end_of_comic_spinner)).setSelection(option);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1000);
	}

	@Test
	public void endOfComicKeepsMarksReadOrDeletesAndOpensTheNextComic() throws Exception {
		String[] ids = addComics(4);
		openReader(ids[0], 1, 2);
		assertAt(WALK[6]);
		endComicChoosing(0);
		assertEquals(ids[1], bookmarks.getCurrentComic().getComicId());
		assertAt(WALK[0]);
		assertEquals(ComicState.NORMAL, library.getComicDescriptionById(ids[0]).getState());

		for (int i = 0; i < 7; i++) {
			tap(true);
		}
		endComicChoosing(1);
		assertEquals(ids[2], bookmarks.getCurrentComic().getComicId());
		assertEquals(ComicState.READ, library.getComicDescriptionById(ids[1]).getState());

		for (int i = 0; i < 7; i++) {
			tap(true);
		}
		File comicFolder = new File(library.getComicDescriptionById(ids[2]).getDescriptorFile()).getParentFile();
		endComicChoosing(2);
		assertEquals(ids[3], bookmarks.getCurrentComic().getComicId());
		assertAt(WALK[0]);
		assertNull(library.getComicDescriptionById(ids[2]));
		assertFalse(comicFolder.exists());

		// The last comic of the folder leaves the reader with no current comic.
		for (int i = 0; i < 7; i++) {
			tap(true);
		}
		endComicChoosing(0);
		assertNull(bookmarks.getCurrentComic());
		assertTrue(controller.get().isFinishing());
	}
}
