/*
 * Encrypts or decrypts bytes with DES in ECB mode with PKCS5 padding, through one helper that
 * derives the key from a string.
 */
package com.obmerex.util.crypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES加密/解密(DES/ECB/PKCS5Padding),密钥取密钥串的前8个字节,不足补0
 */
public class Des {

	public byte[] encrypt(String key, byte[] data) {
		return crypt(Cipher.ENCRYPT_MODE, key, data);
	}

	public byte[] decrypt(String key, byte[] data) {
		return crypt(Cipher.DECRYPT_MODE, key, data);
	}

	private byte[] crypt(int mode, String key, byte[] data) {
		// The key is always 8 bytes: a longer key string is cut and a shorter one is zero-filled,
		// after conversion in the platform default charset.
		byte[] keyBytes = new byte[8];
		byte[] src = key.getBytes();
		System.arraycopy(src, 0, keyBytes, 0, Math.min(8, src.length));
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(keyBytes, "DES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException("DES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " error: " + e.getMessage());
		}
	}
}
