/*
 * Checked exception with no message or cause; its type names the condition.
 */
package es.telbelia.solutions.comicreader.exceptions;

public class NoImagesException extends Exception {

	private static final long serialVersionUID = 1L;

}
