/*
 * Accepts TCP connections on one port in its own thread, started by the constructor. Each accepted
 * socket gets a ReadThread that delivers messages to packageReceiver if set, else to
 * srvPackageProcessor. The live connection count rises on accept and falls in socketClosed, and
 * when maxThreads is above zero the accept loop waits on this object until socketClosed's
 * notifyAll brings the count below the limit. Readers of kept-open connections are also held in
 * readThreads until they close.
 */
package com.obmerex.cte.services.tcpip;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/** 
 * 监听线程
 * 	
 *
 */
public class ListenThread implements Runnable, SocketClosedListener{
	static boolean debug = false;				//是否调试模式	
	boolean isStop = false;						//是否停止监听
	PackageReceiver packageReceiver = null;		//消息接收者
	InputProcessor inputProcessor = null;		//通讯消息解析器，如分包处理等，以下两种都使用这个处理器
	ServerPackageProcessor srvPackageProcessor = null;  
	boolean keepAlive = false;					//使用长连接
	/**
	 * Zero or less disables the connection limit.
	 */
	int maxThreads = 0;							//最大接近连接数
	int currentThreadSize = 0;					//当前连接数
	ServerSocket socket;
	int port;	
	Vector readThreads = new Vector(10);		//连接队列
	
	static{
		String sdebug = System.getProperty("debugMode" ,"false");
			// Boolean.valueOf yields true only for "true" in any letter case; anything else turns
			// debug output off.
			debug=Boolean.valueOf(sdebug).booleanValue();	
	}
	
	// 注册新连接被接受通知事件
	private NewSocketAcceptListener aListener = null;
	public void setNewSocketAcceptListener(NewSocketAcceptListener listener){
		this.aListener = listener;
	}
	
	/**
	 * Creates a new instance of ListenThread
	 */
	public ListenThread() {

	}
	
	/**
	 * Creates a new instance of ListenThread
	 * @param port 监听的TCP/IP端口
	 * @param inputProcessor 通讯消息解析器，如分包处理等
	 * @param packageReceiver 消息接收者
	 * @param keepAlive 连接使用方式
	 */
	public ListenThread(int port, InputProcessor inputProcessor, PackageReceiver packageReceiver, boolean keepAlive) {
		this.port = port;
		this.inputProcessor = inputProcessor;
		this.packageReceiver = packageReceiver;
		this.keepAlive = keepAlive;

		// The thread starts only after every field is set, since run reads them at once.
		Thread aThread = new Thread(this);
		aThread.setName("Listen thread listen at port: " + port);
		aThread.start();
	}

	/**
	 * Creates a new instance of ListenThread
	 * @param port 监听的TCP/IP端口
	 * @param inputProcessor 通讯消息解析器，如分包处理等
	 * @param packageProcessor 消息接收者
	 * @param keepAlive 连接使用方式
	 */
	public ListenThread(int port, InputProcessor inputProcessor, ServerPackageProcessor packageProcessor, boolean keepAlive) {
		this.port = port;
		this.inputProcessor = inputProcessor;
		this.srvPackageProcessor = packageProcessor;
		this.keepAlive = keepAlive;

		Thread aThread = new Thread(this);
		aThread.setName("Listen thread listen at port: " + port);
		aThread.start();
	}
	
	/**
	 * 收到连接请求并打开后的处理流程 
	 */
	public void run() {
		try{
			trace(new StringBuffer("Listen thread listen at port: ").append(port).toString(), true);
			// The second argument is the backlog of queued, not yet accepted, connections.
			socket = new ServerSocket(port, 100);
		}catch(Exception e){
			trace(new StringBuffer("Failed to listen: ").append(e).toString(), true);
			return;
		}
		while(!isStop){
			try{
				//accept()方法在收到一个TCP/IP请求后就构建一个Socket。除此之外，阻塞
				Socket aSocket =socket.accept();
				if (aSocket != null) {
					ReadThread aReadThread = null;
					// packageReceiver takes precedence when both are set; with neither, run
					// returns and listening ends.
					if(packageReceiver != null)
						aReadThread = new ReadThread(aSocket, inputProcessor, packageReceiver, keepAlive);
					else if(srvPackageProcessor != null)
						aReadThread = new ReadThread(aSocket, inputProcessor, srvPackageProcessor, keepAlive);
					else 
						return;

					synchronized(this) {
						currentThreadSize++;
						trace(new StringBuffer("Listen Thread [").append(port).append("] threads:+ ").append(currentThreadSize).toString());
					}
					// Registering after the count is raised ensures each close has a matching
					// increment to undo.
					aReadThread.setSocketClosedListener(this);
					//只有长连的处理才会在进程中逗留
					if(keepAlive) readThreads.addElement(aReadThread);

					if (aListener != null) {
						aListener.newSocketAccepted(aSocket);
					}
				}
				//maxThreads 大于0时才进行线程数量控制
				if(maxThreads > 0) {
					synchronized(this) {
							// Example: maxThreads 2 with two open connections blocks further
							// accepts until one closes; the 10-second wait makes it recheck even
							// without a notify.
							while(currentThreadSize >= maxThreads) {
							try{
								trace(new StringBuffer("ListenThread listen on port [").append(port).append("] reatch the max read threads ").append(maxThreads).append("！").toString());
								wait(10000);
							}catch(Exception e) {
							}
						}	
					}
				}

			}catch(IOException e){
				trace(new StringBuffer("Exception from ListenThread on port[").append(port).append("]").append(e).toString(), true);
				break;
			}
		}
	}
	/**
	 * Closing the server socket is what unblocks accept; setting isStop alone would leave the loop
	 * blocked until the next connection.
	 */
	public void stop(){
		isStop = true;
		try{
			socket.close();
		}catch(Exception e){
		}
	}
	
	/**
	 * 处理连接被双方关闭，从连接维护队列中删除
	 * @param eventSrc 过期的连接ReadThread
	 */
	public void socketClosed(Object eventSrc) {
		synchronized(this) {
			// Removal does nothing for short-connection readers, which were never added, but the
			// count is still decremented.
			readThreads.remove(eventSrc);
			currentThreadSize--;
			trace(new StringBuffer("Listen Thread [").append(port).append("] threads:- ").append(currentThreadSize).toString());
			this.notifyAll();
		}
	}
	
	/**
	 * 输出debug信息
	 * @param msg
	 */
	private void trace(String msg) {
		// Ordinary messages print only in debug mode; callers passing true always print.
		trace(msg,debug);
	}

	/**
	 * 输出debug信息
	 * @param msg
	 * @param traceAble
	 */
	private void trace(String msg,boolean traceAble) {
		if (traceAble){
			System.out.println(msg);
		}	
	}
}
