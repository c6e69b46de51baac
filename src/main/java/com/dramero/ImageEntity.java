/*
 * Pairs an integer ID with a file path in public fields.
 */
package com.dramero;

public class ImageEntity {

	public int ID;
	public String filePath;

}
