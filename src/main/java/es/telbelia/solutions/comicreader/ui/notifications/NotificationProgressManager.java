package es.telbelia.solutions.comicreader.ui.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.comictime.ComicTimeApplication;
import es.telbelia.solutions.comicreader.comictime.ReaderActivity;

/**
 * One notification per comic, keyed by its id: the progress while it is processed, then either a
 * ready notification that opens it in the reader or a failed one.
 */
public final class NotificationProgressManager {

	private static final String CHANNEL_ID = "comic_processing";

	private static Context context;

	private NotificationProgressManager() {
	}

	/**
	 * Takes the application context and creates the notification channel.
	 */
	public static void registerContext() {
		context = ComicTimeApplication.getContext();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notification_channel_processing), NotificationManager.IMPORTANCE_LOW);
			getManager().createNotificationChannel(channel);
		}
	}

	public static void notifyProgress(String comicId, String title, int progress) {
		Notification.Builder builder = createBuilder(title, R.string.notification_processing);
		builder.setProgress(100, progress, false);
		builder.setOngoing(true);
		getManager().notify(comicId.hashCode(), builder.build());
	}

	/**
	 * Tapping it opens ReaderActivity with the comic's id in the COMIC_ID extra.
	 */
	public static void notifyReady(String comicId, String title) {
		Intent intent = new Intent(context, ReaderActivity.class);
		intent.putExtra("COMIC_ID", comicId);
		// The request code keeps each comic's PendingIntent apart, so their extras don't overwrite
		// each other.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, comicId.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = createBuilder(title, R.string.notification_ready);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		getManager().notify(comicId.hashCode(), builder.build());
	}

	public static void notifyFailed(String comicId, String title) {
		Notification.Builder builder = createBuilder(title, R.string.notification_failed);
		builder.setAutoCancel(true);
		getManager().notify(comicId.hashCode(), builder.build());
	}

	private static Notification.Builder createBuilder(String title, int textId) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_comic_book_24);
		builder.setContentTitle(title);
		builder.setContentText(context.getString(textId));
		return builder;
	}

	private static NotificationManager getManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
