/*
 * Tips shown as a toast before an ad; each maps to a string resource id that AdEngine.showAd
 * passes to Toast.
 */
package es.telbelia.solutions.comicreader.ads;

import es.telbelia.solutions.comicreader.comictime.R;

public enum AdTip {

	OPEN_COMIC(R.string.tip_open_comic), ADD_COMIC(R.string.tip_add_comic), CLOSE_COMIC(
			R.string.tip_close_comic);

	private final int stringId;

	private AdTip(final int stringId) {
		this.stringId = stringId;
	}

	public final int getStringId() {
		return stringId;
	}

}
