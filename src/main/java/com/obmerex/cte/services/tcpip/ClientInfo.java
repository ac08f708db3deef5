package com.obmerex.cte.services.tcpip;

/**
 * 客户端连接信息
 */
public class ClientInfo {
	/**
	 * Set by ReadThread from the accepted socket's remote address, once per connection.
	 */
	public String clientAddr;		//Client IP地址
	public int clientPort;			//Client port
	public String clientHostName;	//clint 主机名
}
