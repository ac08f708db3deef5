/*
 * Holds a listen port and whether its connections stay open.
 */
package com.obmerex.cte.services.tcpip;

/** 
 * 等待端口配置
 * 	
 */
public class ListenPort {
        protected int port;
     	protected boolean keepAlive = false;       
}
