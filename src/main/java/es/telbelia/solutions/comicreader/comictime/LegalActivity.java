/*
 * Shows the legal layout and reports the screen view to analytics; it does nothing else.
 */
package es.telbelia.solutions.comicreader.comictime;

import android.app.Activity;
import android.os.Bundle;

import es.telbelia.solutions.comicreader.analytics.ReportEngine;

public class LegalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legal);
		ReportEngine.reportEnterScreen(this);
	}
}
