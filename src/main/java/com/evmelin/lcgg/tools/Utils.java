/*
 * Static string helpers for phone numbers, pinyin names, initials and HTML stripping.
 */
package com.evmelin.lcgg.tools;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class Utils {

	/**
	 * 号码只保留数字，去掉开头的 +86 或 0086
	 */
	public static String analysePhoneNumber(String number) {
		if (number == null) {
			return "";
		}
		String s = number.trim();
		// Checked before digit stripping because '+' is removed below; e.g. "+86 138-0000-0001"
		// gives 13800000001, and "00 86 13800000001" loses its 0086 after stripping.
		if (s.startsWith("+86")) {
			s = s.substring(3);
		}
		s = s.replaceAll("[^0-9]", "");
		if (s.startsWith("0086")) {
			s = s.substring(4);
		}
		return s;
	}

	/**
	 * 11位、以1开头的手机号
	 */
	public static boolean isMobileNO(String mobiles) {
		// matches must cover the whole string, so e.g. " 13800000001" or "+8613800000001" is
		// rejected.
		return mobiles != null && mobiles.matches("1\\d{10}");
	}

	/**
	 * 汉字转为小写拼音，各音节及其它词之间用一个空格分隔，如 "张三" → "zhang san"
	 */
	public static String getPinYin(String name) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);

		StringBuilder result = new StringBuilder();
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			String[] pinyins = null;
			try {
				// A character with several readings keeps the first; a null result marks a
				// character with no pinyin.
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
			if (pinyins != null && pinyins.length > 0) {
				// Any buffered run of other characters is flushed first to keep order; e.g. "Tom张"
				// gives "Tom zhang", with only the pinyin lowercased.
				appendWord(result, word);
				appendWord(result, new StringBuilder(pinyins[0]));
			} else if (Character.isWhitespace(c)) {
				appendWord(result, word);
			} else {
				word.append(c);
			}
		}
		appendWord(result, word);
		return result.toString();
	}

	private static void appendWord(StringBuilder result, StringBuilder word) {
		if (word.length() == 0) {
			return;
		}
		// A separator goes only between words, so there is no leading or trailing space and runs
		// of whitespace collapse.
		if (result.length() > 0) {
			result.append(' ');
		}
		result.append(word);
		word.setLength(0);
	}

	/**
	 * 大写首字母，不是字母或为空时返回 "#"
	 */
	public static String getFirstLetter(String str) {
		if (str == null || str.length() == 0) {
			return "#";
		}
		// Only ASCII letters count; e.g. "zhang" gives "Z", while "张" or "1" give "#".
		char c = Character.toUpperCase(str.charAt(0));
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		return "#";
	}

	/**
	 * 去掉HTML标签
	 */
	public static String delHTMLTag(String htmlStr) {
		// Removes every span from '<' to the next '>'; a lone '<' with no later '>' stays.
		return htmlStr.replaceAll("<[^>]*>", "");
	}
}
