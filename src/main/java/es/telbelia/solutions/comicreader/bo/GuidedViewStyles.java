/*
 * Guided view styles, each with a string id. The lookup returns CLASSIC only for "0" and MOVIE for
 * any other id, null included.
 */
package es.telbelia.solutions.comicreader.bo;

public enum GuidedViewStyles {

	CLASSIC("0"), MOVIE("1");

	private final String id;

	private GuidedViewStyles(final String id) {
		this.id = id;
	}

	public final String getId() {
		return id;
	}

	public static GuidedViewStyles getGuidedViewStylesById(final String id) {

		GuidedViewStyles ret;

		if (CLASSIC.id.equals(id)) {
			ret = CLASSIC;
		}
		else {
			ret = MOVIE;
		}

		return ret;
	}

}
