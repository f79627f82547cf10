package es.telbelia.solutions.comicreader.bo;

/**
 * Library entry of a processed comic, kept by Gson in the library file. The pages themselves are in
 * the descriptor file (a Comic) inside the comic's extracted folder.
 */
public class ComicDescription {

	private String id;
	private String title;
	/**
	 * The archive the comic was extracted from.
	 */
	private String fileRef;
	private String descriptorFile;
	/**
	 * Thumbnail of the first page.
	 */
	private String previewUrl;
	private int previewWidth;
	private int previewHeight;
	private ComicState state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFileRef(String fileRef) {
		this.fileRef = fileRef;
	}

	public String getDescriptorFile() {
		return descriptorFile;
	}

	public void setDescriptorFile(String descriptorFile) {
		this.descriptorFile = descriptorFile;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public void setPreviewWidth(int previewWidth) {
		this.previewWidth = previewWidth;
	}

	public void setPreviewHeight(int previewHeight) {
		this.previewHeight = previewHeight;
	}

	public ComicState getState() {
		return state;
	}

	public void setState(ComicState state) {
		this.state = state;
	}

}
