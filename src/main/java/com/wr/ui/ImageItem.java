/*
 * A picture record whose equality depends only on the file path.
 */
package com.wr.ui;

/**
 * One picture of the phone's albums (AlbumHelper).
 */
public class ImageItem {
	public String imageId;
	public String imagePath;

	public ImageItem(String imageId, String imagePath) {
		this.imageId = imageId;
		this.imagePath = imagePath;
	}

	public String getImagePath() {
		return imagePath;
	}

	@Override
	public boolean equals(Object o) {
		// imageId is ignored, and String.valueOf makes two null paths equal instead of throwing.
		return o instanceof ImageItem && String.valueOf(imagePath).equals(((ImageItem) o).imagePath);
	}

	@Override
	public int hashCode() {
		// Matches equals, so items work in hashed collections and with contains.
		return String.valueOf(imagePath).hashCode();
	}
}
