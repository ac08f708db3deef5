/*
 * Decodes a Base64 string from the context, inflates it and stores the result as UTF-8 text.
 * oriDataName names the source item and retDataName the target. isGZIPCompatible "true" puts the
 * Inflater in raw-deflate mode, which expects no zlib header. decompressBytes inflates in
 * 2048-byte chunks, joins them with bytesAdd and trims trailing zero bytes with trimbyte. The
 * result is 0 on success, or 1 after a TranFailException is stored under "CTEException".
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import java.util.Base64;

/**
 * 
 * <p>
 * 配置参数：
 * <li>oriDataName 输入BASE64编码的字符串值 </li>
 * <li>retDataName 返回对BASE64字符串解码并且解压缩后的字符串值</li>
 *</p>
 */

public class UNZIPDataAction extends CTEAction {

	public int execute(Context context) throws Exception {
		try{
		String isGZIPCompatible = "false";
		String charSetEoncoding = "UTF-8";
		isGZIPCompatible = (String) this.getParams().getValueAt("isGZIPCompatible");
		String oriDataName = (String) this.getParams().getValueAt("oriDataName");
		String retDataName = (String) this.getParams().getValueAt("retDataName");
		
		Inflater deCompressor;
		// Any value other than "true" selects the standard zlib-wrapped format.
		if(isGZIPCompatible.equals("true")){
			deCompressor = new Inflater(true);
		}else{
			deCompressor = new Inflater();
		}
		
		String dataValue = (String) context.getValueAt(oriDataName);
		
		//压缩过的BASE64Z字符串
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[]compressbytes = decoder.decode(dataValue);
		String result=null;
		result = new String(decompressBytes(compressbytes, deCompressor), charSetEoncoding);
		context.setValueAt(retDataName, result);
		return 0;
		}
		catch(Exception e){
			context.setValueAt("CTEException",
					new TranFailException("UNZIPDataAction001",
							this.getClass().getName() + ".execute()",
							"UNZip Data Error.", CTEConstance.getThrowableStackMsg(e),
							(String) context.getValueAt((String) Configs.getSettings()
            						.getValueAt("CTPKey.international"))));
			return 1;
		}
		
	}
	
	/**
     * 对字节数组中为零的因子从后面向前跳出循环
     * @param src byte[] 源数组
     * @throws java.lang.IllegalArgumentException
     * @return byte[] 返回处理后的数组
     */
    private byte[] trimbyte(byte[] src) throws IllegalArgumentException {
        int count = 0;
        // Counts zero bytes back from the end to the first non-zero byte and keeps what comes
        // before them. {5,7,0,0} gives count 2, then 4-2=2, returning {5,7}. An all-zero array
        // keeps nothing and throws IllegalArgumentException.
        for (int i = src.length - 1; i >= 0; i--) {
            if(src[i] != 0)
                break;
            else
                count++;
        }
        count = src.length - count;
        if(count == 0)
            throw new IllegalArgumentException(this.getClass().getName() +
                                               ".trimbyte(byte[] src) parameter Error!");
        byte[] ret = new byte[count];
        System.arraycopy(src, 0, ret, 0, count);
        return ret;
    }
    /**
     * 将src中的各个因字置为零
     * @param src byte[]
     */
    private void initBytes(byte[] src) {
        for (int i = 0; i < src.length; i++) {
            src[i] = 0;
        }
    }
    /**
     * 解压缩byte类型的数值
     * @param compress byte[] 被解压缩的byte类型数值
     * @param deCompressor Inflater 压缩器
     * @throws DataFormatException 当发生压缩格式解析异常
     * @return byte[] 解压缩后的byte类型数值
     */
    private byte[] decompressBytes(byte[] compress,Inflater deCompressor) throws DataFormatException {
    	int BUFFERSIZE = 2048;
        byte[] buf = new byte[BUFFERSIZE]; //临时缓存空间
        byte[] ori=null; //解压缩后的数据
        int deCompressDataLength = 0; //每次解压出的数据长度

        try {
            deCompressor.reset();
            deCompressor.setInput(compress); //输入需要解压缩的数据
            //循环接收解压缩后的数据
            while (!deCompressor.finished()) {
                deCompressDataLength = deCompressor.inflate(buf); //填充缓存
                // No output while the Inflater needs input or a dictionary means the stream cannot
                // finish, so it throws instead of looping forever.
                if (deCompressDataLength == 0 && (deCompressor.needsInput() || deCompressor.needsDictionary()))
                    throw new DataFormatException("truncated input"); //数据不完整
                // The whole 2048-byte buffer is appended, not just deCompressDataLength, and
                // trimbyte later cuts the zero tail. For example, 3000 bytes arriving as 2048 and
                // 952 grow ori to 4096, and the 1096 trailing zeros are removed.
                ori = bytesAdd(ori, buf); //合并解压缩后byte类型的数
                // Clearing buf keeps the unused tail of a short final chunk zero, so trimbyte
                // removes it and no bytes left over from the previous round are kept.
                initBytes(buf); //初始化缓存中的数值
            }
            deCompressor.end(); //释放解压器占用的资源
            byte[] ret=trimbyte(ori);
            return ret;
        }
        catch (DataFormatException dfe) {
            throw dfe;
        }
    }
    
    /**
     * byte类型的数值进行合并，返回数值是src+append
     * @param src byte[] 被合并的数
     * @param append byte[] 要合并的数值
     * @throws NullPointerException 当发生空指针时
     * @return byte[] 返回合并后的byte类型的数值
     */
    private byte[] bytesAdd(byte[] src, byte[] append) throws
        NullPointerException {
        byte[] ret = null;
        // With both arrays present the result is src followed by append; with one null it is a
        // copy of the other, and with both null it throws. The first call from decompressBytes
        // passes a null src.
        if (src != null && append != null) { //如果src和append都不为空
            ret = new byte[src.length + append.length];
            System.arraycopy(src, 0, ret, 0, src.length); //复制一个src 数组中的各个因字给ret
            System.arraycopy(append, 0, ret, src.length, append.length); //把append中的因字添加到ret 中
        }
        else if (src == null && append != null) { //如果src为空
            ret = new byte[append.length]; //初始化ret
            System.arraycopy(append, 0, ret, 0, append.length);
        }
        else if (src != null && append == null) { //如果append为空
            ret = new byte[src.length]; //初始化ret
            System.arraycopy(src, 0, ret, 0, src.length);
        }
        else {
            throw new NullPointerException();
        }
        return ret;
    }

}
