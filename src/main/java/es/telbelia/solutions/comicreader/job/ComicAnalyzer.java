/*
 * Turns a folder of extracted page images into a stored comic. analyze() walks the files in sorted
 * path order. For each one it decodes a downsampled copy, writes that copy back over the source as
 * JPEG, writes a thumbnail under a thumb subfolder, and runs PanelDetector on a half-size decode
 * to build the page's panel list. Progress goes to the listener after each page, and the finished
 * Comic and its ComicDescription are then saved through LibraryStorage. interrupt() sets a flag
 * that is checked before each page; once it is set, analyze() throws ComicLoadInterruptedException
 * instead of saving.
 */
package es.telbelia.solutions.comicreader.job;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import es.telbelia.solutions.comicreader.bo.Comic;
import es.telbelia.solutions.comicreader.bo.ComicDescription;
import es.telbelia.solutions.comicreader.bo.ComicState;
import es.telbelia.solutions.comicreader.bo.Page;
import es.telbelia.solutions.comicreader.bo.Panel;
import es.telbelia.solutions.comicreader.exceptions.ComicAnalyzerException;
import es.telbelia.solutions.comicreader.exceptions.ComicAnalyzerFormatException;
import es.telbelia.solutions.comicreader.exceptions.ComicLoadInterruptedException;
import es.telbelia.solutions.comicreader.job.detection.PanelDetector;
import es.telbelia.solutions.comicreader.storage.LibraryStorage;
import es.telbelia.solutions.comicreader.utils.ImageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComicAnalyzer {

	private final String comicId;
	private final String title;
	private final String folder;
	private final String fileRef;
	private final String libraryPath;
	private final ComicJobListener listener;
	private final LibraryStorage storage;
	/**
	 * Volatile so that a write from interrupt() on another thread is seen by the thread running
	 * analyze(), which reads it once per page and again after the loop.
	 */
	private volatile boolean interrupted;

	public ComicAnalyzer(String comicId, String folder, String title, String libraryPath, String fileRef,
			ComicJobListener listener) {
		this.interrupted = false;
		this.comicId = comicId;
		this.folder = folder;
		this.title = title;
		this.libraryPath = libraryPath;
		this.fileRef = fileRef;
		this.listener = listener;
		this.storage = new LibraryStorage();
	}	

	/**
	 * Throws ComicAnalyzerFormatException as soon as any file fails to decode,
	 * ComicAnalyzerException when writing images or saving data fails, and
	 * ComicLoadInterruptedException after an interrupt; in each case nothing is saved to the
	 * library.
	 */
	public final ComicDescription analyze() throws ComicAnalyzerException, ComicAnalyzerFormatException,
			ComicLoadInterruptedException {
		Comic comic = new Comic();
		comic.setFolder(this.folder);
		List<String> imageFiles = listImageFiles(this.folder);
		int numImages = imageFiles.size();
		// Page numbers start at 1 and serve as the progress numerator and as the thumbnail file
		// name.
		int current = 1;
		for (String filename : imageFiles) {
			
			if (this.interrupted){
				break;
			}
			
			Page page;
			try {
				Log.d(ComicAnalyzer.class.getName(), "Analyzing page " + current);
				page = new Page();
				page.setPageNumber(current);
				page.setFilename(filename);
				
				// Get page dimensions without loading image in memory
				BitmapFactory.Options checkOpts = new BitmapFactory.Options();
				checkOpts.inJustDecodeBounds = true;
				// No bitmap is returned here; only outWidth and outHeight are filled, and they are
				// what the sample factor below is computed from.
				BitmapFactory.decodeFile(filename, checkOpts);
				System.gc();
					
				// Get a resized version of the original image
				BitmapFactory.Options resizeOpts = new BitmapFactory.Options();
				resizeOpts.inJustDecodeBounds = false;
				// Android decoders treat inSampleSize as subsampling, so the decoded page is
				// roughly the original divided by this factor on each side.
				resizeOpts.inSampleSize = ImageUtils.getBestFactor(checkOpts.outWidth, checkOpts.outHeight);
				
				Log.d(ComicAnalyzer.class.getName(), "Factor: " + resizeOpts.inSampleSize);
				
			    // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory held by the
			    // decoded page.
			    resizeOpts.inPreferredConfig = Bitmap.Config.RGB_565;
			    Bitmap resizedPage = BitmapFactory.decodeFile(filename, resizeOpts);
			    
			    // decodeFile returns null for a file it cannot decode, so any non-image file in
			    // the folder ends the whole analysis here.
			    if (resizedPage == null){
			    	Log.e(ComicAnalyzer.class.getName(), "Invalid format of image " + filename);
			    	throw new ComicAnalyzerFormatException();
			    }
			    // The stored page size is that of this downsampled bitmap, not of the original
			    // file; the thumbnail and the full-page fallback panel are sized from it.
			    page.setWidth(resizedPage.getWidth());
			    page.setHeight(resizedPage.getHeight());
			    
			    // Save jpeg version of the original file
			    saveJpeg(filename, resizedPage);
			    // From here on, filename holds the downsampled JPEG just written, so the half-size
			    // decode below reads that file, not the original image.
			    resizedPage.recycle();
			    System.gc();
				
			    // Decode the page at half size for the thumbnail and the panel detection
				BitmapFactory.Options thumbnailOpts = new BitmapFactory.Options();
                thumbnailOpts.inJustDecodeBounds = false;
                thumbnailOpts.inSampleSize = 2;
			    thumbnailOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap resizedThumbnail = BitmapFactory.decodeFile(filename, thumbnailOpts);

                // Store thumbnail
                double scaleX = page.getWidth() / 256d;
				double scaleY = page.getHeight() / 256d;
			    // The larger ratio wins, so the thumbnail fits within 256 by 256 and keeps its
			    // aspect; for example, a 1200x1800 page gives scaleX 4.6875 and scaleY 7.03125, so
			    // the thumbnail is 171x256.
			    double scale = (scaleX > scaleY ? scaleX : scaleY);
			    
			    Bitmap thumbnail = Bitmap.createScaledBitmap(resizedThumbnail, (int) Math.round(page.getWidth() / scale), (int) Math.round(page.getHeight() / scale), true);
			    String thumbName = Integer.toString(page.getPageNumber()) + ".jpg";
			    // Thumbnails go in a thumb folder beside the image and are named by page number,
			    // for example thumb/3.jpg.
			    String path = new File(filename).getParent() + File.separator + "thumb";
			    page.setThumbFilename(path + File.separator + thumbName);
			    
			    // Save jpeg version of the thumbnail
			    File f = new File(path);
			    // The result of mkdir is ignored, since the folder already exists for every page
			    // after the first in the same directory.
			    f.mkdir();
			    saveJpeg(page.getThumbFilename(), thumbnail);
			    thumbnail.recycle();

			    // Analyze panels
		        PanelDetector detector = new PanelDetector(resizedThumbnail);
		        // The bitmap is recycled before detectPanels() runs, so the detector must have
		        // taken what it needs from it in its constructor.
		        resizedThumbnail.recycle();
		        System.gc();
		        List<Rect> panels = detector.detectPanels();		       
		        System.gc();
		        
		        // Adjust panels bounding box
		        
		        for (Rect panelBound : panels) {
		        	Panel panel = new Panel();
		        	// Detection ran on the inSampleSize 2 decode, so each edge is doubled to bring
		        	// the rectangle back to page coordinates.
		        	panel.setData(new Rect(panelBound.left * 2, panelBound.top * 2, panelBound.right * 2, panelBound.bottom * 2));
		        	page.getPanels().add(panel);
		        }
		        
		        Collections.sort(page.getPanels(), new PanelComparator(page.getWidth()));
			    
			    // With fewer than two panels, or with panels covering no more than a quarter of
			    // the page, the list is replaced by one panel spanning the whole page, with
			    // inclusive right and bottom edges at width - 1 and height - 1.
			    if (page.getPanels().size() < 2 || !hasPanelCoverage(page)){
			    	page.getPanels().clear();
			    	Panel fullPage = new Panel();
			    	fullPage.setData(new Rect(0,0,page.getWidth() - 1, page.getHeight() - 1));
			    	page.getPanels().add(fullPage);
			    }
			}
			catch (IOException e) {
				Log.e(ComicAnalyzer.class.getName(), "Could not analyze comic", e);
				throw new ComicAnalyzerException(e);
			}
			comic.getPages().add(page);
			// Progress is the integer percent of pages done; for example, page 3 of 12 gives 25.
			this.listener.onProgress(this.comicId, current * 100 / numImages);
			current++;
		}
		
		// Reached after a break from the loop; the partial comic is dropped without writing the
		// descriptor or touching the library.
		if (this.interrupted){
			throw new ComicLoadInterruptedException();
		}
		
		ComicDescription description = new ComicDescription();
		description.setTitle(this.title);
		description.setId(this.comicId);
		description.setFileRef(this.fileRef);
		// The descriptor sits inside the comic folder, and the first page's thumbnail and size
		// serve as the preview.
		description.setDescriptorFile(this.folder + File.separator + LibraryStorage.DESCRIPTOR_FILENAME);
		description.setPreviewUrl(comic.getPages().get(0).getThumbFilename());
		description.setPreviewWidth(comic.getPages().get(0).getWidth());
		description.setPreviewHeight(comic.getPages().get(0).getHeight());
		description.setState(ComicState.NORMAL);
		
		try {
			// The comic data is written before the library entry is added, so the library is only
			// updated once the descriptor file exists.
			this.storage.saveComicData(comic, description.getDescriptorFile());
		}
		catch (FileNotFoundException e) {
			Log.e(ComicAnalyzer.class.getName(), "Could not save comic info", e);
			throw new ComicAnalyzerException(e);
		}
		try {
			this.storage.addComic(description, this.libraryPath);
			return description;
		}
		catch (FileNotFoundException e) {
			Log.e(ComicAnalyzer.class.getName(), "Could not update library", e);
			throw new ComicAnalyzerException(e);
		}
	}

	/**
	 * Writes the image as JPEG at quality 80, replacing any file at path; the stream is closed
	 * even if compress throws.
	 */
	private static void saveJpeg(String path, Bitmap image) throws IOException {
		OutputStream os = null;
		try {
			os = new FileOutputStream(path);
			image.compress(Bitmap.CompressFormat.JPEG, 80, os);
		}
		finally {
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Sums rectangle areas, so overlapping panels count twice; on a 1000x1500 page (1,500,000),
	 * panels totalling 375,000 give exactly 0.25, which fails the strict test.
	 */
	private static boolean hasPanelCoverage(Page page) {
		double panelArea = 0;
		double pageArea = page.getWidth() * page.getHeight();
		
		for (Panel panel : page.getPanels()) {
			panelArea = panelArea + (panel.getData().width() * panel.getData().height());
		}

		return (panelArea / pageArea) > 0.25;
	}
	
	public final void interrupt(){
		
		this.interrupted = true;
	}

	/**
	 * Recursively collects every regular file under folder, subfolders included, with no extension
	 * filter. The full paths are then sorted as plain strings, so page10.jpg comes before
	 * page2.jpg.
	 */
	private List<String> listImageFiles(String folder) {
		List<String> result = new ArrayList<String>();
		File[] contents = new File(folder).listFiles();

		for (File f : contents) {
			if (f.isDirectory()) {
				result.addAll(listImageFiles(f.getPath()));
			}
			else {
				result.add(f.getPath());
			}
		}

		Collections.sort(result);

		return result;
	}
}
