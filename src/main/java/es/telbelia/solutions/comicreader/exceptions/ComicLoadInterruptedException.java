/*
 * Checked exception carrying no message or cause, distinguished by its type.
 */
package es.telbelia.solutions.comicreader.exceptions;

public class ComicLoadInterruptedException extends Exception {

	private static final long serialVersionUID = 1L;

}
