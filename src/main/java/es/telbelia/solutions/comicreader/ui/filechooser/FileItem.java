/*
 * Pairs a bare file name with its FILE or DIRECTORY type; it is created only through the two
 * factories and has no setters.
 */
package es.telbelia.solutions.comicreader.ui.filechooser;

public class FileItem {
    
    private String name;
    private FileTypeEnum type;

    private FileItem(String name, FileTypeEnum type) {
        this.name = name;
        this.type = type;
    }
    
    public static FileItem createFile(String name) {
        return new FileItem(name, FileTypeEnum.FILE);
    }
    
    public static FileItem createDirectory(String name) {
        return new FileItem(name, FileTypeEnum.DIRECTORY);
    }
    
    public String getName() {
        return name;
    }
    
    public FileTypeEnum getType() {
        return type;
    }

    /**
     * Returns the bare name, so any default text rendering of an item shows just that name.
     */
    @Override
    public String toString() {
        return getName();
    }
    
}
