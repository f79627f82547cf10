/*
 * Reading state of a comic: plain, or marked as read.
 */
package es.telbelia.solutions.comicreader.bo;

public enum ComicState {

	NORMAL, READ;
}
