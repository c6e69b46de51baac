/*
 * Converts text to uppercase pinyin without tone marks, writing ü as v and joining syllables with
 * no separator. If the conversion throws anything, it prints the stack trace and returns the input
 * unchanged.
 */
package com.dramero;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class Hanzi2PinyinUtil {
	/**
	 * This single static format is shared by all calls. doTran sets all three options again before
	 * each conversion.
	 */
	static HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();

	public static String doTran(String text) {

		outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		outputFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
		outputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		try {
			return PinyinHelper.toHanyuPinyinString(text, outputFormat, "");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return text;
	}
}
