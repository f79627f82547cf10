/*
 * Holds the display state of one comic in a library view: a fixed id and a changeable label, icon,
 * preview status, progress percentage, reading state, error and current-comic flag. Instances are
 * created only by two factories, one for comics still being processed and one for finished ones.
 * changeStatus copies a job's state into the preview status, and isDownloading reports whether
 * that status is still in progress.
 */
package es.telbelia.solutions.comicreader.view.vo;

import es.telbelia.solutions.comicreader.bo.ComicError;
import es.telbelia.solutions.comicreader.bo.ComicState;
import es.telbelia.solutions.comicreader.job.JobState;

public class ComicPreviewVO { 
	private ComicError error;
	public ComicError getError() {
		return error;
	}
	public void setError(ComicError error) {
		this.error = error;
	}
	private boolean currentComic = false;
	public boolean isCurrentComic() {
		return currentComic;
	}
	public void setCurrentComic(boolean currentComic) {
		this.currentComic = currentComic;
	}
	private final String id;
	private ComicPreviewStatus comicPreviewStatus;
	private int percentage;
	private String label;
	private String icon;
	private ComicState state;
	
	private ComicPreviewVO(String id, String label, String icon,ComicPreviewStatus status, ComicState state) {
		this.id = id;
		this.label = label;
		this.icon = icon;
		this.comicPreviewStatus = status;
		percentage = 0;
		this.state = state;
	}
	
	/**
	 * Starts with no icon, PENDING status and NORMAL state, so isDownloading returns true until
	 * changeStatus moves it on.
	 */
	public static ComicPreviewVO createPendingComic(String id, String label) {
		return new ComicPreviewVO(id,label,null, ComicPreviewStatus.PENDING,ComicState.NORMAL);
	}
	
	/**
	 * Starts in DONE, so isDownloading is false from the outset.
	 */
	public static ComicPreviewVO createNormalComic(String id, String label,String icon, ComicState state) {
		return new ComicPreviewVO(id,label,icon, ComicPreviewStatus.DONE,state);
	}

	public String getLabel() {
		return label;
	}
	public String getIcon() {
		return icon;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public ComicPreviewStatus getComicPreviewStatus() {
		return comicPreviewStatus;
	}
	
	/**
	 * True for the three stages before completion; DONE and FAIL both count as not downloading.
	 */
	public boolean isDownloading() {
		return comicPreviewStatus == ComicPreviewStatus.ANALYZING || comicPreviewStatus == ComicPreviewStatus.EXTRACTING || comicPreviewStatus == ComicPreviewStatus.PENDING;
	}
	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
	public int getPercentage() {
		return percentage;
	}
	
	/**
	 * Maps each listed JobState to the preview status of the same name; any other value leaves the
	 * status unchanged.
	 */
	public void changeStatus(JobState state) {
		switch (state) {
		case PENDING: comicPreviewStatus = ComicPreviewStatus.PENDING;
			break;
		case EXTRACTING: comicPreviewStatus = ComicPreviewStatus.EXTRACTING;
			break;
		case ANALYZING: comicPreviewStatus = ComicPreviewStatus.ANALYZING;
			break;
		case DONE: comicPreviewStatus = ComicPreviewStatus.DONE;
			break;
		case FAIL: comicPreviewStatus = ComicPreviewStatus.FAIL;
			break;
		default:
			break;
		}
	}
	
	public String getId() {
		return id;
	}

	public void changeLabel(String label) {
		this.label = label;
	}

	public ComicState getState() {
		return state;
	}

	public void setState(ComicState state) {
		this.state = state;
	}
	
	
}
