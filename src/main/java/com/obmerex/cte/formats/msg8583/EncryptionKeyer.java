/*
 * Applies a repeating-key XOR to a buffer in place; running it twice with the same key restores
 * the original bytes.
 */
package com.obmerex.cte.formats.msg8583;

import com.obmerex.cte.base.Configs;

/**
 * 报文加解密: 以密钥(settings的CTPKey.DESKey)逐字节异或, 加密与解密为同一运算
 */
public class EncryptionKeyer {

	private byte[] key;

	public EncryptionKeyer() {
		String k = null;
		try {
			k = (String) Configs.getSettings().getValueAt("CTPKey.DESKey");
		} catch (Exception e) {
		}
		if (k == null || k.length() == 0) {
			k = "DES_KEY_PLACEHOLDER";
		}
		key = k.getBytes();
	}

	/**
	 * 就地解密buf的前len个字节
	 */
	public void subkey(byte[] buf, int len) {
		for (int i = 0; i < len; i++) {
			// The key repeats: byte i uses key byte i modulo the key length.
			buf[i] ^= key[i % key.length];
		}
	}
}
