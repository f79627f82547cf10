/*
 * Everything happens in the constructor, which renders the help string as HTML into the given
 * TextView once and resolves each embedded image by name as Html asks for it. The context is kept
 * only so restartTips can later reach the settings and show a toast.
 */
package es.telbelia.solutions.comicreader.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.help.HelpLinksMovementMethod;
import es.telbelia.solutions.comicreader.settings.SettingConfiguration;
import es.telbelia.solutions.comicreader.utils.UIUtils;

/**
 * Shows the HTML help text with working links. Each image source names a drawable, drawn in a
 * 24 dp square.
 */
public class HelpView {

	private final Context context;

	public HelpView(Context context, TextView helpTextView) {
		this.context = context;
		CharSequence content = Html.fromHtml(context.getResources().getString(R.string.help_text), new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				// The source is looked up as a drawable resource name in this app's package; an
				// unknown name gives id 0, and getDrawable then throws instead of returning null.
				Drawable d = context.getResources().getDrawable(
						context.getResources().getIdentifier(source, "drawable",
								context.getPackageName()));
				// Html needs explicit bounds on the returned drawable; 24 dp at density 2.0 rounds
				// to 48 px.
				int menuIconSize = UIUtils.dpToPx(context, 24);
				d.setBounds(0, 0, menuIconSize, menuIconSize);
				return d;
			}
		}, null);
		helpTextView.setText(content);
		// A TextView does not follow link spans on tap without a movement method.
		helpTextView.setMovementMethod(HelpLinksMovementMethod.getInstance(context));
	}

	/**
	 * Makes the tips show again and says so.
	 */
	public void restartTips() {
		new SettingConfiguration(context).resetTips();
		Toast.makeText(context, R.string.tips_restarted, Toast.LENGTH_SHORT).show();
	}
}
