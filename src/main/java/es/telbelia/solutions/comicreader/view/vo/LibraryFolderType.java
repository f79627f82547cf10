/*
 * Kinds of library folder, normal or unnamed, set by LibraryFolderVO's factories.
 */
package es.telbelia.solutions.comicreader.view.vo;

public enum LibraryFolderType {
	NORMAL,UNNAMED;
}
