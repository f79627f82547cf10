/*
 * Library screen. A LibraryView fills the comic list or the empty-library message, and this
 * activity passes menu, context-menu and navigation events to it. The action bar uses list
 * navigation whose items depend on whether a current comic is bookmarked. Choosing the second item
 * opens ResumeActivity and finishes this one. On resume the activity rebuilds those items, resumes
 * the view and, if the launching intent carries a data URI, adds that file as an external comic
 * once. The context menu depends on the processing status of the chosen comic.
 */
package es.telbelia.solutions.comicreader.comictime;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.telbelia.solutions.comicreader.analytics.ReportEngine;
import es.telbelia.solutions.comicreader.job.ComicProcessor;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.ui.menus.ActionBarUpdater;
import es.telbelia.solutions.comicreader.ui.menus.ContextMenuRegistrator;
import es.telbelia.solutions.comicreader.utils.UIUtils;
import es.telbelia.solutions.comicreader.view.LibraryView;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewVO;

import java.io.IOException;

public class LibraryActivity extends ActionBarActivity implements
		ActionBar.OnNavigationListener, ActionBarUpdater, ContextMenuRegistrator {

	private LibraryView libraryView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);
		ReportEngine.reportEnterScreen(this);
		final ListView libraryListView = (ListView) findViewById(R.id.local_library);
		final TextView emptyLibrary = (TextView) findViewById(R.id.empty_library);
		// This activity is passed twice, as the ActionBarUpdater and as the ContextMenuRegistrator
		// that the view calls back.
		libraryView = new LibraryView(this, libraryListView, emptyLibrary, this,
				this);
		initActionBar();
	}

	private void initActionBar() {
		// List navigation takes the title's place, so the title is hidden.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_library, menu);
		// Rebuilds the navigation items each time the options menu is created.
		checkActionBarOptions();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.action_settings:
			Intent myIntent = new Intent().setClass(this,
					SettingsActivity.class);
			startActivity(myIntent);
			break;
		case R.id.action_add_external:
			libraryView.openAddLocalComicDialog();
			break;
		case R.id.action_help:
			myIntent = new Intent().setClass(this, HelpActivity.class);
			startActivity(myIntent);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private void goToResume() {
		Intent myIntent = new Intent().setClass(this, ResumeActivity.class);
		startActivity(myIntent);
		// finish() removes this screen from the back stack, so Back from ResumeActivity does not
		// return to it.
		finish();
	}

	@Override
	public void onPause() {
		// The view is paused before the superclass, the reverse of onResume, where the superclass
		// runs first.
		libraryView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		checkActionBarOptions();
		libraryView.onResume();
		checkIntentFilter();
	}

	private void checkIntentFilter() {
		Uri uri = getIntent().getData();

		if (uri != null) {
			libraryView.addExternalComic(uri.getPath());
			// Clearing the data stops a later onResume with the same intent from adding the comic
			// again.
			getIntent().setData(null);
		}
	}

	@Override
	public void checkActionBarOptions() {
		String[] actionBarOption;
		BookmarksStorage bookmark = new BookmarksStorage();
		// The Resume entry is offered only while a current comic is bookmarked. Position 1 is then
		// the only item that leaves this screen.
		if (bookmark.getCurrentComic() != null) {
			actionBarOption = new String[] {
					getResources().getString(R.string.menu_library),
					getResources().getString(R.string.menu_resume) };
		}
		else {
			actionBarOption = new String[] { getResources().getString(
					R.string.menu_library) };
		}
		ArrayAdapter<String> list = new ArrayAdapter<String>(
				this, UIUtils.getDropDownActionBarStyle(),
				actionBarOption);

		// Setting new callbacks replaces the previous item list, and this activity receives the
		// selection.
		getSupportActionBar().setListNavigationCallbacks(list, this);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// Each list row carries its ComicPreviewVO as the view tag, and that object's status picks
		// the menu.
		ComicPreviewVO comicPreview = (ComicPreviewVO) info.targetView.getTag();
		// Inflate menu
		MenuInflater inflater = getMenuInflater();

		switch (comicPreview.getComicPreviewStatus()) {
		case PENDING:
		case EXTRACTING:
		case ANALYZING:
			inflater.inflate(R.menu.comic_pending, menu);
			break;
		// Failed comics get no menu items.
		case FAIL:
			break;
		case DONE:
			inflater.inflate(R.menu.comic_done, menu);

			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		ComicPreviewVO comicPreview = (ComicPreviewVO) info.targetView.getTag();

		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.menu_interrupt_tracking:
			libraryView.interruptComic(comicPreview);
			break;
		case R.id.menu_delete_comic:
			libraryView.askDeleteComic(comicPreview);
			break;
		case R.id.menu_rename_comic:
			libraryView.askRenameComic(comicPreview);
			break;
		case R.id.menu_mark_comic:
			libraryView.toggleMarkComic(comicPreview);
			break;
		case R.id.menu_move_to_folder:
			try {
				// Only the move action can throw an IOException here. It is shown as a short toast
				// instead of propagating.
				libraryView.askMoveComic(comicPreview);
			}
			catch (IOException e) {
				Toast.makeText(this, R.string.io_problem, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			ret = super.onContextItemSelected(item);
		}

		return ret;
	}

	@Override
	public void registerVierForContextMenu(View view) {
		// Lets LibraryView register a view for the context menus built in onCreateContextMenu.
		registerForContextMenu(view);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Position 0 is Library, which is this screen, so only a later position navigates away.
		if (itemPosition > 0) {
			goToResume();
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each key press first goes to ComicProcessor with this activity, then is handled
		// normally. The return value comes from the superclass.
		ComicProcessor.getInstance().handleKeyDown(keyCode, this);
		return super.onKeyDown(keyCode, event);
	}

}
