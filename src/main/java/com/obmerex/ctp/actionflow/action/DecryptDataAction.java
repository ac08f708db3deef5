/*
 * Reverses EncryptDataAction: it takes the Base64 string in the context field named by
 * encryptDataName, decrypts it with a key derived from the Base64 keyStr parameter, and stores the
 * UTF-8 text in the field named by oriDataName. Key derivation, mode and padding match
 * EncryptDataAction, so both need the same algorithm and keyStr for a value to round-trip. Returns
 * 0, or 1 after recording a CTEException.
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

public class DecryptDataAction extends CTEAction {
    public DecryptDataAction() {
    }

    public int execute(Context context) throws Exception {
        String encroptMode = "ECB";
        String paddingMode = "PKCS5Padding";
        String algorithm = "DES";
        String keyStr = "";
        String encryptDataName = "";
        String oriDataName = "";
        String secLibRegMode = "dynamic";

        try {
            /* 根据需要，请按照JCA安全框架规范加载安全服务提供者 */
            if (secLibRegMode.equals( "dynamic")) {
                //动态注册安全服务提供者方式
            }
            //取得定义的参数值
            algorithm = (String)this.getParams().getValueAt("algorithm");
            keyStr = (String)this.getParams().getValueAt("keyStr");
            oriDataName = (String)this.getParams().getValueAt("oriDataName");
            encryptDataName = (String)this.getParams().getValueAt("encryptDataName");

            //从Context中取出加密数据
            String encryptDataValue = (String)context.getValueAt(encryptDataName);

            //加解密用类及构造密钥实例
            Base64.Decoder   base64decoder   =   Base64.getMimeDecoder();

            //得到密钥字节数组
            byte[] keyBytes = base64decoder.decode(keyStr);

            //设定密钥，
            //可以直接设定密钥，new SecretKeySpec(key,algorithm),
            //也可以生成密钥，KeyGenerator generator = KeyGenerator.getInstance(algorithm); generator.init(new SecureRandom(key))
            KeyGenerator generator = KeyGenerator.getInstance(algorithm);
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(keyBytes);
            generator.init(random);
            Key key = generator.generateKey();

            //创建Cipher类，并初始化解密用
            Cipher cipher = Cipher.getInstance(algorithm + "/" + encroptMode + "/" +
                                               paddingMode);
            cipher.init(Cipher.DECRYPT_MODE, key);

            //解密字符串，得到字节数组
            byte[] encryptBytes = cipher.doFinal(base64decoder.decode(encryptDataValue));

            // UTF-8 matches the charset EncryptDataAction uses to turn the text into bytes.
            context.setValueAt(oriDataName, new String(encryptBytes, "UTF-8"));

            return 0;
        } catch (Exception e) {
            context.setValueAt("CTEException",
                               new TranFailException("DecryptDataAction001",
                    this.getClass().getName() + ".execute()",
                    "Decrypt Data Error.",
                    CTEConstance.getThrowableStackMsg(e),
                    (String)context.getValueAt( (String)Configs.getSettings().
                                               getValueAt("CTPKey.international"))));
            return 1;
        }
    }
}
