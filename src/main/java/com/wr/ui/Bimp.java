/*
 * A static list shared across screens holds the picked pictures, and clear empties it for the next
 * pick.
 */
package com.wr.ui;

import java.util.ArrayList;

/**
 * The pictures chosen in AlbumActivity, until the screen that asked takes them.
 */
public class Bimp {
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();

	public static void clear() {
		tempSelectBitmap.clear();
	}
}
