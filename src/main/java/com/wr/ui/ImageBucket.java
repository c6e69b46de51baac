/*
 * A plain holder for an album's name and its list of pictures.
 */
package com.wr.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * One album (folder) of pictures.
 */
public class ImageBucket {
	public String bucketName;
	public List<ImageItem> imageList = new ArrayList<ImageItem>();
}
