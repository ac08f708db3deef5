/*
 * Builds a string of the given length by drawing characters from a set expanded out of the scope,
 * using one SecureRandom shared by all calls.
 */
package com.obmerex.util.algorithm;

import java.security.SecureRandom;
import java.util.StringTokenizer;

/**
 * 随机字符串: 字符取自scope给出的范围(如 0-9|A-Z|a-z, 以"|"分隔,
 * 每段为"起-止"或若干单个字符); delim不为空时置于相邻字符之间
 */
public class RandomStringUtils {

	private static SecureRandom random = new SecureRandom();

	public static String random(int length, String scope, String delim) {
		if (length < 0)
			throw new IllegalArgumentException("length " + length + " is negative");
		StringBuffer chars = new StringBuffer();
		StringTokenizer st = new StringTokenizer(scope == null ? "" : scope, "|");
		while (st.hasMoreTokens()) {
			String part = st.nextToken();
			// Only a three-character form such as 'a-z', whose start is not after its end, counts
			// as a range. Anything else, such as 'z-a' or 'ab', adds its characters literally, and
			// a character listed twice becomes twice as likely.
			if (part.length() == 3 && part.charAt(1) == '-' && part.charAt(0) <= part.charAt(2)) {
				for (char c = part.charAt(0); c <= part.charAt(2); c++)
					chars.append(c);
			} else {
				chars.append(part);
			}
		}
		if (chars.length() == 0)
			throw new IllegalArgumentException("no character in scope " + scope);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			if (i > 0 && delim != null)
				sb.append(delim);
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
