/*
 * Re-encodes byte arrays between GBK and the IBM935 host code page by decoding with one charset
 * and encoding with the other.
 */
package com.obmerex.cte.formats.msg8583;

import java.io.UnsupportedEncodingException;

/**
 * GBK与主机EBCDIC(IBM935,双字节段前后加移入移出符0x0E/0x0F)字节间的转换
 */
public class EBCDIC2GBKConvertor {

	static final String GBK = "GBK";

	static final String EBCDIC = "IBM935";

	public static byte[] GBK2EBCDIC(byte[] src) {
		return convert(src, GBK, EBCDIC);
	}

	public static byte[] EBCDIC2GBK(byte[] src) {
		return convert(src, EBCDIC, GBK);
	}

	private static byte[] convert(byte[] src, String from, String to) {
		try {
			return new String(src, from).getBytes(to);
		} catch (UnsupportedEncodingException e) {
			// A charset missing from this JVM surfaces as an unchecked IllegalStateException
			// instead of a checked exception.
			throw new IllegalStateException("charset not supported: " + e.getMessage());
		}
	}
}
