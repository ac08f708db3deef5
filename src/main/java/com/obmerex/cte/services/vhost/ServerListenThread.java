/*
 * Accepts TCP connections on one port in a background thread that the constructor starts, and
 * hands each accepted socket to the listener. close sets the stop flag before closing the server
 * socket, so the accept failure that the close causes ends the loop without being printed.
 */
package com.obmerex.cte.services.vhost;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 虚拟主机的监听线程: 在指定端口接受连接,每个新连接交给ServerListener处理
 */
public class ServerListenThread implements Runnable {

	private ServerListener listener = null;

	private ServerSocket serverSocket = null;

	private boolean isStop = false;

	/**
	 * 打开监听端口并启动监听线程
	 * @param listener 新连接的处理者
	 * @param port 监听的端口
	 * @throws IOException 端口不能监听
	 */
	public ServerListenThread(ServerListener listener, int port) throws IOException {
		this.listener = listener;
		serverSocket = new ServerSocket(port);
		Thread aThread = new Thread(this);
		aThread.setName("Virtual host listen thread at port: " + port);
		aThread.start();
	}

	public void run() {
		while (!isStop) {
			try {
				Socket aSocket = serverSocket.accept();
				listener.newSocketAccepted(aSocket);
			} catch (IOException e) {
				if (!isStop)
					System.out.println("Exception from ServerListenThread: " + e);
				// Any IOException ends the loop for good, because there is no retry.
				break;
			}
		}
	}

	/**
	 * 停止监听
	 */
	public void close() {
		isStop = true;
		try {
			serverSocket.close();
		} catch (Exception e) {
		}
	}
}
