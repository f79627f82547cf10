/*
 * Maps each ComicError to the string resource id of the message shown for it, so every caller
 * turns an error into text the same way.
 */
package es.telbelia.solutions.comicreader.view;

import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.bo.ComicError;

/**
 * Gives the message shown to the user for each ComicError.
 */
public class ErrorTranslator {

	public int getTranslation(ComicError error) {
		// Any ComicError constant without its own case falls to the generic unknown-error message
		// instead of throwing.
		switch (error) {
		case NO_IMAGES:
			return R.string.comic_error_no_images;
		case INVALID_PACKAGE:
			return R.string.comic_error_invalid_package;
		case MEMORY_PACKAGE:
			return R.string.comic_error_memory_package;
		case IO_PACKAGE:
			return R.string.comic_error_io_package;
		case ANALYSING:
			return R.string.comic_error_analysing;
		case IMAGE_FORMAT:
			return R.string.comic_error_image_format;
		case INTERRUPTED:
			return R.string.comic_error_interrupted;
		case OUT_OF_MEMORY:
			return R.string.comic_error_out_of_memory;
		default:
			return R.string.comic_error_unknown;
		}
	}
}
