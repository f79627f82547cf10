/*
 * Checked exception that wraps another throwable, handed to Exception as its cause.
 */
package es.telbelia.solutions.comicreader.exceptions;

public class ComicAnalyzerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ComicAnalyzerException(final Throwable cause) {
		super(cause);
	}

}
