/*
 * Creates one VirtualHostReadClientThread per accepted socket, which starts its own reading
 * thread; errors from that constructor are only printed, and showMessage discards every message.
 */
package com.obmerex.cte.services.vhost;

import java.net.Socket;

public class VirtualHostSrvListener implements ServerListener 
{

	public VirtualHostSrvListener(boolean isebcdic, boolean isencryp) 
	{
		
		b_EBCDIC = isebcdic;
		
		b_Encryp = isencryp;
	}

	private boolean b_EBCDIC = true;  	//是否对通讯报文进行EBCDIC转码
	
	private boolean b_Encryp = true;	//是否对通讯报文进行加密


	public void showMessage(String message) 
	{
		
		return ;
	}

	/**
	 * 当一个Socket被Accept时同时启动读取Socket的监听Thread
	 */
	public void newSocketAccepted(Socket newSocket) 
	
	{
		
		try 
		{
			new VirtualHostReadClientThread(newSocket,b_EBCDIC,b_Encryp);
		} 
		
		catch (Exception e) 
		{
			System.out.println(e);
		}
	}

}
