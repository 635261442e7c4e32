// Stand-in for the SIP engine: a plain replacement written from this app's callers (no audio, no network).
package com.evmelin.lcgg.csipsimple.api;

import java.io.UnsupportedEncodingException;

public class SipUri {

	private static final String USER_UNRESERVED = "-_.!~*'()&=+$,;?/";

	/** Escapes the user part of a SIP URI: letters, digits and the allowed marks stay, the rest become %XX. */
	public static String encodeUser(String user) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < user.length(); i++) {
			char c = user.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || USER_UNRESERVED.indexOf(c) >= 0) {
				sb.append(c);
			} else {
				try {
					for (byte b : String.valueOf(c).getBytes("UTF-8"))
						sb.append(String.format("%%%02X", b & 0xff));
				} catch (UnsupportedEncodingException e) {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
