/*
 * Reads one framed message from a stream: a 5-byte header is read first, optionally decrypted and
 * converted from EBCDIC, and its characters at positions 1 to 4 give the body length in decimal.
 * Exactly that many body bytes are then read and returned, and outgoing messages pass through
 * wrapeMessagePackage unchanged.
 */
package com.obmerex.cte.services.tcpip;

import com.obmerex.cte.formats.msg8583.EBCDIC2GBKConvertor;
import com.obmerex.cte.formats.msg8583.EncryptionKeyer;

import java.io.IOException;
import java.io.InputStream;

/**主机通讯处理
 * 对收到的报文进行处理以决定进入交易处理流程
 */
public class HostCommProcessor implements InputProcessor {
	final int HEAD_LENGTH = 5;	
	boolean b_EBCDIC = false;
	boolean b_Encryp = false;

	public byte[] processInput(InputStream in) throws IOException {
		int off = 0;
		byte[] buf = new byte[HEAD_LENGTH];		// 报文头长度5个字节
		do{
			// The header may arrive in pieces, so the offset accumulates until all 5 bytes are in.
			off = off + in.read(buf, off, HEAD_LENGTH-off);
			if (off >= HEAD_LENGTH) {
				byte[] headbuf = buf;
				EncryptionKeyer keyer = new EncryptionKeyer();
				// Decryption runs before the EBCDIC conversion, so the conversion sees plain
				// bytes.
				if (b_Encryp) {
					keyer.subkey(headbuf,HEAD_LENGTH);	//解密
				}
				if (b_EBCDIC) {
					headbuf = EBCDIC2GBKConvertor.EBCDIC2GBK(headbuf);
				}
				String head=new String(headbuf);
				// Character 0 is skipped; for a header whose last four characters read "0128" the
				// body length is 128, and non-digits make the parse throw NumberFormatException.
				head=head.substring(1,5);
				int contentLength = (new Integer(head)).intValue();	//报文内容长度
				
				off = 0;
				byte[] buff = new byte[contentLength];
				// If the stream ends or fails early the loop stops and the array is returned at
				// full length, with its unread tail left as zeros.
				while(off < contentLength){
					int len;
					try {
						len = in.read(buff, off, contentLength-off);
						if (len == -1) {
							break;
						} else {
							off = off + len;
						}
					}catch(IOException e) {
						break;
					}
				}
				return buff;
			}
		}while(off >= 0);
		
		return null;
	}

	public void setb_EBCDIC(boolean b) {
		b_EBCDIC = b;
	}

	public void setb_Encryp(boolean b) {
		b_Encryp = b;
	}

	/**
	* 复制客户端消息时的处理
	* @param srcMsg 源消息
	* @return 返回要发送到目标服务的消息数据
	*/
	public byte[] wrapeMessagePackage(byte[] srcMsg) {
		return srcMsg;
	}

}
