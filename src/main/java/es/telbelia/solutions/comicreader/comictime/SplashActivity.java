/*
 * Shows a splash screen and then, after a fixed delay, sends the user to the right screen. If
 * external storage is not mounted, a dialog is shown instead, and its OK button finishes the
 * activity without scheduling anything. Otherwise a Timer task runs after SPLASH_SCREEN_DELAY.
 * When the launch intent carries a data URI, the task forwards it to LibraryActivity through a
 * TaskStackBuilder pending intent with that activity's parent stack. Without a URI, it opens
 * ResumeActivity if a current comic is bookmarked and LibraryActivity if not, then finishes.
 * onDestroy cancels the timer, so a splash closed early starts nothing.
 */
package es.telbelia.solutions.comicreader.comictime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.Window;

import es.telbelia.solutions.comicreader.ads.AdEngine;
import es.telbelia.solutions.comicreader.analytics.ReportEngine;
import es.telbelia.solutions.comicreader.storage.BookmarksStorage;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {

    private Timer closeSplashTimer = null;
    /**
     * Created only after the storage check passes, and read later by the timer task.
     */
    BookmarksStorage bookmarksStorage;

    /**
     * The delay is in milliseconds, so the task runs one second after scheduling.
     */
    private static final long SPLASH_SCREEN_DELAY = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        ReportEngine.reportEnterScreen(this);        
        // The result is discarded; the call is made only so the AdEngine singleton exists early.
        AdEngine.getInstance();
        if(checkExternalStorage()) {
            bookmarksStorage = new BookmarksStorage();
            waitAndGo();
        }        
    }
    
    private boolean checkExternalStorage(){
        boolean okStorage = true;    	
        String externalStorageState = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED fails the check, including read-only storage.
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            okStorage = false;        	
            AlertDialog.Builder dlg = new AlertDialog.Builder(this)
            .setTitle(R.string.splash_err_external_storage_title)
            .setMessage(R.string.splash_err_external_storage_message);
            dlg.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            dlg.show();
        }
        return okStorage;
    }

    private void waitAndGo(){
        // The task runs on the Timer's own thread, not on the UI thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
            	if(getIntent().getData() != null) {
            		Intent intent = new Intent(SplashActivity.this, LibraryActivity.class);
            		intent.setData(getIntent().getData());
            		// With addParentStack, back from the opened LibraryActivity follows its
            		// declared parent activities.
            		TaskStackBuilder stackBuilder = TaskStackBuilder.create(SplashActivity.this);
                    stackBuilder.addParentStack(LibraryActivity.class);
                    stackBuilder.addNextIntent(intent);
                    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The URI is cleared from this activity's intent once it has been copied into
                    // the forwarded one.
                    getIntent().setData(null);
                    try {
                        resultPendingIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                        Log.e(SplashActivity.class.getName(), "Error openingn pengin intent for load external file", ex);
                    }
            	}else{            	
                    Class<? extends Activity> nextActivity = null;
                    // The current-comic bookmark decides the destination: ResumeActivity when one
                    // exists, LibraryActivity when it is null.
                    if(bookmarksStorage.getCurrentComic() != null) {
                        nextActivity = ResumeActivity.class;
                    }else{
                        nextActivity = LibraryActivity.class;
                    }
                    Intent nextIntent = new Intent().setClass(SplashActivity.this, nextActivity);
                    startActivity(nextIntent);
                    finish();
            	}
            	
            }
        };
    	closeSplashTimer = new Timer();
        closeSplashTimer.schedule(task, SPLASH_SCREEN_DELAY);        
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Cancelling stops the task if the activity is destroyed before the one-second delay runs
    	// out; the timer is null when the storage check failed.
    	if(closeSplashTimer != null) closeSplashTimer.cancel();
    }
}
