package es.telbelia.solutions.comicreader.help;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.analytics.ReportEngine;
import es.telbelia.solutions.comicreader.settings.SettingConfiguration;

/**
 * Rates the app in the store and composes the support mail.
 */
public class HelpManager {

	private static final String MARKET_URL = "market://details?id=";
	private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";

	private final Context context;

	public HelpManager(final Context context) {
		this.context = context;
	}

	/**
	 * Opens the app's page in the store app, or the store's web page when no store app is there.
	 */
	public void rateApp() {
		ReportEngine.sendEvent(ReportEngine.RATE_ACTION);
		final String packageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName)));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB_URL + packageName)));
		}
	}

	/**
	 * Composes a mail to the support address whose body carries the app version, the Android
	 * version, the device and the settings.
	 */
	public void sendSupportMail() {
		final Intent intent = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("mailto:" + context.getString(R.string.support_mail_address)));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.support_mail_subject));
		intent.putExtra(Intent.EXTRA_TEXT, getDiagnosticText());
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.support_mail_chooser)));
	}

	private String getDiagnosticText() {
		String versionName = "";
		int versionCode = 0;
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The version stays empty in the mail.
		}
		final SettingConfiguration settings = new SettingConfiguration(context);
		return context.getString(R.string.support_mail_body, versionName, versionCode, Build.VERSION.RELEASE,
				Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL, settings.getEPubSupportEnabled(),
				settings.getGoogleAnalyticsEnabled(), settings.getMangaMode(), settings.getGuidedViewStyle().name());
	}

	/**
	 * Asks whether to rate the app; yes rates it, no just closes the dialog.
	 */
	public void askAndRateApp() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.rate_app_dialog_title);
		builder.setMessage(R.string.rate_app_dialog_message);
		builder.setPositiveButton(R.string.rate_app_dialog_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				rateApp();
			}
		});
		builder.setNegativeButton(R.string.rate_app_dialog_no, null);
		builder.show();
	}
}
