/*
 * Callbacks a comic job uses to report errors, integer percent progress, state changes, and the
 * preview path once done.
 */
package es.telbelia.solutions.comicreader.job;

import es.telbelia.solutions.comicreader.bo.ComicError;

public interface ComicJobListener {

	void onError(String comicId, ComicError error);
	
	void onProgress(String comicId, int progress);
	
	void onStateChanged(String comicId, JobState state);
	
	void onStateChangedWithPreview(String comicId, JobState state, String previewUrl);
}
