package com.obmerex.cte.services.tcpip;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Trace;

import java.io.OutputStream;

/**
 * 报文处理方式
 */

public class HostPackageProcessor implements PackageProcessor { 
	private OutputStream outStream=null;
	
	/**
	*收到的主机新报文处理
	*
	* @param msg- 收到的报文内容
	* @param out- CTEServer连接主机的OutputStream
	* @return byte[]
	*/
	public byte[] processNewPackage(byte[] msg, OutputStream out) {
		// The counter goes up before processing and comes down after it. doProcess exceptions are
		// caught and traced, so the decrement still runs.
		this.outStream = out;
		synchronized(this) {
			CTEConstance.onlineCount++;
		}
		try{
			doProcess(msg);
		}catch(Exception e){
			Trace.trace(e);
		}
		synchronized(this){
			CTEConstance.onlineCount--;
		}
		// Always null.
		return null;
	}

	/**
	 * 具体的交易处理流程，本例不做任何处理
	 * @param msg 报文内容
	 * @return 0
	 */
	private int doProcess(byte[] msg){
		return 0;
	}
}
