/*
 * Encodes with the standard alphabet and no line breaks. Decodes with the MIME decoder, which
 * ignores characters outside the alphabet, such as line breaks.
 */
package com.obmerex.util.crypt;

/**
 * Base64编码/解码(解码时忽略换行)
 */
public class Base64 {

	public byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
