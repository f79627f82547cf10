package es.telbelia.solutions.comicreader.help;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import es.telbelia.solutions.comicreader.comictime.HelpActivity;
import es.telbelia.solutions.comicreader.comictime.LegalActivity;
import es.telbelia.solutions.comicreader.comictime.LibraryActivity;
import es.telbelia.solutions.comicreader.comictime.SettingsActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Link movement method under which a link whose href is the bare name of a screen of the app
 * ("settings", "help", "library", "legal") opens that screen. Other links open as usual.
 */
public class HelpLinksMovementMethod extends LinkMovementMethod {

	private static final Map<String, Class<?>> SCREENS = new HashMap<String, Class<?>>();

	static {
		SCREENS.put("settings", SettingsActivity.class);
		SCREENS.put("help", HelpActivity.class);
		SCREENS.put("library", LibraryActivity.class);
		SCREENS.put("legal", LegalActivity.class);
	}

	private final Context context;

	private HelpLinksMovementMethod(final Context context) {
		this.context = context;
	}

	public static HelpLinksMovementMethod getInstance(final Context context) {
		return new HelpLinksMovementMethod(context);
	}

	/**
	 * Called by the TextView whenever it gets its text under this method. Each link naming a
	 * screen is replaced by one that opens the screen.
	 */
	@Override
	public void initialize(TextView widget, Spannable text) {
		super.initialize(widget, text);
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			final Class<?> screen = SCREENS.get(span.getURL());
			if (screen != null) {
				final int start = text.getSpanStart(span);
				final int end = text.getSpanEnd(span);
				final int flags = text.getSpanFlags(span);
				text.removeSpan(span);
				text.setSpan(new ScreenLinkSpan(span.getURL(), screen), start, end, flags);
			}
		}
	}

	private class ScreenLinkSpan extends URLSpan {

		private final Class<?> screen;

		ScreenLinkSpan(final String url, final Class<?> screen) {
			super(url);
			this.screen = screen;
		}

		@Override
		public void onClick(View widget) {
			context.startActivity(new Intent().setClass(context, screen));
		}
	}
}
