/*
 * Computes a SHA-1 digest in steps: init must run first, update feeds the first length bytes of a
 * buffer, and end returns the 20-byte digest and resets it for reuse.
 */
package com.obmerex.util.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1摘要: init, update, end
 */
public class SHA1 {

	private MessageDigest digest;

	public void init() {
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public void update(byte[] data, int length) {
		digest.update(data, 0, length);
	}

	public byte[] end() {
		return digest.digest();
	}
}
