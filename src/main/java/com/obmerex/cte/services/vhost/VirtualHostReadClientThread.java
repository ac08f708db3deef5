/*
 * Serves one accepted socket on its own daemon thread. The constructor takes the socket's streams
 * and starts the thread. run reads one request frame through getBodyPackage, ignores its content,
 * writes a fixed pipe-separated reply framed the same way, and then closes the streams. A frame is
 * a five-character header whose characters 1 to 4 give the body length in bytes, followed by that
 * many body bytes.
 */
package com.obmerex.cte.services.vhost;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/*
 * This class is created when a Socket is accepted
 * Its run method reads one package from the socket
 * and sends the response to the client.
 */


public class VirtualHostReadClientThread implements Runnable {

  private InputStream in    = null;
  private OutputStream out  = null;

  private Thread thread     = null;
  
  private Socket socket     = null;

  /**
   * Both directions use this size: getBodyPackage reads exactly five header bytes first, and
   * processSocket pads the reply length to five digits.
   */
  final int HEAD_LENGTH = 5;  //定义表头的长度是5个字节
  
  boolean b_EBCDIC = false;			//是否对通讯报文进行EBCDIC编码
  
  boolean b_Encryp = false;			//是否对通讯报文进行加密
  

  /**
   * Constructor that takes the socket streams and starts the reading thread.
   */
  public VirtualHostReadClientThread(Socket socket, boolean isEBcdic, boolean isEncryp)
      throws IOException {
      
    b_EBCDIC = isEBcdic;
    
    b_Encryp = isEncryp;
    
    try {
      in = socket.getInputStream();   
      out = socket.getOutputStream();
      // 开始线程
      thread = new Thread(this);
      // The thread starts last, after in and out are set, because run uses them at once; as a
      // daemon it does not keep the JVM alive.
      thread.setName("Client read thread");
      thread.setDaemon(true);
      thread.start();
    }
    catch (IOException e) {
      // Throw the exception further on
      throw e;
    }
    
    
  }


  /**
   * The Listenerthread's run procedure.
   */
  public void run() {
  	 
  	  String payCode = "7223"; //定义了一个交易代码
  	  
	  processSocket(payCode);
     
  }
  
  
  private void processSocket(String payCode) {
  	
  	try {
  		// 读取请求报文
  		getBodyPackage();
  	  
  	  String returnStr = "0000|人民币|借|123,000,00|-|9时15分40秒|121|-|人民币|贷|121,20|-|10时15分40秒|131|-|人民币|借|2,345,20|-|11时7分42秒|121|-|";
  	
  	  int returnLen = 0;
  	  
  	  // Counted with the same default charset that getBytes uses below, so the header matches the
  	  // bytes actually written.
  	  returnLen = returnStr.getBytes().length; //长度不含报文头,与getBodyPackage读取一致
  	  
  	  String tmpStr = new Integer(returnLen).toString();
  	  
  	  String ooStr = "";
  	  
      // Left-pads with zeros to five characters: a 187-byte body gives tmpStr 187, two zeros, and
      // head 00187; a length of six or more digits adds no zeros and the header grows past five.
      for(int i=0; i<(HEAD_LENGTH-tmpStr.length()); i++)
      {
        ooStr = ooStr + "0";
      }
  	  
      String head =   ooStr + tmpStr;
 	  
      returnStr = head + returnStr;
  	  
     System.out.println(" reply data:"+returnStr);
  	  
     byte[] content = returnStr.getBytes();
	  	
  	 //send  	  
  	  send(content);
  	  
  	   	
  	  }
  	  catch(Exception e)
  	  {
  	  	
  	  	System.out.println("exception in processSocket");
  	  	
  	  }
  	  finally
  	  {
  	  	
  	  	clearup();
  	  	
  	  	}
  	  	
  	  
  }

/**
 * Close all open resource
 */
 private void clearup() {
   try {
     in.close();
     out.close();
     socket.close();
   }
   catch (Exception e) {
   }
   
 }

 public void send(byte[] msg) throws IOException {
 	
 	System.out.println("Send pkgLen = " + msg.length);
    try {
      out.write(msg);
      out.flush();
    }
    catch (IOException ie) {
    	
      System.out.println("Exception from HostConnection: " + ie);
      // Clean up by closing stream and socket
      try {
        out.close();
        socket.close();
        socket = null;
      }
      catch (Exception e) {
      }
      // Rethrown so that processSocket's catch logs it and its finally still runs clearup.
      throw ie;
    }
  }


  /**
	 * 读取主机返回的报文
	 */
	public byte[] getBodyPackage() throws IOException {

		int headSize = HEAD_LENGTH;

		int off = 0;

		byte[] buf = new byte[headSize];

		// 先读取报文头
		for (/* */;off < headSize;) {

			// read may return fewer bytes than asked, so the loop repeats until all five header
			// bytes have arrived; end of stream before that returns null.
			int len = in.read(buf, off, headSize - off);

			if (len < 0) {
				return null;
			}

			off += len;

		}

		// 读主机返回的报文
		byte[] headbuf = buf;

		String head = null;
		int contentLength = 0;
		try { // 将buf 转换为报文
			head = new String(headbuf);
			// Byte 0 is skipped: header 01234 yields 1234, so a 1234-byte body is expected; a
			// non-numeric header returns null instead.
			contentLength = new Integer(head.substring(1, HEAD_LENGTH))
					.intValue(); // 长度不含第0个字节
		} catch (Exception tempE) {
			System.out.println("Fatal error in GoldcardInput comm processor! read a invalid package!");
			return null;
		}

		// 继续读正文了
		off = 0;
		byte[] buff = new byte[contentLength];

		for (/* */;off < contentLength;) {
			int len = 0;
			try {
				len = in.read(buff, off, contentLength - off);
			} catch (IOException e) {
				// A read error or end of stream stops the loop early; the unread tail of buff
				// stays zero and the full-length buffer is still returned.
				break;
			}

			if (len == -1) {
				break;
			}

			off += len;
		}

		System.out.println("host read full package len = "
					+ contentLength);

		return buff;
	}
	
	
  public void setb_EBCDIC(boolean b){
  	b_EBCDIC = b;
  }
  
  public void setb_Encryp(boolean b){
  	b_Encryp = b;
  }
  
  
  
}
