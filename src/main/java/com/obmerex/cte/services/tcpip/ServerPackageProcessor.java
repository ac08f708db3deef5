package com.obmerex.cte.services.tcpip;

import java.io.OutputStream;

/**
 * 服务器包处理接收接口
 *
 */
public interface ServerPackageProcessor{
	/**
	 * 新到报文被通知
	 * @param pkg 报文内容
	 * @param out 网络连接中的输出流
	 */
	public void newPackageReceived(byte[] pkg, OutputStream out, ClientInfo clientInfo);
	
	/**
	 * 返回状态信息，用于通信状态UI显示
	 * @return 
	 */
	public String getStatus();
}
