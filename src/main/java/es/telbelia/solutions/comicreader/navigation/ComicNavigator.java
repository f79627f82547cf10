/*
 * Drives a comic reading screen: it loads the bookmarked comic, decodes the current page and a
 * framed thumbnail that highlights the shown panel, and moves between panels and pages. The page
 * mode field picks the shown region: the page's stored panel list in smart mode, a user-selected
 * rectangle in manual mode, or the whole page in page mode. Panel and page moves return a
 * NavigationEvent, so callers learn whether the page changed or a comic boundary was hit.
 * setPanelGestureNavigator must run before loadCurrentComic, which calls the gesture navigator.
 * The position is saved on pause and from the end-of-comic dialog, which can also mark, delete or
 * switch to the next comic in the folder.
 */
package es.telbelia.solutions.comicreader.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.ads.AdEngine;
import es.telbelia.solutions.comicreader.ads.AdTip;
import es.telbelia.solutions.comicreader.analytics.ReportEngine;
import es.telbelia.solutions.comicreader.bo.Comic;
import es.telbelia.solutions.comicreader.bo.ComicBookmark;
import es.telbelia.solutions.comicreader.bo.ComicDescription;
import es.telbelia.solutions.comicreader.bo.ComicState;
import es.telbelia.solutions.comicreader.bo.GuidedViewStyles;
import es.telbelia.solutions.comicreader.bo.Page;
import es.telbelia.solutions.comicreader.bo.Panel;
import es.telbelia.solutions.comicreader.controls.SmartImageView;
import es.telbelia.solutions.comicreader.navigation.comparators.ComicDescriptionComparator;
import es.telbelia.solutions.comicreader.navigation.comparators.MangaPanelsComparator;
import es.telbelia.solutions.comicreader.settings.SettingConfiguration;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;
import es.telbelia.solutions.comicreader.utils.LibraryUtils;
import es.telbelia.solutions.comicreader.view.navigation.RemoteNavigationListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ComicNavigator {
	
	private final ImageView imageView;
	private final ImageView thumbView;
	private final ImageView smartModeIcon;
	private final ImageView thumbIconShadow;
	private final ImageView smartModeIconShadow;
	private final ProgressBar comicProgressBar;
	final Context context;
	final RemoteNavigationListener remoteNavigationListener;
	private final AdEngine adEngine;
	final LibraryStorage libraryStorage;
	final BookmarksStorage bookmarksStorage;
	private final SettingConfiguration settingConfiguration;
	
	/**
	 * Set by loadCurrentComic; page lookups and navigation assume it is non-null.
	 */
	Comic currentComic;
	/**
	 * Zero-based index into the comic's page list; the progress bar shows it plus one.
	 */
	private int currentPage;
	/**
	 * Both bitmaps belong to this class, and each is recycled before it is replaced and again in
	 * closeComicResources.
	 */
	private Bitmap currentThumbBitmap;
	private Bitmap currentPageBitmap;
	/**
	 * Index into the current page's sorted panel list. It is only read as a panel in smart mode,
	 * but it is kept across mode toggles.
	 */
	private int currentPanel;
	/**
	 * Null until the first gotoPage, whose resetSmartMode sets SMART_MODE.
	 */
	private ComicPageMode comicPageMode;
	PanelGestureNavigator panelGestureNavigator;
	/**
	 * Rectangle used as the panel only in MANUAL_MODE; cleared whenever a comic is loaded.
	 */
	private Rect manualPanel;
	/**
	 * Read once from settings. It reorders each page's panels and is passed on to the gesture
	 * navigator.
	 */
	private boolean mangaMode;
	
	/**
	 * Keeps the views, creates the storages and settings, then applies the guided view style and
	 * manga mode. imageView must be a SmartImageView, because applySettings casts it.
	 */
	public ComicNavigator(final ImageView imageView, final ImageView thumbView, final ImageView smartModeIcon, final ImageView thumbIconShadow,
			final ImageView smartModeIconShadow, final ProgressBar comicProgressBar, final Context context,
			final RemoteNavigationListener remoteNavigationListener) {
		this.imageView = imageView;
		this.thumbView = thumbView;
		this.smartModeIcon = smartModeIcon;
		this.thumbIconShadow = thumbIconShadow;
		this.smartModeIconShadow = smartModeIconShadow;
		this.comicProgressBar = comicProgressBar;
		this.context = context;
		this.remoteNavigationListener = remoteNavigationListener;
		
		adEngine = AdEngine.getInstance();
		libraryStorage = new LibraryStorage();
		bookmarksStorage = new BookmarksStorage();
		settingConfiguration = new SettingConfiguration(context);
		
		applySettings();
		
		System.gc();
	}

	/**
	 * The clip area stays enabled only for the movie guided-view style; every other style disables
	 * it.
	 */
	private void applySettings() {
		final boolean movieMode = this.settingConfiguration.getGuidedViewStyle() == GuidedViewStyles.MOVIE;
		
		((SmartImageView)this.imageView).disableClipArea(!movieMode);
		
		this.mangaMode = this.settingConfiguration.getMangaMode();
	}

	/**
	 * Resolves the bookmarked comic and opens it at the saved page and panel. On an IOException,
	 * which includes a missing bookmark, it clears the current comic and hands control back
	 * through the listener.
	 */
	public void loadCurrentComic() {
		try {
			final ComicBookmark currentBookmark = this.bookmarksStorage.getCurrentComic();
			if (currentBookmark == null) {
				throw new IOException("Current Comic is null unexpectedly");
			}
			
			this.currentComic = this.libraryStorage.getComicById(currentBookmark.getComicId());
			this.manualPanel = null;
			
			// The maximum equals the page count, so on a 20-page comic the last index 19 gives
			// progress 20 of 20.
			this.comicProgressBar.setMax(this.currentComic.getPages().size());
			
			gotoPage(currentBookmark.getCurrentPage(), currentBookmark.getCurrentPanel());
			
			resetSmartMode();
			
			this.panelGestureNavigator.doPanelShow(true);
		}
		catch (IOException e) {
			Toast.makeText(this.context, R.string.current_comic_read_exception, Toast.LENGTH_SHORT).show();
			this.bookmarksStorage.changeCurrentComic(null);
			this.remoteNavigationListener.doNavigation();
		}
	}
	
	/**
	 * A negative panel number counts back from the end of the page's list. With 5 panels, -1
	 * resolves to 5 + -1 = 4, the last panel, which gotoPreviousPage relies on.
	 */
	public void gotoPage(final int pageNumber, final int panelNumber) {
		resetSmartMode();
		
		this.currentPage = pageNumber;
		
		// Sorting has to come first, because the panel index refers to the sorted order.
		checkPanelsOrder(getCurrentPage());
		
		if (panelNumber >= 0) {
			this.currentPanel = panelNumber;
		}
		else {
			this.currentPanel = getCurrentPage().getPanels().size() + panelNumber;
		}
		
		// If decoding runs out of memory, the user sees a toast and leaves the reader; the
		// progress bar and smart icon are not updated.
		try {
			loadCurrentPage();
		}
		catch (OutOfMemoryError e) {
			Toast.makeText(this.context, R.string.memory_exception, Toast.LENGTH_LONG).show();
			this.remoteNavigationListener.doNavigation();
			return;
		}
		
		updateComicProgressBar();		
		
		// The smart-mode icon only animates on pages with more than one panel; otherwise its
		// shadow is hidden.
		if (smartModeAvailable()) {
			final Animation smartModeAppearAnimation = AnimationUtils.loadAnimation(this.context, R.anim.smart_appear);
			final Animation smartModeShadowAppearAnimation = AnimationUtils.loadAnimation(this.context, R.anim.smart_shadow_appear);
			this.smartModeIcon.startAnimation(smartModeAppearAnimation);
			this.smartModeIconShadow.setVisibility(View.VISIBLE);
			this.smartModeIconShadow.startAnimation(smartModeShadowAppearAnimation);
		}
		else {
			this.smartModeIconShadow.setVisibility(View.INVISIBLE);
		}
	}
	
	private void checkPanelsOrder(final Page page) {
		if (this.mangaMode) {
			// Sorts the page's own panel list in place, using the page width, when manga mode is
			// on.
			Collections.sort(page.getPanels(), new MangaPanelsComparator(page.getWidth()));
		}
	}

	private void updateComicProgressBar() {
		this.comicProgressBar.setProgress(this.currentPage + 1);
	}

	/**
	 * The toast only appears when leaving manual mode; from page mode it switches back silently.
	 */
	private void resetSmartMode() {
		if (this.comicPageMode == ComicPageMode.MANUAL_MODE) {
			Toast.makeText(this.context, R.string.selected_smart_mode, Toast.LENGTH_SHORT).show();
		}
		this.comicPageMode = ComicPageMode.SMART_MODE;
	}
	
	private void loadCurrentPage() {
		// Frees the old page before decoding the new one, so both never sit in memory together. The
		// view lets go of it first, so it never draws a recycled bitmap if decoding fails.
		if (this.currentPageBitmap != null) {
			this.imageView.setImageBitmap(null);
			this.currentPageBitmap.recycle();
			System.gc();
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves page memory
		// and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		final Bitmap bitmap = BitmapFactory.decodeFile(getCurrentPage().getFilename(), options);
		this.currentPageBitmap = bitmap;
		this.imageView.setImageBitmap(bitmap);
		
		loadCurrentPanelThumb();
	}
	
	/**
	 * Rebuilds the thumbnail after each panel or mode change. It draws a faint copy of the page
	 * thumb, then the current panel region at full opacity on top, then two one-pixel borders.
	 */
	private void loadCurrentPanelThumb() {
		if (this.currentThumbBitmap != null) {
			this.thumbView.setImageBitmap(null);
			this.currentThumbBitmap.recycle();
		}
		

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		final Bitmap bitmap = BitmapFactory.decodeFile(getCurrentPage().getThumbFilename(), options);

		// The extra 4 px leave a 2 px margin on each side for the borders: a 100x150 thumb gives a
		// 104x154 bitmap.
		this.currentThumbBitmap = Bitmap.createBitmap(bitmap.getWidth() + 4, bitmap.getHeight() + 4, Bitmap.Config.RGB_565);
		final Canvas canvas = new Canvas(this.currentThumbBitmap);
		
		/*
		 * Draw thumb shadow
		 */
		final Paint shadowPaint = new Paint();
		// Alpha 35 of 255 makes the whole page faint, so the brighter panel region stands out.
		shadowPaint.setAlpha(35);
		canvas.drawBitmap(bitmap, 2, 2, shadowPaint);
		
		/*
		 * Draw current panel region on thumb and shadow
		 */
		final Paint thumbPanelPaint = new Paint();
		// Scales page coordinates to thumb coordinates. A 100 px thumb of a 1000 px page gives
		// 0.1, so a panel left edge at 500 maps to 50.
		final float panelDisplayPercentage = (float)bitmap.getWidth() / (float) getCurrentPage().getWidth();
		final Rect thumbPanelRect = new Rect();
		// getCurrentPanel depends on the mode; in page mode it is the whole page, so the entire
		// thumb is drawn bright.
		thumbPanelRect.left = (int)(getCurrentPanel().getData().left * panelDisplayPercentage);
		thumbPanelRect.top = (int)(getCurrentPanel().getData().top * panelDisplayPercentage);
		thumbPanelRect.right = (int)(getCurrentPanel().getData().right * panelDisplayPercentage);
		thumbPanelRect.bottom = (int)(getCurrentPanel().getData().bottom * panelDisplayPercentage);
		final RectF shadowPanel = new RectF(thumbPanelRect);
		// Drawn 2 px in, where the faint thumb is, so the panel lines up with it.
		shadowPanel.offset(2, 2);
		// Copies the same region from the source at full opacity over the faint layer.
		canvas.drawBitmap(bitmap, thumbPanelRect, shadowPanel, thumbPanelPaint);
		
		/*
		 * Draw thumb outer black border
		 */
		final Paint outerBorderPaint = new Paint();
		outerBorderPaint.setColor(0x77000000);
		outerBorderPaint.setStyle(Style.STROKE);
		// Width minus 1 is the last pixel column, so the dark stroke runs on the outermost pixels.
		canvas.drawRect(0, 0, this.currentThumbBitmap.getWidth()-1, this.currentThumbBitmap.getHeight()-1, outerBorderPaint);
		
		/*
		 * Draw thumb inner white border
		 */
		final Paint innerBorderPaint = new Paint();
		// The light stroke sits one pixel inside the dark one.
		innerBorderPaint.setColor(0xBBFFFFFF);
		innerBorderPaint.setStyle(Style.STROKE);
		canvas.drawRect(1, 1, this.currentThumbBitmap.getWidth()-2, this.currentThumbBitmap.getHeight()-2, innerBorderPaint);
		
		// Only the composed copy is kept; the decoded source is recycled once drawn.
		bitmap.recycle();
		
		this.thumbView.setImageBitmap(this.currentThumbBitmap);
		// Replays the appear animation each time the thumbnail changes.
		recallThumbAnimation();
	}
	
	/**
	 * Throws if no comic is loaded or the index is outside the page list.
	 */
	public Page getCurrentPage() {
		return this.currentComic.getPages().get(this.currentPage);
	}
	
	/**
	 * Smart mode returns the stored panel at the current index. Manual mode wraps the selected
	 * rectangle in a new Panel, and page mode falls to the default, a rectangle covering the whole
	 * page.
	 */
	public Panel getCurrentPanel() {
		
		Panel result = null;
		switch(this.comicPageMode) {
			case SMART_MODE:
				result = getCurrentPage().getPanels().get(this.currentPanel);
				break;
			case MANUAL_MODE:
				result = new Panel();
				result.setData(this.manualPanel);
				break;
			default:
				result = new Panel();
				result.setData(new Rect(0, 0, getCurrentPage().getWidth(), getCurrentPage().getHeight()));
				break;
		}
		
		return result;
	}

	/**
	 * From manual mode the first call only drops to page mode without moving. Page mode, or the
	 * last panel in smart mode, moves on to the next page; otherwise it steps one panel.
	 */
	public NavigationEvent gotoNextPanel() {
		
		NavigationEvent result = null;
		
		if (this.comicPageMode == ComicPageMode.MANUAL_MODE) {
			this.comicPageMode = ComicPageMode.PAGE_MODE;
			loadCurrentPanelThumb();
			result = NavigationEvent.NONE;
		} else if (this.comicPageMode == ComicPageMode.PAGE_MODE || this.currentPanel == getCurrentPage().getPanels().size()-1) {
			result = gotoNextPage();
		}
		else {
			this.currentPanel++;
			loadCurrentPanelThumb();
			result = NavigationEvent.NONE;
		}
		
		return result;
	}

	private NavigationEvent gotoNextPage() {
		NavigationEvent result = null;
		// At the last page nothing changes and the caller is told there are no more pages.
		if (this.currentPage == (this.currentComic.getPages().size() - 1)) {
			result = NavigationEvent.NO_MORE_PAGES;
		}
		else {
			gotoPage(this.currentPage + 1, 0);
			result = NavigationEvent.PAGE_CHANGED;
		}
		return result;
	}
	
	private NavigationEvent gotoPreviousPage() {
		NavigationEvent result = null;
		if (this.currentPage == 0) {
			result = NavigationEvent.NO_MORE_PAGES;
		}
		else {
			// Opens the previous page at its last panel (-1), so stepping back continues panel by
			// panel.
			gotoPage(this.currentPage - 1, -1);
			result = NavigationEvent.PAGE_CHANGED;
		}
		return result;
	}

	/**
	 * Mirrors gotoNextPanel: manual mode drops to page mode, and page mode or the first panel
	 * moves to the previous page.
	 */
	public NavigationEvent gotoPreviousPanel() {
		
		NavigationEvent result = null;
		
		if (this.comicPageMode == ComicPageMode.MANUAL_MODE) {
			this.comicPageMode = ComicPageMode.PAGE_MODE;
			loadCurrentPanelThumb();
			result = NavigationEvent.NONE;
		} else if (this.comicPageMode == ComicPageMode.PAGE_MODE || this.currentPanel == 0) {
			result = gotoPreviousPage();
		}
		else {
			this.currentPanel--;
			loadCurrentPanelThumb();
			result = NavigationEvent.NONE;
		}
		
		return result;
	}
	
	private boolean smartModeAvailable() {
		final Page currentPage = getCurrentPage();
		
		// Pages with zero or one panel do not offer smart mode.
		return (currentPage.getPanels().size() > 1);
	}

	/**
	 * Switches between smart and page mode and returns false, changing nothing, when the page has
	 * one panel or none. From manual mode it goes to smart mode, and the kept panel index means
	 * smart mode resumes at the same panel.
	 */
	public boolean toggleSmartMode() {
		boolean result = false;
		
		if (smartModeAvailable()) {
			result = true;
			
			final Animation smartModeDisappearAnimation = AnimationUtils.loadAnimation(this.context, R.anim.smart_shadow_disappear);
			this.smartModeIconShadow.startAnimation(smartModeDisappearAnimation);
			
			this.comicPageMode = this.comicPageMode == ComicPageMode.SMART_MODE ? ComicPageMode.PAGE_MODE : ComicPageMode.SMART_MODE;
			loadCurrentPanelThumb();
			
			if (this.comicPageMode == ComicPageMode.SMART_MODE) {
				Toast.makeText(this.context, R.string.selected_smart_mode, Toast.LENGTH_SHORT).show();				
			}
			else {
				Toast.makeText(this.context, R.string.unselected_smart_mode, Toast.LENGTH_SHORT).show();					
			}
		}
		
		return result;
	}
	
	public boolean isSmartModeActive() {
		return (smartModeAvailable() && this.comicPageMode == ComicPageMode.SMART_MODE);
	}

	public ComicPageMode getComicPageMode() {
		return this.comicPageMode;
	}

	/**
	 * Reports the gesture once, switches to manual mode and redraws the thumbnail. The next panel
	 * move leaves manual mode for page mode instead of stepping.
	 */
	public void selectManualPanel(final Rect panel) {
		ReportEngine.sendEventOnce(ReportEngine.SELECT_PANEL_GESTURE_ACTION);
		this.manualPanel = panel;
		this.comicPageMode = ComicPageMode.MANUAL_MODE;
		loadCurrentPanelThumb();
	}

	public void recallThumbAnimation() {
		recallThumbAnimation(false);
	}

	public void recallThumbAnimation(final boolean hiddenAtStart) {
		final Animation thumbAppearAnimation = AnimationUtils.loadAnimation(this.context, R.anim.thumb_appear);
		final Animation thumbShadowAppearAnimation = AnimationUtils.loadAnimation(this.context, R.anim.thumb_shadow_appear);
		if (hiddenAtStart) {
			// A negative offset of 500 ms starts both animations as if they had already been
			// running that long.
			thumbAppearAnimation.setStartOffset(-500);
			thumbShadowAppearAnimation.setStartOffset(-500);
		}
		
		this.thumbView.startAnimation(thumbAppearAnimation);
		this.thumbIconShadow.startAnimation(thumbShadowAppearAnimation);
	}
	
	/**
	 * Must be called before loadCurrentComic; it also passes the manga setting on to the gesture
	 * navigator.
	 */
	public void setPanelGestureNavigator(final PanelGestureNavigator panelGestureNavigator) {
		this.panelGestureNavigator = panelGestureNavigator;
		this.panelGestureNavigator.setMangaMode(this.mangaMode);
	}
	
	/**
	 * Zero-based page and panel indices, in the form saved to bookmarks.
	 */
	public int getCurrentNumberPage() {
		return this.currentPage;
	}
	
	public int getCurrentNumberPanel() {
		return this.currentPanel;
	}

	/**
	 * Lists the comics in the current comic's folder in comparator order and finds the current
	 * one, whose successor becomes the next comic. Yes applies the spinner choice, saves the
	 * position and then opens the next comic, or clears the current comic and navigates away when
	 * it was last. No only dismisses.
	 */
	public void showEndOfComicOptions() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(R.string.comic_reader_end);
		
		final String currentFolder = this.libraryStorage.getFolderByComic(this.bookmarksStorage.getCurrentComic().getComicId());
		final Set<String> comicIds = this.libraryStorage.getFolderContent(currentFolder);
		final List<ComicDescription> comicDescriptions = new ArrayList<ComicDescription>();
		for (String comicId : comicIds) {
			comicDescriptions.add(this.libraryStorage.getComicDescriptionById(comicId));
		}
		
		Collections.sort(comicDescriptions, new ComicDescriptionComparator());
		
		final ComicDescription currentComicDescription = this.libraryStorage.getComicDescriptionById(this.bookmarksStorage.getCurrentComic().getComicId());
		final int currentComicIndex = comicDescriptions.indexOf(currentComicDescription);
		
		final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.comic_end_dialog, null);
		
		final TextView comicEndText = (TextView) view.findViewById(R.id.end_of_comic_text);
		ComicDescription nextComicTemp = null;
		if (currentComicIndex == comicDescriptions.size()-1) {
			comicEndText.setText(R.string.end_of_comic_folder_last);
		}
		else {
			nextComicTemp = comicDescriptions.get(currentComicIndex+1);
			comicEndText.setText(R.string.end_of_comic_folder_textmode);
		}
		
		// A final copy is needed so the anonymous click listener can capture it.
		final ComicDescription nextComic = nextComicTemp;
		
		builder.setView(view);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The spinner is read at click time, so the choice made in the dialog is the one
				// applied.
				final Spinner itemState = (Spinner) view.findViewById(R.id.end_of_comic_spinner);
				
				switch(itemState.getSelectedItemPosition()) {
					// Spinner position 1 marks the comic as read, position 2 deletes it and
					// removes it from the library, and any other position changes nothing.
					case 1:
						currentComicDescription.setState(ComicState.READ);
						saveLibrary();
						break;
					case 2:
						try {
							LibraryUtils.deleteAndRemoveComic(currentComicDescription, libraryStorage, bookmarksStorage);
						} catch (IOException e) {
							Toast.makeText(ComicNavigator.this.context, R.string.exception_deleting_files, Toast.LENGTH_SHORT).show();
						}
						saveLibrary();
						break;
					default:
						break;
				}

				saveCurrentComicBookmark();
				
				if (nextComic != null) {
					changeToNextComic(nextComic);
				}
				else {
					ComicNavigator.this.bookmarksStorage.changeCurrentComic(null);
					ComicNavigator.this.remoteNavigationListener.doNavigation();
				}
			}
		});
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});
		builder.show();
	}

	/**
	 * A failed save is reported to the user with a toast instead of being thrown.
	 */
	final void saveLibrary() {
		try {
			this.libraryStorage.saveLibrary();
		} catch (FileNotFoundException e) {
			Toast.makeText(this.context, R.string.exception_saving_library, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The bookmark must change first, because loadCurrentComic reads the current comic from it.
	 * The new title is then shown at the top of the screen.
	 */
	final void changeToNextComic(final ComicDescription nextComic) {
		this.bookmarksStorage.changeCurrentComic(nextComic.getId());
		loadCurrentComic();
		final Toast toast = Toast.makeText(this.context, nextComic.getTitle(), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}

	public void onPause() {
		saveCurrentComicBookmark();
	}
	
	/**
	 * The position is updated only when a current bookmark exists, but bookmarks are written to
	 * disk on every call. A failed write is only logged.
	 */
	final void saveCurrentComicBookmark() {
		final ComicBookmark currentBookmark = this.bookmarksStorage.getCurrentComic();
		
		if (currentBookmark != null) {
			this.bookmarksStorage.updateComicBookmark(currentBookmark.getComicId(), getCurrentNumberPage(), getCurrentNumberPanel());
		}
		try {
			this.bookmarksStorage.saveBookmarks();
		} catch (FileNotFoundException e) {
			Log.e(ComicNavigator.class.getName(), "Error saving on disk bookmarks", e);
		}
	}

	public void onCloseComic() {
		this.adEngine.showAd(AdTip.CLOSE_COMIC);
	}

	public void showSelectPanelTip() {
		// Reading the flag clears it, so the tip shows once until the tips are restarted.
		if (this.settingConfiguration.getSelectPanelTipAvailable()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle(R.string.select_panel_tip_title);
					
			final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
			final View view = inflater.inflate(R.layout.select_panel_tip, null);
			
			builder.setView(view);
			
			builder.setNeutralButton(android.R.string.ok, null);
			builder.show();
		}
	}

	/**
	 * Detaches each view before recycling its bitmap, then nulls the field, so later loads do not
	 * recycle the same bitmap again.
	 */
	public void closeComicResources() {
		this.imageView.setImageBitmap(null);
		if (this.currentPageBitmap != null) {
			this.currentPageBitmap.recycle();
			this.currentPageBitmap = null;
		}
		
		this.thumbView.setImageBitmap(null);
		if (this.currentThumbBitmap != null) {
			this.currentThumbBitmap.recycle();
			this.currentThumbBitmap = null;
		}
		
		System.gc();
	}
	
}
