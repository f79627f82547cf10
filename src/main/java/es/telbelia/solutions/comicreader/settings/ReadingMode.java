/*
 * Two reading orders, each carrying the string id that settings store and compare.
 */
package es.telbelia.solutions.comicreader.settings;

public enum ReadingMode {

	NORMAL("0"),
	MANGA("1");
	
	private final String id;
	
	private ReadingMode(final String id) {
		this.id = id;
	}

	/**
	 * @return the id
	 */
	public final String getId() {
		return id;
	}
	
}
