/*
 * Pulls one value out of a response string with a pull parser, stopping at the first matching
 * start tag. A matching element holding child elements makes nextText throw, which, like a null
 * input or a parse error, ends in the empty string.
 */
package com.evmelin.lcgg.tools;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

public class ParseXML {

	/**
	 * 返回第一个名为 tag 的元素的文本，没有时返回 ""
	 */
	public static String parseResponseXML(String xml, String tag) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// Trimmed first because an XML declaration must be the very first characters.
			parser.setInput(new StringReader(xml.trim()));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
					return parser.nextText().trim();
				}
				event = parser.next();
			}
		} catch (Exception e) {
		}
		return "";
	}
}
