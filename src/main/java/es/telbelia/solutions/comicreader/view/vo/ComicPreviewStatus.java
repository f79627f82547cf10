/*
 * Stages of a comic preview, from pending through extracting and analyzing to done or failed.
 */
package es.telbelia.solutions.comicreader.view.vo;

public enum ComicPreviewStatus {
	PENDING,EXTRACTING,ANALYZING,DONE,FAIL;
}
