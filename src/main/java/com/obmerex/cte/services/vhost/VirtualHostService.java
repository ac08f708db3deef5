/*
 * Configures and runs the virtual host listener. persistentFrom reads the port from the settings
 * node, builds a VirtualHostSrvListener, and starts a ServerListenThread on that port. terminate
 * closes that thread before the base service shuts down.
 */
package com.obmerex.cte.services.vhost;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VirtualHostService extends Service
{
	// 服务初始化的时候启动的Thread
	private ServerListenThread sListenThread = null;
	
	// 接收HOST连接的ServerListener  
	private ServerListener srvListener = null;
	
	// 接入客户端连接  
	private int port; //上端主机连接的端口
	
	private boolean b_EBCDIC = true;  				//是否对通讯报文进行EBCDIC转码
	
	private boolean b_Encryp = true;					//是否对通讯报文进行加密
	
	
	public VirtualHostService() 
	{
		super();
	}
	
	// 获得Settings中的参数
	public Object persistentFrom(Node aNode)
	{
		NamedNodeMap attrMap = aNode.getAttributes();
		int len = attrMap.getLength();
		
		for (int i = 0; i < len; i++) 
		{
			Node tmpNode = attrMap.item(i);
			String nodeName = tmpNode.getNodeName().trim();
			String nodeValue = tmpNode.getNodeValue();
			 
			// Any attribute whose name ends in port sets the port, so the last one wins; a
			// non-numeric value throws NumberFormatException out of this method, and with no such
			// attribute port stays 0.
			if (nodeName.endsWith("port")) 
			{
				port = (new Integer(nodeValue)).intValue();
			} 
		}
		
		// Both flags still hold their initial true values here, since nothing in this class
		// changes them.
		srvListener = new VirtualHostSrvListener(b_EBCDIC,b_Encryp);  // 初始化
		
		startListenThread();
		
		return this;
	}

   /**
	 * 启动监听线程
	 */
	public void startListenThread() 
	{
		try 
		{
			System.out.println("to start ListenThread");
			sListenThread = new ServerListenThread(srvListener, port);
			System.out.println("ListenThread started ok! on port " + port);
		}
		catch (Exception e) 
		{
			System.out.println(e);
		}
	}
	
	
   /**
	 * 结束服务,首先释放资源 
	 */
	public void terminate() throws CTEException 
	{
		srvListener = null;	
		if (sListenThread != null) 
		{
			sListenThread .close();		
			sListenThread = null;
		}
		super.terminate();
	}

}
