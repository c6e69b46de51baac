/*
 * A single static check of text against letters, digits and spaces; null fails, and empty text
 * passes because the pattern allows zero characters.
 */
package com.evbelor.m300lib;

public class Utiltools {
	/** true when the text holds only letters, digits and blanks (a Bluetooth name the device accepts). */
	public static boolean StringNumberLetterBlank(String text) {
		return text != null && text.matches("[A-Za-z0-9 ]*");
	}
}
