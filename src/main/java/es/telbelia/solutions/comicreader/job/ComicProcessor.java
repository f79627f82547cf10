package es.telbelia.solutions.comicreader.job;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Toast;

import es.telbelia.solutions.comicreader.R;
import es.telbelia.solutions.comicreader.bo.ComicError;
import es.telbelia.solutions.comicreader.ui.notifications.NotificationProgressManager;
import es.telbelia.solutions.comicreader.view.ComicProcessListener;
import es.telbelia.solutions.comicreader.view.vo.ComicPreviewVO;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the comic jobs one at a time on a background thread and keeps the previews of the pending
 * comics up to date as their ComicJobListener.
 */
public class ComicProcessor implements ComicJobListener {

	private static ComicProcessor instance;

	/**
	 * Keyed by source file path, the comic's id. Shared with LibraryView, which adds and removes
	 * entries.
	 */
	private final Map<String, Pair<String, ComicPreviewVO>> pendingJobs;
	/**
	 * Jobs queued or running, each with its extraction folder; a job leaves when it ends.
	 */
	private final Map<String, Pair<ComicJob, String>> jobs;
	private final ThreadPoolExecutor executor;
	private volatile ComicProcessListener listener;

	private ComicProcessor() {
		this.pendingJobs = new ConcurrentHashMap<String, Pair<String, ComicPreviewVO>>();
		this.jobs = new ConcurrentHashMap<String, Pair<ComicJob, String>>();
		this.executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Starts a fresh processor with no jobs.
	 */
	public static void init(Context context) {
		instance = new ComicProcessor();
	}

	public static ComicProcessor getInstance() {
		return instance;
	}

	public Map<String, Pair<String, ComicPreviewVO>> getPendingJobs() {
		return this.pendingJobs;
	}

	/**
	 * The comic is extracted into a new folder of its own under storeFolder and stored in the
	 * library folder bookcase. The job starts in EXTRACTING once its turn comes; until then its
	 * preview stays PENDING.
	 */
	public void addJob(String comicId, String archivePath, String storeFolder, String title, String bookcase) {
		String extractionPath = storeFolder + File.separator + UUID.randomUUID().toString();
		new File(extractionPath).mkdirs();
		ComicJob job = new ComicJob(comicId, archivePath, extractionPath, title, bookcase, JobState.EXTRACTING, this);
		this.jobs.put(comicId, new Pair<ComicJob, String>(job, extractionPath));
		this.executor.execute(job);
	}

	/**
	 * A running job stops at its next check and reports INTERRUPTED itself. A queued job is taken
	 * out of the queue, so its failure is reported here.
	 */
	public void interruptJob(String comicId) {
		Pair<ComicJob, String> job = this.jobs.get(comicId);
		if (job != null) {
			job.first.cancel();
			if (this.executor.remove(job.first)) {
				new File(job.second).delete();
				onError(comicId, ComicError.INTERRUPTED);
			}
		}
	}

	public void registerListener(ComicProcessListener listener) {
		this.listener = listener;
	}

	public void unregisterListener() {
		this.listener = null;
	}

	/**
	 * On Back, while comics are still queued or running, tells the user that they go on and that a
	 * notification will say when each is ready. Returns whether the toast was shown.
	 */
	public boolean handleKeyDown(int keyCode, Activity activity) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !this.jobs.isEmpty()) {
			Toast.makeText(activity, R.string.processing_continues, Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	@Override
	public void onError(String comicId, ComicError error) {
		this.jobs.remove(comicId);
		ComicPreviewVO preview = this.pendingJobs.get(comicId).second;
		preview.setError(error);
		preview.changeStatus(JobState.FAIL);
		notifyListener(comicId);
		NotificationProgressManager.notifyFailed(comicId, preview.getLabel());
	}

	@Override
	public void onProgress(String comicId, int progress) {
		ComicPreviewVO preview = this.pendingJobs.get(comicId).second;
		preview.setPercentage(progress);
		notifyListener(comicId);
		NotificationProgressManager.notifyProgress(comicId, preview.getLabel(), progress);
	}

	/**
	 * Extraction and analysis each report their own progress from 0.
	 */
	@Override
	public void onStateChanged(String comicId, JobState state) {
		ComicPreviewVO preview = this.pendingJobs.get(comicId).second;
		preview.changeStatus(state);
		preview.setPercentage(0);
		notifyListener(comicId);
		NotificationProgressManager.notifyProgress(comicId, preview.getLabel(), 0);
	}

	@Override
	public void onStateChangedWithPreview(String comicId, JobState state, String previewUrl) {
		this.jobs.remove(comicId);
		ComicPreviewVO preview = this.pendingJobs.get(comicId).second;
		preview.setIcon(previewUrl);
		preview.changeStatus(state);
		notifyListener(comicId);
		NotificationProgressManager.notifyReady(comicId, preview.getLabel());
	}

	private void notifyListener(String comicId) {
		ComicProcessListener current = this.listener;
		if (current != null) {
			current.onComicStateChange(comicId);
		}
	}
}
