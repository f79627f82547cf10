/*
 * Lets the user resume the current comic or switch to a recent one, and routes the user to
 * LibraryActivity whenever that is not possible. onCreate goes straight to the library when no
 * comic is bookmarked as current, and also when building ResumeView throws IOException. onResume
 * asks resumeView whether the screen should stay and leaves for the library when it answers false.
 * The action bar uses list navigation with two entries, library and recent, with recent
 * preselected; choosing library leaves this screen. Landscape orientation hides the category
 * options, both when the activity is created and after each configuration change.
 */
package es.telbelia.solutions.comicreader.comictime;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import es.telbelia.solutions.comicreader.analytics.ReportEngine;
import es.telbelia.solutions.comicreader.job.ComicProcessor;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.utils.UIUtils;
import es.telbelia.solutions.comicreader.view.ResumeView;

import java.io.IOException;

public class ResumeActivity extends ActionBarActivity implements ActionBar.OnNavigationListener {
	private ResumeView resumeView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
				
		BookmarksStorage bookmarkStorage = new BookmarksStorage();
		// With no current comic, setContentView is never called and resumeView stays null before
		// finish.
		if(bookmarkStorage.getCurrentComic() == null) {
			goToLibrary();
		}else {
			setContentView(R.layout.activity_resume);
			ReportEngine.reportEnterScreen(this);

			View initialPageNavigation = findViewById(R.id.initial_page_navigation);
			View recentNavigation = findViewById(R.id.recent_navigation);
			// The orientation must be applied after setContentView, because checkOrientation looks
			// up a view in this layout.
			checkOrientation(getResources().getConfiguration());
			try {
                resumeView = new ResumeView(initialPageNavigation, recentNavigation, this);
				initActionBar();			
			} catch (IOException e) {
				Toast.makeText(this, R.string.error_opening_comic, Toast.LENGTH_SHORT).show();
				goToLibrary();
			}	
		}
    }
	
	private void initActionBar(){
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// The order of the entries matters: position 0 is the library, which
		// onNavigationItemSelected acts on, and position 1 is recent.
		String[] lstSpinner = {getResources().getString(R.string.recication_library), getResources().getString(R.string.recication_recent)};
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>( this,
						UIUtils.getDropDownActionBarStyle(),
						lstSpinner );

		getSupportActionBar().setListNavigationCallbacks(arrayAdapter, this);
		// Selecting position 1 marks this screen as "recent"; any callback for position 1 falls
		// through onNavigationItemSelected with no action.
		getSupportActionBar().setSelectedNavigationItem(1);
	}

	@Override
	protected void onResume(){
		super.onResume();
		try {
			// A false result from ResumeView means there is nothing to resume, so the user is sent
			// to the library.
			boolean changeActivity = !resumeView.onResume();
			if(changeActivity) {
				goToLibrary();
			}
		} catch (IOException e) {
			Toast.makeText(this, R.string.error_opening_comic, Toast.LENGTH_SHORT).show();
			goToLibrary();
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.resume, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = true;
        switch (item.getItemId()) {
		case R.id.action_settings:
				startActivity(new Intent().setClass(this, SettingsActivity.class));
				break;
		case R.id.action_help:
				startActivity(new Intent().setClass(this, HelpActivity.class));
				break;
		default:
				// Only ids not handled here are passed to the superclass; the two handled items
				// return true.
				ret = super.onOptionsItemSelected(item);
		}
        return ret;
    }
	
	private void goToLibrary(){
		startActivity(new Intent().setClass(this, LibraryActivity.class));
		// Finishing means that back from the library does not return to this screen.
		finish();
	}
 
    /**
     * This and the next two handlers take a View, which is the signature of layout click handlers.
     * This one starts the reader without finishing, so leaving the reader comes back here and
     * onResume runs again.
     */
    public void onResumeComic(View view) {
    	startActivity(new Intent().setClass(this, ReaderActivity.class));
    }

	public void onGotoPage(View view) {
		resumeView.gotoPage();
	}
 
	public void onResumeRecentComic(View view)  {       
		// The tapped bookmark is made active first, so the reader opened next shows that comic.
		recentComicSelected(view);
		onResumeComic(view);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
	{
		boolean ret = true;
        if ( itemPosition == 0 )
        {
		   goToLibrary();
		}
		return ret;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press goes to ComicProcessor first, and the superclass still handles it
		// afterwards.
		ComicProcessor.getInstance().handleKeyDown(keyCode, this);
		return super.onKeyDown(keyCode, event);
	}
 
	/**
	 * Method to use when the user select a bookmark as active
	 */
	private void recentComicSelected(View view){
		// The tapped view's tag must be a String comic id; any other tag type makes this cast
		// throw.
		resumeView.changeActiveComic((String)view.getTag());
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkOrientation(newConfig);
    }

	private void checkOrientation(Configuration config) {
		View category_options = findViewById(R.id.category_options);
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			category_options.setVisibility(View.GONE);
		}else{
			category_options.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(resumeView != null)   resumeView.onDestroy();
	}
}
