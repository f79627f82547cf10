/*
 * Runs one comic import as a small state machine, starting from the given JobState and looping
 * until it reaches DONE or FAIL. EXTRACTING unpacks the zip or RAR archive into the extraction
 * folder, and each archive path falls back to the other reader when the first does not fit.
 * ANALYZING then hands that folder to ComicAnalyzer. Each state entered, each progress percentage
 * and the final error go to the ComicJobListener, and on failure the extraction folder is deleted.
 * cancel() stops extraction at the next entry and analysis at the next page.
 */
package es.telbelia.solutions.comicreader.job;

import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.exception.UnsupportedDictionarySizeException;
import com.github.junrar.rarfile.FileHeader;

import es.telbelia.solutions.comicreader.analytics.ReportEngine;
import es.telbelia.solutions.comicreader.bo.ComicDescription;
import es.telbelia.solutions.comicreader.bo.ComicError;
import es.telbelia.solutions.comicreader.exceptions.ComicAnalyzerException;
import es.telbelia.solutions.comicreader.exceptions.ComicAnalyzerFormatException;
import es.telbelia.solutions.comicreader.exceptions.ComicLoadInterruptedException;
import es.telbelia.solutions.comicreader.exceptions.NoImagesException;
import es.telbelia.solutions.comicreader.utils.FormatManager;
import es.telbelia.solutions.comicreader.utils.LibraryUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ComicJob implements Runnable {

	private final String comicId;
	private final String archivePath;
	private final String extractionPath;
	private final String title;
	private final String libraryPath;
	private JobState state;
	private final ComicJobListener listener;
	private final FormatManager formatManager;
	private final ComicAnalyzer analyzer;
	/**
	 * Volatile since cancel() writes it from outside the running thread; the extraction loops read
	 * it once per entry.
	 */
	private volatile boolean cancelled;

	public ComicJob(String comicId, String archivePath,
			String extractionPath, String title, String libraryPath, JobState state, ComicJobListener listener) {
		this.cancelled = false;
		this.comicId = comicId;
		this.archivePath = archivePath;
		this.extractionPath = extractionPath;
		this.state = state;
		this.listener = listener;
		this.title = title;
		this.libraryPath = libraryPath;
		this.formatManager = new FormatManager();
		// Built up front so that cancel() can interrupt it at any stage; it reads the folder that
		// extraction fills and records archivePath as the file reference.
		this.analyzer = new ComicAnalyzer(comicId, this.extractionPath, title, this.libraryPath, this.archivePath, this.listener);
	}

	@Override
	public void run() {
		// Start time for the duration event sent at the end, which is reported whether the job
		// ends DONE or FAIL.
		long initThreadTime = System.currentTimeMillis();
		// Overwritten by whichever catch sets FAIL; it stays UNKNOWN only if the job was handed in
		// already at FAIL.
		ComicError error = ComicError.UNKNOWN;
		while (!this.state.isFinished()) {
			// The listener hears each state before it is handled, including the first one passed
			// to the constructor.
			this.listener.onStateChanged(this.comicId, this.state);
			switch (this.state) {
				case EXTRACTING: {
					try {
						// A ZipException here means the zip check was wrong, and the archive is
						// retried through Archive.
						if (this.formatManager.isZipFormat(this.archivePath)){
							ZipFile zipFile = null;
							try {
								zipFile = new ZipFile(new File(this.archivePath));
								// The entry count from ZipFile is only the progress denominator;
								// extraction itself streams the file again through ZipInputStream.
								this.extractZip(zipFile.size());
							}
							catch (ZipException e) {
								// Not a real zip file...
								Archive ar = new Archive(new File(this.archivePath));
								try {
									this.extractEntries(ar);
								}
								finally {
									ar.close();
								}
							}
							finally{
								if (zipFile != null){
									zipFile.close();
								}
							}
						}
						else{
							Archive ar = new Archive(new File(this.archivePath));
							try {
								// An Archive that lists no entries is treated as a zip instead.
								if ((ar.getFileHeaders() == null) || (ar.getFileHeaders().isEmpty())) {
									ZipFile zipFile = null;
									try {
										zipFile = new ZipFile(new File(this.archivePath));
										this.extractZip(zipFile.size());
									}
									finally {
										if (zipFile != null){
											zipFile.close();
										}
									}
								}
								else {
									extractEntries(ar);
								}
							}
							finally {
								ar.close();
							}
						}						
						// Reached only if extraction threw nothing, so the folder holds at least
						// one supported image.
						this.state = JobState.ANALYZING;
					}
					catch (RarException e) {
						// Only UnsupportedDictionarySizeException, the memory failure, is told apart;
						// any other RarException counts as an invalid package.
						error = (e instanceof UnsupportedDictionarySizeException) ? ComicError.MEMORY_PACKAGE : ComicError.INVALID_PACKAGE;
						this.state = JobState.FAIL;
					}
					catch (IOException e) {
						// This also catches a ZipException from the empty-Archive fallback, since
						// ZipException is an IOException, as well as failures writing the
						// extracted files.
						error = ComicError.IO_PACKAGE;
						this.state = JobState.FAIL;
					}
					catch (NoImagesException e) {
						error = ComicError.NO_IMAGES;
						this.state = JobState.FAIL;
					}
					catch (ComicLoadInterruptedException e) {
						error = ComicError.INTERRUPTED;
						this.state = JobState.FAIL;
					}
					break;
				}
				case ANALYZING: {
					try {
						// Runs only after extraction has succeeded; the analyzer reports its own
						// per-page progress through the same listener and comic id.
						ComicDescription description = this.analyzer.analyze();
						this.state = JobState.DONE;
						this.listener.onStateChangedWithPreview(this.comicId, this.state, description.getPreviewUrl());
					}
					catch (ComicAnalyzerException e) {
						error = ComicError.ANALYSING;
						this.state = JobState.FAIL;
					}
					catch (ComicAnalyzerFormatException e) {
						error = ComicError.IMAGE_FORMAT;
						this.state = JobState.FAIL;
					}
					catch (ComicLoadInterruptedException e) {
						error = ComicError.INTERRUPTED;
						this.state = JobState.FAIL;
					}
					catch (OutOfMemoryError e) {
						error = ComicError.OUT_OF_MEMORY;
						this.state = JobState.FAIL;
					}
					break;
				}
			}
		}
		// Partial extraction output is removed before the listener learns of the error; a failed
		// delete is only logged.
		if (this.state == JobState.FAIL) {
			try {
				LibraryUtils.deleteFile(new File(this.extractionPath));
			}
			catch (IOException e) {
				Log.e(ComicJob.class.getName(), "Error deleting extration folder " + this.extractionPath + ". Cause: " + e.getMessage());
			}

			this.listener.onError(this.comicId, error);
		}
		long endThreadTime = System.currentTimeMillis();
		ReportEngine.sendComicJobsEvent(endThreadTime - initThreadTime);
	}

	public final void cancel() {
		// Setting the flag stops extraction at its next entry, and interrupting the analyzer stops
		// analysis before its next page.
		this.cancelled = true;
		this.analyzer.interrupt();
	}

	/**
	 * Streams entries in archive order and writes only supported files whose paths resolve inside
	 * the extraction folder. Directory entries are created and all other entries are skipped, but
	 * every entry counts toward progress; for example, the 5th of 20 entries reports 25. Throws
	 * ComicLoadInterruptedException after a cancel, and NoImagesException when no supported file
	 * was written.
	 */
	private void extractZip(int numEntries) throws ComicLoadInterruptedException, NoImagesException, IOException {
		FileInputStream fis = new FileInputStream(this.archivePath);
		ZipInputStream zipInputStream = new ZipInputStream(fis);
		byte[] bytesIn = new byte[1024];
		int read;
		int entries = 0;
		int totalFrames = 0;
		ZipEntry ze = null;
		while ((ze = zipInputStream.getNextEntry()) != null) {
			if (this.cancelled) {
				break;
			}
			String filename = ze.getName();
			String fullPath = this.extractionPath + File.separator + filename;
			if (ze.isDirectory()) {
				// Directory entry
				if (isInsideExtractionPath(fullPath)) {
					new File(fullPath).mkdirs();
				}
			}
			else {
				// A name whose .. parts resolve outside the folder is skipped without error by the
				// containment check.
				if (this.formatManager.isFormatSupported(filename.trim()) && isInsideExtractionPath(fullPath)) {
					File destinationDir = new File(LibraryUtils.extractFolderFromPath(fullPath));
					if (!destinationDir.exists()){
						destinationDir.mkdirs();
					}
										
					// This copies only the current entry, since ZipInputStream.read returns -1 at
					// the end of each entry.
					FileOutputStream out = new FileOutputStream(fullPath);
					while ((read = zipInputStream.read(bytesIn)) != -1) {
						out.write(bytesIn, 0, read);
					}
					out.close();
					zipInputStream.closeEntry();
					totalFrames++;
				}
			}

			entries++;
			this.reportProgress(entries, numEntries);
		}
		zipInputStream.close();
		
		throwIfCancelled();

		if (totalFrames == 0) {
			throw new NoImagesException();
		}
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator is appended so that a base of /lib/c1 does not accept /lib/c10/x.
	 */
	private boolean isInsideExtractionPath(String path) throws IOException {
		String base = new File(this.extractionPath).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private void throwIfCancelled() throws ComicLoadInterruptedException {
		if (this.cancelled) {
			throw new ComicLoadInterruptedException();
		}
	}

	/**
	 * Extracts RAR entries through the Archive in header order, with the same containment,
	 * progress, cancel and no-images rules as extractZip; progress is i + 1 over the header count.
	 */
	private void extractEntries(Archive ar) throws RarException, ComicLoadInterruptedException,
			NoImagesException, IOException {
		int totalFrames = 0;
		// When set, every entry is extracted and the unsupported ones are deleted afterwards
		boolean forceExtraction = false;
		if (ar.getMainHeader() != null) {
			// Solid archives are compressed as one continuous stream, so their entries are all
			// decoded in sequence rather than skipped.
			forceExtraction = ar.getMainHeader().isSolid();
		}
		List<FileHeader> entries = ar.getFileHeaders();
		for (int i = 0; i < entries.size(); i++) {
			if (this.cancelled) {
				break;
			}
			FileHeader ae = entries.get(i);
			String fullPath = this.extractionPath + File.separator
					+ ae.getFileName().trim();
			if (ae.isDirectory()) {
				// Directory entry
				if (isInsideExtractionPath(fullPath)) {
					new File(fullPath).mkdirs();
				}
			}
			else {
				boolean supported = this.formatManager
						.isFormatSupported(ae.getFileName().trim());
				if (supported || forceExtraction) {
					// Backslashes in stored names become the platform separator before the
					// containment check, so nested names create real subfolders.
					fullPath = fullPath.replaceAll("\\\\", File.separator);
					if (isInsideExtractionPath(fullPath)) {
						File f = new File(fullPath);
						File parentFolder = f.getParentFile();
						if (!parentFolder.exists()) {
							parentFolder.mkdirs();
						}
						OutputStream os = new FileOutputStream(f);
						ar.extractFile(ae, os);
						os.close();
						// Unsupported files written only because of forced extraction are deleted
						// right away and never count as frames.
						if (supported) {
							totalFrames++;
						}
						else {
							f.delete();
						}
					}
				}
			}
			this.reportProgress(i + 1, entries.size());
		}

		this.throwIfCancelled();

		if (totalFrames == 0) {
			throw new NoImagesException();
		}
	}

	private void reportProgress(int current, int total) {
		// Truncated integer percentage; for example, 2 of 3 gives 66.
		this.listener.onProgress(this.comicId, (current * 100) / total);
	}
}
