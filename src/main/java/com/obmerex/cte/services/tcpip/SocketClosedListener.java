package com.obmerex.cte.services.tcpip;

/**
 * 连接关闭通知
 * */
public interface SocketClosedListener {
	/**
	 * 连接关闭通知
	 * @param eventSrc 哪个连接关闭
	 */
	void socketClosed(Object eventSrc);
}
