/*
 * A single shared instance queries MediaStore, groups picture rows by album name and caches the
 * result. init must be called with a context before the first getImagesBucketList. Later calls
 * return the same list unless refresh is true.
 */
package com.wr.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's pictures by album, from MediaStore, newest first.
 */
public class AlbumHelper {
	private static AlbumHelper instance;
	private Context context;
	private List<ImageBucket> buckets;

	public static AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		this.context = context;
	}

	/** The albums, read again when refresh or not read yet. */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (buckets != null && !refresh) {
			return buckets;
		}
		// Insertion order makes albums appear by their newest picture, and each album's pictures
		// stay newest first. Folders sharing a display name merge into one album.
		Map<String, ImageBucket> byName = new LinkedHashMap<String, ImageBucket>();
		// Column indexes 0, 1 and 2 below follow this projection order: id, album name, file path.
		Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA},
				null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		// A null cursor leaves an empty album list, which is cached like any other result.
		if (c != null) {
			while (c.moveToNext()) {
				String name = c.getString(1);
				ImageBucket bucket = byName.get(name);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = name;
					byName.put(name, bucket);
				}
				bucket.imageList.add(new ImageItem(c.getString(0), c.getString(2)));
			}
			c.close();
		}
		buckets = new ArrayList<ImageBucket>(byName.values());
		return buckets;
	}
}
