/*
 * Fills two panels from bookmark and library storage. One panel shows the current comic's first
 * page, title, folder and reading position, and the other shows up to three covers of recently
 * read comics. The constructor draws both panels and then may show a styles tip dialog and a
 * rate-the-app prompt, each gated by a SettingConfiguration flag. onResume redraws both panels.
 * The decoded first-page bitmap is kept in a field so each redraw and onDestroy can recycle it.
 * gotoPage opens a page picker built on CurrentComicPageListAdapter and hands the chosen page to
 * ReaderActivity through the current bookmark.
 */
package es.telbelia.solutions.comicreader.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.analytics.ReportEngine;
import es.telbelia.solutions.comicreader.bo.Comic;
import es.telbelia.solutions.comicreader.bo.ComicBookmark;
import es.telbelia.solutions.comicreader.bo.ComicDescription;
import es.telbelia.solutions.comicreader.bo.Page;
import es.telbelia.solutions.comicreader.comictime.ReaderActivity;
import es.telbelia.solutions.comicreader.comictime.SettingsActivity;
import es.telbelia.solutions.comicreader.help.HelpManager;
import es.telbelia.solutions.comicreader.settings.SettingConfiguration;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;
import es.telbelia.solutions.comicreader.view.adapters.CurrentComicPageListAdapter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

public class ResumeView {

	final Context context;
	private final BookmarksStorage bookmarksStorage;
	private final LibraryStorage libraryStorage;
	private final View currentComicPanel;
	private final View recentComicsPanel;
	/**
	 * The cover and thumb views share this one bitmap of the current comic's first page.
	 * disposeCurrentComicImage must recycle it before it is replaced.
	 */
	private Bitmap currentComicBitmap = null;
	private final Vibrator vibrator;

	private static final String EMPTY_FOLDER = "";

	/**
	 * Drawing happens inside the constructor, so it expects storage to already hold a current
	 * comic bookmark. An IOException from loading the comic info propagates to the caller.
	 */
	public ResumeView(View currentComicPanel, View recentComicsPanel, Context context) throws IOException {
		this.currentComicPanel = currentComicPanel;
		this.recentComicsPanel = recentComicsPanel;
		this.context = context;
		bookmarksStorage = new BookmarksStorage();
		libraryStorage = new LibraryStorage();
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		showResumeInformation();
		
		// The tip and the rating prompt come after the panels are drawn, and each shows only when
		// its configuration flag is set.
		SettingConfiguration configuration = new SettingConfiguration(context);
		showGuidedViewStylesTip(configuration);
		checkRateAppQuestion(configuration);
	}

	private void showGuidedViewStylesTip(SettingConfiguration configuration) {
		if (configuration.getGuidedViewStylesTipAvailable()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.guided_view_style_dialog_title);
			builder.setMessage(R.string.guided_view_style_dialog_message);
			builder.setPositiveButton(android.R.string.ok, null);
			// The negative button carries a second action here: it opens SettingsActivity instead
			// of only dismissing the dialog.
			builder.setNegativeButton(R.string.view_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent().setClass(context, SettingsActivity.class);
					context.startActivity(intent);
				}
			});
			builder.show();
		}
	}

	private void checkRateAppQuestion(SettingConfiguration configuration) {
		if (configuration.getRateAppQuestionAvailable()) {
			HelpManager manager = new HelpManager(context);
			manager.askAndRateApp();
		}
	}

	private void showResumeInformation() throws IOException {
		showCurrentComicInformation();
		showRecentActivity();
	}

	/**
	 * Walks the recent bookmarks in order and fills the three cover slots with comics whose
	 * description is still in the library. A bookmark with no description is skipped without using
	 * up a slot.
	 */
	private void showRecentActivity() {
		List<ComicBookmark> recentComics = bookmarksStorage.getRecentActivity();
		
		ImageView[] covers = new ImageView[] { 	(ImageView)recentComicsPanel.findViewById(R.id.resumeComicRecentCover1),
				(ImageView)recentComicsPanel.findViewById(R.id.resumeComicRecentCover2),
				(ImageView)recentComicsPanel.findViewById(R.id.resumeComicRecentCover3) };

		// showCover is only the visibility given to unused slots, and it is set after the loop.
		int showCover = 0;
		int coverIndex = 0;
		for (ComicBookmark bookmark : recentComics) {
			ComicDescription description = libraryStorage.getComicDescriptionById(bookmark.getComicId());
			if (description != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 decodes at two bytes per pixel instead of the four of ARGB_8888, which
				// halves cover memory.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				Bitmap bitmap = BitmapFactory.decodeFile(description.getPreviewUrl(), options);
				covers[coverIndex].setImageBitmap(bitmap);
				covers[coverIndex].setContentDescription(description.getTitle());
				// The comic id is stored as the view tag so it can later be read back from the
				// cover view.
				covers[coverIndex].setTag(bookmark.getComicId());
				covers[coverIndex].setVisibility(View.VISIBLE);
				coverIndex++;
			}
		}
		// Example: with two covers filled, the third slot becomes INVISIBLE so the filled ones
		// keep their layout place, and the no-content label is GONE. With none filled, all three
		// slots are GONE and only the label shows.
		if (coverIndex == 0) {
			showCover = View.GONE;
		} else {
			showCover = View.INVISIBLE;
		}
		int showLabel = (coverIndex==0) ? View.VISIBLE : View.GONE;

		while(coverIndex < covers.length) {
			// Clearing the image, description and tag keeps an unused slot from showing or
			// reporting a comic left from an earlier call.
			covers[coverIndex].setImageDrawable(null);
			covers[coverIndex].setContentDescription(null);
			covers[coverIndex].setTag(null);
			covers[coverIndex].setVisibility(showCover);
			coverIndex++;
		}
		TextView noContent = (TextView)recentComicsPanel.findViewById(R.id.resumeNoContent);
		noContent.setVisibility(showLabel);
	}

	/**
	 * Loads the current comic's folder, description and full page info, then decodes page 0 as the
	 * cover, so it expects the comic to have at least one page.
	 */
	private void showCurrentComicInformation() throws IOException {
		ComicBookmark currentComic = bookmarksStorage.getCurrentComic(); 
		String currentFolder = libraryStorage.getFolderByComic(currentComic.getComicId());
		ComicDescription comic = libraryStorage.getComicDescriptionById(currentComic.getComicId());
		
		Comic currentComicInfo = libraryStorage.loadComicInfo(comic);

		ImageView cover = (ImageView)currentComicPanel.findViewById(R.id.resumeComicCurrentCover);
		ImageView thumb = (ImageView)currentComicPanel.findViewById(R.id.resumeComicCurrentThumb);
		TextView label = (TextView)currentComicPanel.findViewById(R.id.resumeComicCurrentLabel);
		TextView folder = (TextView)currentComicPanel.findViewById(R.id.resumeComicFolder);
		TextView pageLabel = (TextView)currentComicPanel.findViewById(R.id.resumeComicCurrentPage);

		// The previous bitmap is recycled before the new decode, so repeated redraws through
		// onResume do not pile up bitmaps.
		disposeCurrentComicImage();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		// An inSampleSize of 4 decodes at a quarter of the width and height. For example, a
		// 1600x2400 page becomes 400x600, a sixteenth of the pixels.
		options.inSampleSize = 4;
		currentComicBitmap = BitmapFactory.decodeFile(currentComicInfo.getPages().get(0).getFilename(), options);
		cover.setImageBitmap(currentComicBitmap);
		thumb.setImageBitmap(currentComicBitmap);
		label.setText(comic.getTitle());
		if (currentFolder == null) {
			folder.setText(EMPTY_FOLDER);
		} else {
			folder.setText(currentFolder);
		}
		
		String labelMask = context.getResources().getString(R.string.resume_comic_page);
		// Bookmark pages are zero-based, so page index 4 of a 20-page comic is shown as 5 of 20.
		// The wording comes from the resume_comic_page pattern.
		String msg = MessageFormat.format(labelMask, currentComic.getCurrentPage()+1, currentComicInfo.getPages().size());
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(msg);
		// A URLSpan targeting "#" covers the whole text, so the page label is drawn in link style.
		sb.setSpan(new URLSpan("#"), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		pageLabel.setText(sb, TextView.BufferType.SPANNABLE);
	}

	private void disposeCurrentComicImage() {
		if (currentComicBitmap != null) {
			currentComicBitmap.recycle();
			currentComicBitmap = null;
		}
	}

	/**
	 * Sends an analytics event and switches the current comic in storage. The panels are not
	 * redrawn here and keep showing the old comic until showResumeInformation runs again, as
	 * through onResume.
	 */
	public void changeActiveComic(String comicId) {
		ReportEngine.sendEvent(ReportEngine.OPEN_RECENT_COMIC_ACTION);
		bookmarksStorage.changeCurrentComic(comicId);
	}

	/**
	 * Returns false without touching the panels when no comic is current; otherwise it redraws
	 * both panels and returns true.
	 */
	public boolean onResume() throws IOException {
		if (bookmarksStorage.getCurrentComic() == null) {
			return false;
		}

		showResumeInformation();
		
		return true;
	}

	public void gotoPage() {
		// A 50 ms vibration gives feedback before the dialog opens.
		vibrator.vibrate(50);
		
		final ComicBookmark currentComic = bookmarksStorage.getCurrentComic();
		String comicId = currentComic.getComicId();
		Comic comic;
		// If the comic cannot be loaded, a short toast is shown and no dialog opens.
		try {
			comic = libraryStorage.getComicById(comicId);
		} catch (IOException e) {
			Toast.makeText(context, R.string.selected_comic_not_existing, Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String title = MessageFormat.format(context.getResources().getString(R.string.current_comic_pages_dialog_title), comic.getPages().size()); 
		builder.setTitle(title);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//no operation
			}
		});

		// Thumb paths are copied in page order, so a list position equals its zero-based page
		// index, which the click handler relies on.
		String[] thumbs = new String[comic.getPages().size()];
		int pos = 0;
		for(Page page : comic.getPages()) {
			thumbs[pos] = page.getThumbFilename();
			pos++;
		}
		
		CurrentComicPageListAdapter pageListAdapter = new CurrentComicPageListAdapter(context, thumbs); 
		
		// The current page is both preselected in the choice list and marked in the adapter, which
		// paints its row with the focus background.
		builder.setSingleChoiceItems(pageListAdapter, currentComic.getCurrentPage(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				resumeCurrentComicAndGotoPage(which);
			}
		});
		pageListAdapter.markItem(currentComic.getCurrentPage());
		builder.show();
	}

	/**
	 * Sets the stored bookmark to the chosen page and its first panel, then starts ReaderActivity.
	 * The intent carries no extras, so the page is recorded only on that bookmark object.
	 */
	final void resumeCurrentComicAndGotoPage(int selectedPage) {
		ComicBookmark bookmark = bookmarksStorage.getCurrentComic();
		bookmark.setCurrentPage(selectedPage);
		bookmark.setCurrentPanel(0);
		//Create an intent to display page
		Intent intent = new Intent().setClass(context, ReaderActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Recycles the held cover bitmap when the owning screen is destroyed.
	 */
	public void onDestroy() {
		disposeCurrentComicImage();
	}

}
