/*
 * Kinds of chooser row; the ordinals double as adapter view types and set the sort order.
 */
package es.telbelia.solutions.comicreader.ui.filechooser;

public enum FileTypeEnum {
    FILE,
    DIRECTORY;
}
