/*
 * Drives the library screen by keeping an in-memory list of folders, each holding comic previews,
 * built from the stored library plus jobs the comic processor still holds. The same list is handed
 * to the list adapter, so changes show once the adapter is notified. User actions (adding files,
 * opening, renaming, moving, deleting, marking) update storage and the in-memory folders together,
 * then refresh the list and the switch between the list and the empty view. The pending-job map
 * comes from the processor and is shared with it: a file path maps to a folder label and a
 * preview. onResume rebuilds the list and registers for processor state changes, and onPause saves
 * the library and unregisters.
 */
package es.telbelia.solutions.comicreader.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.telbelia.solutions.comicreader.ads.AdEngine;
import es.telbelia.solutions.comicreader.ads.AdTip;
import es.telbelia.solutions.comicreader.analytics.ReportEngine;
import es.telbelia.solutions.comicreader.bo.ComicDescription;
import es.telbelia.solutions.comicreader.bo.ComicState;
import es.telbelia.solutions.comicreader.comictime.ComicTimeApplication;
import es.telbelia.solutions.comicreader.comictime.ReaderActivity;
import es.telbelia.solutions.comicreader.comictime.SettingsActivity;
import es.telbelia.solutions.comicreader.help.HelpLinksMovementMethod;
import es.telbelia.solutions.comicreader.help.HelpManager;
import es.telbelia.solutions.comicreader.job.ComicProcessor;
import es.telbelia.solutions.comicreader.settings.SettingConfiguration;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;
import es.telbelia.solutions.comicreader.ui.InstantAutoComplete;
import es.telbelia.solutions.comicreader.ui.filechooser.FileChooserBuilder;
import es.telbelia.solutions.comicreader.ui.filechooser.FileChooserBuilder.ChosenFilesListener;
import es.telbelia.solutions.comicreader.ui.menus.ActionBarUpdater;
import es.telbelia.solutions.comicreader.ui.menus.ContextMenuRegistrator;
import es.telbelia.solutions.comicreader.ui.notifications.NotificationProgressManager;
import es.telbelia.solutions.comicreader.utils.LibraryUtils;
import es.telbelia.solutions.comicreader.utils.UIUtils;
import es.telbelia.solutions.comicreader.view.adapters.LibraryListAdapter;
import es.telbelia.solutions.comicreader.view.comparators.ComicComparator;
import es.telbelia.solutions.comicreader.view.comparators.ComicFolderComparator;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewStatus;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewVO;
import es.telbelia.solutions.comicreader.view.vo.LibraryFolderType;
import es.telbelia.solutions.comicreader.view.vo.LibraryFolderVO;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the list's item-click handler and as the listener the processor calls when a job's
 * state changes.
 */
public class LibraryView implements AdapterView.OnItemClickListener, ComicProcessListener {

	/**
	 * Backing list of the adapter; it is only ever changed in place, never replaced, so the
	 * adapter keeps seeing the current folders.
	 */
	private final List<LibraryFolderVO> libraryFolders;
	final LibraryListAdapter libraryAdapter;
	private final ListView libraryListView;
	private final TextView libraryEmptyView;
	final Context context;
	private final LibraryStorage libraryStorage;
	private final BookmarksStorage bookmarksStorage;
	private final AdEngine adEngine;
	private final ComicProcessor comicProcessor;
	/**
	 * Obtained from the processor rather than created here, so entries put or removed here change
	 * the processor's own map; a null label resolves to the unnamed folder through findFolder.
	 */
	final Map<String, Pair<String, ComicPreviewVO>> pendingJobs;
	final Vibrator vibrator;
	private final ActionBarUpdater actionBarUpdater;

	public LibraryView(Context context, ListView libraryListView, TextView libraryEmptyView, ContextMenuRegistrator contextMenuRegistrator,
			ActionBarUpdater actionBarUpdater) {
		this.context = context;
		this.libraryFolders = new ArrayList<LibraryFolderVO>();
		this.actionBarUpdater = actionBarUpdater;
		this.libraryEmptyView = libraryEmptyView;
		this.libraryListView = libraryListView;
		this.adEngine = AdEngine.getInstance();
		this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The two rename listeners are adapter constructor arguments; they read only the tag of
		// the view that was long-clicked.
		this.libraryAdapter = new LibraryListAdapter(context, libraryFolders, this, getOnRenameComicLongClickListener(),
				getOnRenameFolderLongClickListener(), contextMenuRegistrator);
		this.libraryListView.setAdapter(libraryAdapter);
		this.comicProcessor = ComicProcessor.getInstance();
		this.pendingJobs = comicProcessor.getPendingJobs();
		this.libraryStorage = new LibraryStorage();
		this.bookmarksStorage = new BookmarksStorage();

		// Both startup dialogs run here, so each new LibraryView can show the tip and the rate
		// question whenever the settings report them available.
		NotificationProgressManager.registerContext();
		SettingConfiguration settings = new SettingConfiguration(context);
		showGuidedViewStylesTip(settings);
		checkRateAppQuestion(settings);
		initHtmlMessage();
	}

	/**
	 * Shown only when the settings flag allows it; the positive button just dismisses, the
	 * negative one opens the settings screen.
	 */
	private void showGuidedViewStylesTip(SettingConfiguration configuration) {
		if (configuration.getGuidedViewStylesTipAvailable()) {
			AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(context);
			confirmBuilder.setTitle(2131230835);
			confirmBuilder.setMessage(2131230834);
			confirmBuilder.setPositiveButton(android.R.string.ok, null);
			confirmBuilder.setNegativeButton(2131230836,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent settingIntent = new Intent().setClass(context, SettingsActivity.class);
							context.startActivity(settingIntent);
						}
					});
			confirmBuilder.show();
		}
	}

	private void checkRateAppQuestion(SettingConfiguration configuration) {
		if (configuration.getRateAppQuestionAvailable()) {
			new HelpManager(context).askAndRateApp();
		}
	}

	private void initHtmlMessage() {
		// The empty-library message is HTML; every embedded image, whatever its source attribute,
		// becomes the same drawable scaled to a 24 dp square.
		CharSequence content = Html.fromHtml(context.getResources().getString(2131230853), new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				Drawable d = context.getResources().getDrawable(2130837621);
				int menuIconSize = UIUtils.dpToPx(context, 24);
				d.setBounds(0, 0, menuIconSize, menuIconSize);
				return d;
			}
		}, null);
		libraryEmptyView.setText(content);
		// A movement method is needed for the TextView to hand link taps in the message to a
		// handler.
		libraryEmptyView.setMovementMethod(HelpLinksMovementMethod.getInstance(context));
	}

	/**
	 * Keeps exactly one of the empty view and the list visible; call it after any change that can
	 * add the first folder or drop the last one.
	 */
	void checkEmptyLibrary() {
		if (libraryFolders.isEmpty()) {
			libraryEmptyView.setVisibility(View.VISIBLE);
			libraryListView.setVisibility(View.GONE);
		} else {
			libraryEmptyView.setVisibility(View.GONE);
			libraryListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Order matters: loadLibrary clears and refills from storage, pending jobs are merged in
	 * afterwards (possibly creating folders), and only then are the folders sorted and the adapter
	 * invalidated.
	 */
	private void drawLibrary() {
		loadLibrary();
		loadPendingJobs();
		sortFolders();
		libraryAdapter.notifyDataSetInvalidated();
		checkEmptyLibrary();
	}

	private void loadPendingJobs() {
		Collection<Pair<String, ComicPreviewVO>> comics = pendingJobs.values();
		for (Pair<String, ComicPreviewVO> comicEntry : comics) {
			String folderLabel = comicEntry.first;
			ComicPreviewVO comicPreview = comicEntry.second;
			// Only previews not yet DONE are merged; everything else is left to the stored library
			// loaded just before.
			if (comicPreview.getComicPreviewStatus() != ComicPreviewStatus.DONE) {
				LibraryFolderVO libraryFolder = findFolder(folderLabel);
				libraryFolder.getComics().add(comicPreview);
				sortFolder(libraryFolder);
			}
		}
	}

	/**
	 * Clears and rebuilds from storage. Each folder name goes through findFolder, so a folder
	 * exists even when its comic set is null. A preview is flagged current when its id matches the
	 * bookmark's current comic.
	 */
	private void loadLibrary() {
		libraryFolders.clear();
		Map<String, Set<String>> bookcases = libraryStorage.getFolders();
		for (String folderName : bookcases.keySet()) {
			LibraryFolderVO libraryFolder = findFolder(folderName);
			Set<String> folderComics = bookcases.get(folderName);
			// With a null set the folder is still created, but it stays empty and unsorted.
			if (folderComics != null) {
				for (String comicId : folderComics) {
					ComicDescription comic = libraryStorage.getComicDescriptionById(comicId);
					ComicPreviewVO preview = ComicPreviewVO.createNormalComic(comic.getId(), comic.getTitle(), comic.getPreviewUrl(), comic.getState());
					if (bookmarksStorage.getCurrentComic() != null && comicId.equals(bookmarksStorage.getCurrentComic().getComicId())) {
						preview.setCurrentComic(true);
					}
					libraryFolder.getComics().add(preview);
				}
				sortFolder(libraryFolder);
			}
		}
	}

	private void sortFolders() {
		Collections.sort(libraryFolders, new ComicFolderComparator());
	}

	private void sortFolder(LibraryFolderVO libraryFolder) {
		Collections.sort(libraryFolder.getComics(), new ComicComparator());
	}

	private String getComicStoreFolder() {
		return ComicTimeApplication.getAppExternalFolderContext();
	}

	/**
	 * A failure to build or show the chooser is reported by toast.
	 */
	public void openAddLocalComicDialog() {
		try {
			ChosenFilesListener listenerAdapter = new ChosenFilesListener() {

				@Override
				public void onChosenFiles(List<String> chosenFiles, String folderLabel) {
					addLocalFilesToLibrary(chosenFiles, folderLabel);
				}
			};

			FileChooserBuilder fileChooserBuilder = new FileChooserBuilder(context, listenerAdapter);
			fileChooserBuilder.showFileChooser();
		} catch (IOException e) {
			Toast.makeText(context, 2131230822, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Queues only files that are neither stored nor still downloading. For each, a pending preview
	 * is put in the folder, registered in pendingJobs under its path and queued with the
	 * processor, with the path serving as both job id and source. The folder is looked up lazily,
	 * so nothing is created when every file is rejected. Example: two files, one already stored;
	 * that one gets a dialog, the other is queued and reloadLibrary becomes true.
	 */
	void addLocalFilesToLibrary(List<String> selectedFiles, String bookcase) {
		if (!selectedFiles.isEmpty()) {
			ReportEngine.sendEvent(ReportEngine.ADD_COMIC_INTERNAL_ACTION);
			boolean reloadLibrary = false;
			LibraryFolderVO libraryFolder = null;
			for (String comic : selectedFiles) {
				if (checkComicNotExists(comic)) {
					if (libraryFolder == null) {
						libraryFolder = findFolder(bookcase);
					}
					ComicPreviewVO comicPreview = ComicPreviewVO.createPendingComic(comic, LibraryUtils.extractNameFromPath(comic));
					libraryFolder.getComics().add(comicPreview);
					pendingJobs.put(comic, new Pair<String, ComicPreviewVO>(bookcase, comicPreview));
					comicProcessor.addJob(comic, comic, getComicStoreFolder(), comicPreview.getLabel(), bookcase);
					reloadLibrary = true;
				}
			}
			// sortFolder cannot get null here, because libraryFolder is set before reloadLibrary
			// turns true.
			if (reloadLibrary) {
				sortFolder(libraryFolder);
				libraryAdapter.notifyDataSetInvalidated();
				checkEmptyLibrary();

			}
			// The ad request runs for any non-empty selection, even if every file was rejected.
			adEngine.showAd(AdTip.ADD_COMIC);
		}
	}

	/**
	 * Returns false and shows one dialog when the path is already a stored comic (the message
	 * names its title and folder), or when a pending job for it is still downloading. A pending
	 * job in any other state does not block re-adding. Stored comics are looked up with the path
	 * as id.
	 */
	private boolean checkComicNotExists(final String comic) {
		final boolean result;
		String title = null;
		boolean alreadyExists = false;
		ComicDescription previousComic = libraryStorage.getComicDescriptionById(comic);
		if (previousComic != null) {
			alreadyExists = true;
			title = previousComic.getTitle();
			String bookcaseName = libraryStorage.getFolderByComic(comic);
			title = MessageFormat.format(context.getResources().getString(2131230801), title, bookcaseName);
		} else {
			Pair<String, ComicPreviewVO> pendingComicJob = pendingJobs.get(comic);
			ComicPreviewVO pendingComic = null;
			if (pendingComicJob != null) {
				pendingComic = pendingComicJob.second;
			}
			alreadyExists = pendingComic != null && pendingComic.isDownloading();
			if (alreadyExists) {
				title = pendingComic.getLabel();
				title = MessageFormat.format(context.getResources().getString(2131230802), title);
			}
		}
		if (alreadyExists) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
			alertBuilder.setTitle(2131230803);
			alertBuilder.setMessage(title);
			alertBuilder.setNeutralButton(android.R.string.ok, null);
			alertBuilder.show();
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Resolves a label to a folder, creating and inserting it when missing. A null label means the
	 * UNNAMED folder, found by type; any other label matches only NORMAL folders. Each insertion
	 * re-sorts, so the list stays ordered.
	 */
	private LibraryFolderVO findFolder(String bookcase) {
		LibraryFolderVO folder = null;
		if (bookcase == null) {
			for (LibraryFolderVO libraryFolder : libraryFolders) {
				if (libraryFolder.getFolderType() == LibraryFolderType.UNNAMED) {
					folder = libraryFolder;
					break;
				}
			}
			if (folder == null) {
				folder = LibraryFolderVO.createUnnamedFolder(context.getResources().getString(2131230768));
				libraryFolders.add(folder);
				sortFolders();
			}
		} else {
			folder = getFolderByLabel(bookcase);
			if (folder == null) {
				folder = LibraryFolderVO.createNormalFolder(bookcase);
				libraryFolders.add(folder);
				sortFolders();
			}
		}
		return folder;
	}

	/**
	 * Only NORMAL folders match, so an unnamed folder whose label equals the name is never
	 * returned.
	 */
	LibraryFolderVO getFolderByLabel(String bookcase) {
		for (LibraryFolderVO libraryFolder : libraryFolders) {
			if (libraryFolder.getFolderType() == LibraryFolderType.NORMAL && libraryFolder.getLabel().equals(bookcase)) {
				return libraryFolder;
			}
		}
		return null;
	}

	/**
	 * Adapter changes are posted to the UI thread with runOnUiThread; the cast requires the
	 * context to be an Activity.
	 */
	private void updateLibraryListViewSync(final String comicId) {
		Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				libraryAdapter.updateComicItem(comicId);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast assumes every clickable row is a comic preview. The three in-progress states
		// only show a toast, DONE opens the reader and FAIL offers removal.
		Object item = parent.getItemAtPosition(position);
		ComicPreviewVO comicPreview = (ComicPreviewVO) item;
		switch (comicPreview.getComicPreviewStatus()) {
		case PENDING:
			doShowProccesingWait(2131230805);
			break;
		case EXTRACTING:
			doShowProccesingWait(2131230806);
			break;
		case ANALYZING:
			doShowProccesingWait(2131230807);
			break;
		case DONE:
			doOpenComicAction(comicPreview);
			break;
		case FAIL:
			doShowErrorAction(comicPreview);
			break;
		}
	}

	private void doShowProccesingWait(int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
	}

	private void doShowErrorAction(final ComicPreviewVO comicPreview) {
		// The preview's error is mapped to a string resource. Accepting removes the job entry and
		// the preview from its folder, dropping the folder if it empties; the list is refreshed
		// even when no entry is found.
		int messageResourceId = new ErrorTranslator().getTranslation(comicPreview.getError());

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context).setTitle(2131230808).setMessage(messageResourceId);
		alertBuilder.setPositiveButton(2131230809, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// pendingJobs is keyed by file path, so the preview id is used here as that key.
				Pair<String, ComicPreviewVO> libraryEntry = pendingJobs.get(comicPreview.getId());
				if (libraryEntry != null) {
					String libraryKey = libraryEntry.first;
					pendingJobs.remove(comicPreview.getId());
					LibraryFolderVO libraryFolder = findFolder(libraryKey);
					removeComicPreviewInFolder(comicPreview, libraryFolder);
				}
				libraryAdapter.notifyDataSetInvalidated();
				checkEmptyLibrary();
			}
		});
		alertBuilder.setNegativeButton(android.R.string.cancel, null);
		alertBuilder.show();
	}

	/**
	 * Clears the flag on the previously current preview (found through its stored folder), records
	 * the new one in bookmarks and flags it. Only flags change, so notifyDataSetChanged is enough
	 * before the reader starts.
	 */
	private void doOpenComicAction(ComicPreviewVO comicPreview) {
		if (bookmarksStorage.getCurrentComic() != null) {
			String currentBookcase = libraryStorage.getFolderByComic(bookmarksStorage.getCurrentComic().getComicId());
			if (currentBookcase != null) {
				ComicPreviewVO currentComic = findComicInFolder(bookmarksStorage.getCurrentComic().getComicId(), getFolderByLabel(currentBookcase));
				currentComic.setCurrentComic(false);
			}
		}
		bookmarksStorage.changeCurrentComic(comicPreview.getId());
		comicPreview.setCurrentComic(true);
		libraryAdapter.notifyDataSetChanged();
		Intent readerIntent = new Intent().setClass(context, ReaderActivity.class);
		context.startActivity(readerIntent);
	}

	/**
	 * Linear search by id; returns null when the folder lacks the comic.
	 */
	private ComicPreviewVO findComicInFolder(String comicId, LibraryFolderVO folder) {
		for (ComicPreviewVO comic : folder.getComics()) {
			if (comicId.equals(comic.getId())) {
				return comic;
			}
		}
		return null;
	}

	/**
	 * Updates the stored description and the preview label, then re-sorts the folder that storage
	 * records for this comic. Nothing is written here; the change reaches disk when saveLibrary
	 * runs, as in onPause.
	 */
	void renameComic(ComicPreviewVO comicPreview, String newName) {
		ComicDescription comic = libraryStorage.getComicDescriptionById(comicPreview.getId());
		comic.setTitle(newName);
		comicPreview.changeLabel(newName);
		sortFolderOfComic(comicPreview.getId());
		libraryAdapter.notifyDataSetInvalidated();
	}

	private void sortFolderOfComic(String comicId) {
		LibraryFolderVO folder = findFolder(libraryStorage.getFolderByComic(comicId));
		sortFolder(folder);
	}

	private void saveLibrary() {
		try {
			libraryStorage.saveLibrary();
		} catch (FileNotFoundException e) {
			Toast.makeText(context, 2131230824, Toast.LENGTH_SHORT).show();
		}
	}

	private View.OnLongClickListener getOnRenameComicLongClickListener() {
		return new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ComicPreviewVO comicPreview = (ComicPreviewVO) v.getTag();
				// Returning false leaves the long click unconsumed for comics that are not DONE,
				// so the view's other long-click handling can still run.
				if (comicPreview.getComicPreviewStatus() != ComicPreviewStatus.DONE) {
					return false;
				}
				// A 50 ms vibration gives feedback that the long press was taken.
				vibrator.vibrate(50);
				askRenameComic(comicPreview);
				return true;
			}
		};
	}

	/**
	 * The field starts with the current label fully selected, so typing replaces it; the entered
	 * text is passed on unchecked, empty or not.
	 */
	public void askRenameComic(final ComicPreviewVO comicPreview) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(2131230772);
		alert.setMessage(2131230773);

		// Set an EditText view to get user input
		final EditText text = new EditText(context);
		text.setText(comicPreview.getLabel());
		text.selectAll();
		alert.setView(text);

		alert.setPositiveButton(2131230774, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = text.getText();
				renameComic(comicPreview, value.toString());
			}
		});

		applyDefaultNegativeButton(alert);
		fixKeyboardInDialog(text);
		alert.show();

	}

	/**
	 * On a focus change the keyboard request is posted to the view's queue rather than made at
	 * once; requestFocus then triggers the listener. hasFocus is not checked, so loss of focus
	 * posts the request too.
	 */
	void fixKeyboardInDialog(final EditText text) {
		text.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				text.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});
		text.requestFocus();
	}

	void applyDefaultNegativeButton(AlertDialog.Builder alert) {
		alert.setNegativeButton(android.R.string.cancel, null);
	}

	private View.OnLongClickListener getOnRenameFolderLongClickListener() {
		return new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				vibrator.vibrate(50);
				final LibraryFolderVO libraryFolder = (LibraryFolderVO) v.getTag();
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setTitle(2131230775);
				if (checkFolderHasComicInProgress(libraryFolder.getLabel())) {
					alert.setMessage(2131230777);
					alert.setNeutralButton(android.R.string.ok, null);
				} else {
					alert.setMessage(2131230776);
					final InstantAutoComplete autocompleteFolders = getAutocompleteFolders(libraryFolder.getLabel());

					alert.setView(autocompleteFolders);
					alert.setPositiveButton(2131230774, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Editable value = autocompleteFolders.getText();
							renameFolder(libraryFolder, value.toString());
						}
					});
					fixKeyboardInDialog(autocompleteFolders);
					applyDefaultNegativeButton(alert);
				}
				alert.show();
				return true;
			}
		};
	}

	/**
	 * True when any pending entry whose folder label matches is still downloading.
	 */
	boolean checkFolderHasComicInProgress(String folderLabel) {
		// Entries whose label is null never match, since equals on a non-null label returns false
		// for null.
		for (String pendingJob : pendingJobs.keySet()) {
			Pair<String, ComicPreviewVO> pendingEntry = pendingJobs.get(pendingJob);
			if (folderLabel.equals(pendingEntry.first) && pendingEntry.second.isDownloading()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Storage is renamed first. If another NORMAL folder with the new name exists, the comics
	 * are merged into it and the old folder is dropped. Otherwise the folder is relabeled and the
	 * folder list re-sorted. Pending jobs that point at the old label are then rebound to the new
	 * one, so later lookups by label still find them.
	 */
	void renameFolder(LibraryFolderVO libraryFolder, String newName) {
		String oldName = libraryFolder.getLabel();
		libraryStorage.renameFolder(oldName, newName);
		LibraryFolderVO newNameFolder = getFolderByLabel(newName);
		// The identity check makes renaming a folder to its own label fall into the relabel
		// branch. Example: renaming "A" to an existing "B" appends A's comics to B, removes A and
		// sorts B.
		if (newNameFolder != null && newNameFolder != libraryFolder) {
			newNameFolder.getComics().addAll(libraryFolder.getComics());
			libraryFolders.remove(libraryFolder);
			sortFolder(newNameFolder);
		} else {
			libraryFolder.changeLabel(newName);
			sortFolders();
		}

		// Looping over a copy of the keys lets the map be changed inside the loop.
		Set<String> entries = new HashSet<String>(pendingJobs.keySet());
		for (String completePath : entries) {
			Pair<String, ComicPreviewVO> pendingEntry = pendingJobs.get(completePath);
			if (oldName.equals(pendingEntry.first)) {
				pendingJobs.remove(completePath);
				// Pair fields cannot be reassigned, so a new pair carries the new label with the
				// same preview.
				pendingJobs.put(completePath, new Pair<String, ComicPreviewVO>(newName, pendingEntry.second));
			}
		}
		libraryAdapter.notifyDataSetInvalidated();
	}

	public void askDeleteComic(final ComicPreviewVO comicPreview) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(2131230784);
		alert.setMessage(2131230785);

		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				asyncDeleteComic(comicPreview);
			}
		});

		applyDefaultNegativeButton(alert);
		alert.show();
	}

	final void asyncDeleteComic(final ComicPreviewVO comicPreview) {
		// A non-cancelable progress dialog blocks interaction while deleteComic runs in the
		// background.
		final ProgressDialog progressWindow = new ProgressDialog(context);
		progressWindow.setMessage(context.getResources().getString(2131230856));
		progressWindow.setIndeterminate(true);
		progressWindow.setCancelable(false);
		progressWindow.show();

		new AsyncTask<ComicPreviewVO, Integer, Boolean>() {

			// Set in the background when deleteComic throws and read in onPostExecute; then the
			// result is false and only the error toast follows.
			boolean error = false;

			@Override
			protected Boolean doInBackground(ComicPreviewVO... params) {
				Boolean result;
				try {
					result = deleteComic(params[0]);
				} catch (Exception e) {
					error = true;
					result = false;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				progressWindow.dismiss();
				updateUIAfterDeleteComic(result, !error);
				if (error) {
					Toast.makeText(context, 2131230820, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(comicPreview);

	}

	/**
	 * Read the folder name before deleting, because after deleteAndRemoveComic the storage may no
	 * longer map this id to a folder. The preview then could not be removed from its folder. It
	 * runs in the background, so the library is saved and the preview removed on the UI thread,
	 * before onPostExecute.
	 */
	boolean deleteComic(final ComicPreviewVO comicPreview) throws FileNotFoundException {
		final String folderName = libraryStorage.getFolderByComic(comicPreview.getId());
		boolean deleted = LibraryUtils.deleteAndRemoveComic(libraryStorage.getComicDescriptionById(comicPreview.getId()), libraryStorage,
				bookmarksStorage);
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				saveLibrary();
				removeComicPreviewInFolder(comicPreview, findFolder(folderName));
			}
		});
		return deleted;
	}

	/**
	 * The success toast depends only on the absence of an exception, while the action bar options
	 * are rechecked only when the deletion returned true.
	 */
	void updateUIAfterDeleteComic(boolean deleted, boolean successDeleting) {
		libraryAdapter.notifyDataSetInvalidated();
		checkEmptyLibrary();
		if (successDeleting) {
			Toast.makeText(context, 2131230786, Toast.LENGTH_SHORT).show();
		}
		if (deleted) {
			actionBarUpdater.checkActionBarOptions();
		}
	}

	/**
	 * Matching relies on the preview's equality; a folder left empty is dropped so no empty folder
	 * is listed.
	 */
	void removeComicPreviewInFolder(ComicPreviewVO comicPreview, LibraryFolderVO folder) {
		folder.getComics().remove(comicPreview);
		if (folder.getComics().isEmpty()) {
			libraryFolders.remove(folder);
		}
	}

	public void askMoveComic(final ComicPreviewVO comicPreview) throws IOException {
		// The current folder is read before the dialog opens; it prefills the field and is the
		// move source.
		final String actualLibrary = libraryStorage.getFolderByComic(comicPreview.getId());

		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(2131230787);
		alert.setMessage(2131230788);

		final InstantAutoComplete autocompleteFolders = getAutocompleteFolders(actualLibrary);

		alert.setView(autocompleteFolders);
		alert.setPositiveButton(2131230789, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = autocompleteFolders.getText();
				moveComic(comicPreview, actualLibrary, value.toString());
			}
		});
		fixKeyboardInDialog(autocompleteFolders);
		applyDefaultNegativeButton(alert);

		alert.show();
	}

	/**
	 * Storage moves first: the id leaves the old set, joins the new one, and the old folder is
	 * cleaned if empty. The in-memory folders are then mirrored, and findFolder creates the
	 * destination if needed. Example: moving the last comic of "A" to "B" leaves "A" empty, so it
	 * is removed. Only the destination is sorted, because removal keeps the other order intact.
	 */
	void moveComic(ComicPreviewVO comicPreview, String actualLibrary, String newLibrary) {
		libraryStorage.getFolderContent(actualLibrary).remove(comicPreview.getId());
		libraryStorage.getFolderContent(newLibrary).add(comicPreview.getId());
		libraryStorage.cleanEmptyFolder(actualLibrary);

		LibraryFolderVO oldFolder = findFolder(actualLibrary);
		LibraryFolderVO newFolder = findFolder(newLibrary);
		oldFolder.getComics().remove(comicPreview);
		newFolder.getComics().add(comicPreview);

		if (oldFolder.getComics().isEmpty()) {
			libraryFolders.remove(oldFolder);
		}
		sortFolder(newFolder);
		libraryAdapter.notifyDataSetInvalidated();

	}

	InstantAutoComplete getAutocompleteFolders(String defaultFolder) {
		// Suggestions are all stored folder names, in the set's iteration order.
		Set<String> set = libraryStorage.getFolders().keySet();

		String[] items = new String[set.size()];
		set.toArray(items);

		InstantAutoComplete textView = new InstantAutoComplete(context);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, items);
		textView.setAdapter(adapter);
		textView.setText(defaultFolder);
		textView.selectAll();
		return textView;
	}

	/**
	 * NORMAL becomes READ; any other state becomes NORMAL. Both the stored description and the
	 * preview change, and notifyDataSetChanged suffices because no rows move.
	 */
	public void toggleMarkComic(ComicPreviewVO comicPreview) {
		ComicDescription comic = libraryStorage.getComicDescriptionById(comicPreview.getId());
		ComicState newState;
		if (comic.getState() == ComicState.NORMAL) {
			newState = ComicState.READ;
		} else {
			newState = ComicState.NORMAL;
		}
		comic.setState(newState);
		comicPreview.setState(newState);
		libraryAdapter.notifyDataSetChanged();
	}

	/**
	 * The list is rebuilt before registering, so later state callbacks update a list that already
	 * matches storage and pending jobs.
	 */
	public void onResume() {
		drawLibrary();
		comicProcessor.registerListener(this);
	}

	/**
	 * The library is saved before unregistering the listener.
	 */
	public void onPause() {
		saveLibrary();
		comicProcessor.unregisterListener();
	}

	@Override
	public void onComicStateChange(String comicReference) {
		updateLibraryListViewSync(comicReference);
	}

	/**
	 * The preview id is handed to the processor as the job id.
	 */
	public void interruptComic(ComicPreviewVO comicPreview) {
		comicProcessor.interruptJob(comicPreview.getId());
	}

	/**
	 * A single path is wrapped as a one-item selection, with its folder label derived from the
	 * path. The final toast shows even when the file was rejected as a duplicate.
	 */
	public void addExternalComic(String path) {
		ReportEngine.sendEvent(ReportEngine.ADD_COMIC_EXTERNAL_ACTION);
		List<String> selectedFiles = new ArrayList<String>();
		selectedFiles.add(path);
		String folderLabel = LibraryUtils.extractFolderNameFromPath(path);
		addLocalFilesToLibrary(selectedFiles, folderLabel);
		Toast.makeText(context, 2131230860, Toast.LENGTH_SHORT).show();
	}

}
