/*
 * Checked exception without message or cause; callers tell it apart by type.
 */
package es.telbelia.solutions.comicreader.exceptions;

public class ComicAnalyzerFormatException extends Exception {

	private static final long serialVersionUID = 1L;

}
