/*
 * Shows a comic for reading and turns touch gestures into panel and page navigation. onCreate
 * first checks an optional "COMIC_ID" extra: an unknown id shows a toast and finishes the
 * activity. A known id becomes the current comic, and with no id the current comic stays as it
 * was. When the check passes, a ComicNavigator is built over the layout's image views and progress
 * bar, and a PanelGestureNavigator is wrapped around it. Every touch event goes to both the
 * gesture detector and the scale detector. The back key and the remote-navigation callback both
 * close the comic through the navigator and then finish.
 */
package es.telbelia.solutions.comicreader.comictime;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import es.telbelia.solutions.comicreader.analytics.ReportEngine;
import es.telbelia.solutions.comicreader.controls.SmartImageView;
import es.telbelia.solutions.comicreader.navigation.ComicNavigator;
import es.telbelia.solutions.comicreader.navigation.PanelGestureNavigator;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;
import es.telbelia.solutions.comicreader.view.navigation.RemoteNavigationListener;

/**
 * The activity passes itself to ComicNavigator as both of its last two arguments, one of them
 * being this RemoteNavigationListener, whose doNavigation callback closes the reader.
 */
public class ReaderActivity extends Activity implements RemoteNavigationListener {
    private GestureDetectorCompat gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;
    /**
     * The detectors and both navigators stay null when the COMIC_ID check fails, because onCreate
     * then skips all setup.
     */
    PanelGestureNavigator panelGestureNavigator = null;
    ComicNavigator comicNavigator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns false only when the extra names a comic that LibraryStorage cannot find, and
        // that case has already called finish.
        if(checkNotificationParams()) {
            setContentView(R.layout.activity_reader);
            ReportEngine.reportEnterScreen(this);
            ReportEngine.sendConfigurationEvent();
            ImageView mainImage = (ImageView)findViewById(R.id.main_image);
            ImageView backImage = (ImageView)findViewById(R.id.back_image);

            ImageView screenImage = (ImageView)findViewById(R.id.screen_image);
            ImageView saveImage = (ImageView)findViewById(R.id.save_image);
            ImageView panelImage = (ImageView)findViewById(R.id.panel_image);
            ProgressBar progressBar = (ProgressBar)findViewById(R.id.loading_progressbar);
            comicNavigator = new ComicNavigator(mainImage, backImage, screenImage, saveImage, panelImage, progressBar, this, this);
            panelGestureNavigator = new PanelGestureNavigator(this, (SmartImageView)mainImage, comicNavigator);
            gestureDetector = new GestureDetectorCompat(this,panelGestureNavigator);
            gestureDetector.setOnDoubleTapListener(panelGestureNavigator);
            scaleDetector = new ScaleGestureDetector(this, panelGestureNavigator);
            // Posting the load to the content view makes it run on the UI thread after onCreate
            // returns, not while the activity is still being created.
            findViewById(android.R.id.content).post(new Runnable() {
                @Override
                public void run() {
                    comicNavigator.loadCurrentComic();
                }
            });
        }else {
            Toast.makeText(this, R.string.notification_comic_doesnt_exist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing bundle or a missing key counts as valid, so a normal launch reads whatever comic
     * the bookmarks already mark as current.
     */
    private boolean checkNotificationParams(){
        boolean paramsOk = true;
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey("COMIC_ID")) {
            String bookId = bundle.getString("COMIC_ID");
            LibraryStorage libraryStorage = new LibraryStorage();
            if(libraryStorage.getComicDescriptionById(bookId) == null) {
                paramsOk = false;
                finish();
            }else{
                BookmarksStorage bookmarksStorage = new BookmarksStorage();
                // Stores the requested comic as the current one before the navigator is created in
                // onCreate.
                bookmarksStorage.changeCurrentComic(bookId);
            }
        }
        return paramsOk;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After rotation, a deployed panel is deployed again once layout has the new dimensions,
        // at that layout only.
        if(panelGestureNavigator.isPanelDeployed()) {
            final ViewTreeObserver observer = ((ImageView)findViewById(R.id.main_image)).getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so the panel is deployed once
                    // for each rotation rather than on every later layout.
                    findViewById(R.id.main_image).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    panelGestureNavigator.deployPanel();
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a pinch can be recognised while taps and flings are
        // still tracked.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        // The finger lift is passed on separately because the gesture listener callbacks do not
        // report every ACTION_UP.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            panelGestureNavigator.onUp(event);
        }
        // The result comes from the superclass and ignores whether the detectors used the event.
        return super.onTouchEvent(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers the finished-early case, where comicNavigator was never created.
        if(comicNavigator != null)   comicNavigator.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(comicNavigator != null)   comicNavigator.closeComicResources();
    }

    @Override
    public void doNavigation(){
        // Does the same as the back key, so a remote "back" also closes the comic's state before
        // leaving.
        comicNavigator.onCloseComic();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            comicNavigator.onCloseComic();
            finish();
        }
        // Back still goes to the superclass after finish, which keeps the default key handling.
        return super.onKeyDown(keyCode, event);
    }
}
