package com.obmerex.cte.services.tcpip;

import java.net.Socket;

/**
 * 新连接被接受通知*/
public interface NewSocketAcceptListener {
	/**
	 * 连接被通知
	 * @param aSocket socket
	 */
	void newSocketAccepted(Socket aSocket);
}
