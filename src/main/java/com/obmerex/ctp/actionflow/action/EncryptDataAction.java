/*
 * Encrypts the text in the context field named by oriDataName and stores it, Base64 encoded, in
 * the field named by encryptDataName. The key comes from the Base64 keyStr parameter through the
 * same seeding steps DecryptDataAction uses, with the algorithm parameter in ECB mode and PKCS5
 * padding. Returns 0, or 1 after recording a CTEException.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import java.util.Base64;

public class EncryptDataAction extends CTEAction {
	public EncryptDataAction() {
	}


	public int execute(Context context) throws Exception {
		String encroptMode = "ECB";
		String paddingMode = "PKCS5Padding";
		String algorithm = "DES";
		String keyStr = "";
		String oriDataName = "";
		String encryptDataName = "";

		try {

			// 取得定义的参数值
			algorithm = (String) this.getParams().getValueAt("algorithm");
			keyStr = (String) this.getParams().getValueAt("keyStr");
			oriDataName = (String) this.getParams().getValueAt("oriDataName");
			encryptDataName = (String) this.getParams().getValueAt("encryptDataName");

			// 从Context中取出待加密数据
			String oriDataValue = (String) context.getValueAt(oriDataName);

			// 加解密用类及构造密钥实例
			Base64.Decoder base64decoder = Base64.getMimeDecoder();
			// The MIME encoder breaks its output into 76-character lines joined by CRLF, so long
			// results contain line breaks, which DecryptDataAction's MIME decoder skips.
			Base64.Encoder base64encoder = Base64.getMimeEncoder();

			// 得到密钥字节数组
			byte[] keyBytes = base64decoder.decode(keyStr);

			// 设定密钥，
			// 可以直接设定密钥，new SecretKeySpec(key,algorithm),
			// 也可以生成密钥，KeyGenerator generator =
			// KeyGenerator.getInstance(algorithm); generator.init(new
			// SecureRandom(key))
			KeyGenerator generator = KeyGenerator.getInstance(algorithm);
			// The decoded keyStr bytes seed SHA1PRNG and the generator draws the key from it, so
			// encryption and decryption reach the same key only when both run these steps with the
			// same keyStr and algorithm.
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(keyBytes);
			generator.init(random);
			Key key = generator.generateKey();

			// 创建Cipher类，并初始化加密用
			Cipher cipher = Cipher.getInstance(algorithm + "/" + encroptMode + "/" + paddingMode);
			cipher.init(Cipher.ENCRYPT_MODE, key);

			// 加密字符串，得到加密后字节数组
			byte[] encryptBytes = cipher.doFinal(oriDataValue.getBytes("UTF-8"));

			// 字节数组进行BASE64编码
			String encryptStr = base64encoder.encodeToString(encryptBytes);

			context.setValueAt(encryptDataName, encryptStr);

			return 0;
		} catch (Exception e) {
			context.setValueAt("CTEException", new TranFailException("EncryptDataAction001", this.getClass().getName() + ".execute()", "Encrypt Data Error.",
					CTEConstance.getThrowableStackMsg(e), (String) context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))));
			return 1;
		}
	}
}
