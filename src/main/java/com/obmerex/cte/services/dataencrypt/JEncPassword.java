/*
 * Returns the Base64 text of the SHA1 digest of a password's default-charset bytes; any failure,
 * including a null password, yields null instead of an exception.
 */
package com.obmerex.cte.services.dataencrypt;

import com.obmerex.util.crypt.Base64;
import com.obmerex.util.crypt.SHA1;

public class JEncPassword {
	public JEncPassword() {
	}

	public static String encIBankingPasswd(String plainTextPwd) {
		byte input[] = new byte[1024];
		String encPwd = null;
		try {
			input = plainTextPwd.getBytes();
			SHA1 sha1 = new SHA1();
			sha1.init();
			sha1.update(input, input.length);
			byte digest[] = sha1.end();
			byte byEncoded[] = (new Base64()).encode(digest);
			encPwd = new String(byEncoded);
		} catch (Exception e) {
			return null;
		}
		return encPwd;
	}
}
