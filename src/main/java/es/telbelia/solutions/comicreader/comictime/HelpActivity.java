/*
 * Help screen that shows help text through a HelpView and reports the screen to analytics. Its
 * menu rates the app, sends a support mail, opens the legal screen or restarts the tips.
 */
package es.telbelia.solutions.comicreader.comictime;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import es.telbelia.solutions.comicreader.analytics.ReportEngine;
import es.telbelia.solutions.comicreader.help.HelpManager;
import es.telbelia.solutions.comicreader.view.HelpView;

public class HelpActivity extends ActionBarActivity {

	private HelpView helpView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		ReportEngine.reportEnterScreen(this);
		TextView helpTextView = (TextView) findViewById(R.id.help_text);
		// Kept in a field so the restart-tips menu action can reach it.
		helpView = new HelpView(this, helpTextView);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.action_rate:
			HelpManager helpManager = new HelpManager(this);
			helpManager.rateApp();
			break;
		case R.id.action_send_log:
			// Reuses the variable declared in the rate case, since all switch cases share one
			// scope.
			helpManager = new HelpManager(this);
			helpManager.sendSupportMail();
			break;
		case R.id.action_legal:
			Intent myIntent = new Intent().setClass(this, LegalActivity.class);
			startActivity(myIntent);
			break;
		case R.id.action_restart_tips:
			helpView.restartTips();
			break;
		default:
			// Items not handled here go to the superclass, whose result is returned.
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

}
