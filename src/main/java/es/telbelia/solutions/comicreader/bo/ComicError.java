/*
 * Kinds of failure reported while handling a comic.
 */
package es.telbelia.solutions.comicreader.bo;

public enum ComicError {

	NO_IMAGES, INVALID_PACKAGE, MEMORY_PACKAGE, IO_PACKAGE, ANALYSING, IMAGE_FORMAT, INTERRUPTED, OUT_OF_MEMORY, UNKNOWN;
}
