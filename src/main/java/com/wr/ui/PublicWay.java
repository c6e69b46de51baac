/*
 * One static, mutable count, default 9, readable and changeable from anywhere.
 */
package com.wr.ui;

/**
 * How many pictures AlbumActivity lets the user choose.
 */
public class PublicWay {
	public static int num = 9;
}
