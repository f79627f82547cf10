package es.telbelia.solutions.comicreader.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Tells archive formats apart by content and page images by name.
 */
public class FormatManager {

	/**
	 * Every ZIP file starts with the local file header signature "PK" 03 04.
	 */
	private static final byte[] ZIP_SIGNATURE = { 'P', 'K', 3, 4 };

	/**
	 * The image types that BitmapFactory decodes.
	 */
	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };

	/**
	 * Decided by the first bytes of the file, not its name, so a ZIP named .cbr is still a ZIP.
	 */
	public boolean isZipFormat(String path) throws IOException {
		byte[] header = new byte[ZIP_SIGNATURE.length];
		InputStream in = new FileInputStream(path);
		try {
			// A file shorter than the signature is no ZIP.
			return in.read(header) == header.length && Arrays.equals(header, ZIP_SIGNATURE);
		}
		finally {
			in.close();
		}
	}

	/**
	 * True when the entry name ends with an image extension, in any letter case.
	 */
	public boolean isFormatSupported(String filename) {
		String name = filename.toLowerCase(Locale.ROOT);
		for (String extension : IMAGE_EXTENSIONS) {
			if (name.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
}
