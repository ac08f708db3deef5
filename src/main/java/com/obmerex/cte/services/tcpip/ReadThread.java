/*
 * Runs one thread per socket that keeps reading messages through inputProcessor and handing each
 * one, with the socket's output stream, to packageReceiver or else to srvPackageProcessor. A null
 * message, any exception, or the end of a single message in short mode ends the loop and notifies
 * the closed listener. Afterwards the streams and socket are closed. The thread starts inside each
 * constructor, so fields are assigned before start.
 */
package com.obmerex.cte.services.tcpip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 用于客户、服务器连接读取数据的线程对象，具备短连接、长连接、连接复用处理能力
 * 
 */
public class ReadThread implements Runnable{
	
	boolean keepAlive = false;		//是否长连接
	InputProcessor inputProcessor;	//输入处理器
	PackageReceiver packageReceiver;		//报文接收，用于处理包向连接输出流
	ServerPackageProcessor  srvPackageProcessor;
	boolean isStop = false;			
	Socket socket =  null;
	/**
	 * Only the constructor taking an id sets this and uses it in the thread name.
	 */
	int id;
	Thread thread = null;

	private SocketClosedListener socketClosedListener = null;

	public ReadThread(){

	}

	//注册socket被关闭通知事件
	public void setSocketClosedListener(SocketClosedListener listener) {
		this.socketClosedListener = listener;
	}
	
	/**
	 * Creates a new instance of ReadThread
	 * @param socket 接收数据的socket
	 * @param inputProcessor //主机通讯输入处理器
	 * @param packageReceiver 数据流程处理器，用于处理包向连接输出流
	 * @param keepAlive false 短连接，true 长连接，ReadThread是否断开连接控制
	 */
	public ReadThread(Socket socket, InputProcessor inputProcessor, PackageReceiver packageReceiver, boolean keepAlive) {
		this.socket = socket;
		this.inputProcessor = inputProcessor;
		this.packageReceiver = packageReceiver;
		this.keepAlive = keepAlive;
				
		Thread aThread = new Thread(this);
		
		aThread.start();
		// Assigned before the constructor returns, so setThreadName called right after
		// construction reaches the running thread.
		thread = aThread;
	}

	
	/**
	 * Creates a new instance of ReadThread
	 * @param socket 接收数据的socket
	 * @param inputProcessor //主机通讯输入处理器
	 * @param packageReceiver 数据流程处理器，用于处理包向连接输出流
	 * @param keepAlive false 短连接，true 长连接，ReadThread是否断开连接控制
	 */
	public ReadThread(Socket socket, InputProcessor inputProcessor, PackageReceiver packageReceiver, boolean keepAlive, int id) {
		this.socket = socket;
		this.inputProcessor = inputProcessor;
		this.packageReceiver = packageReceiver;
		this.keepAlive = keepAlive;
		this.id = id;
				
		Thread aThread = new Thread(this);
		aThread.setName("tcp/ip read thread " + id);
		
		aThread.start();
		thread = aThread;
	}


	/**
	 * Creates a new instance of ReadThread
	 * @param socket 接收数据的socket
	 * @param inputProcessor 主机通讯输入处理器
	 * @param packageProcessor 服务器通讯处理器
	 * @param keepAlive false 短连接，true 长连接，ReadThread是否断开连接控制
	 */
	public ReadThread(Socket socket, InputProcessor inputProcessor, ServerPackageProcessor packageProcessor, boolean keepAlive) {
		this.socket = socket;
		this.inputProcessor = inputProcessor;
		this.srvPackageProcessor = packageProcessor;
		this.keepAlive = keepAlive;

		// Filled before the thread starts so run can pass it along; only this constructor builds
		// it, and only srvPackageProcessor, set only here, receives it.
		clientInfo = new ClientInfo();
		clientInfo.clientAddr = socket.getInetAddress().getHostAddress();
		clientInfo.clientHostName = socket.getInetAddress().getHostName();
				
		Thread aThread = new Thread(this);
		aThread.setName("tcp/ip read thread");
		
		aThread.start();
		thread = aThread;
	}


	/**
	 * 线程处理，循环读取报文并交给接收者处理
	 */
	public void run(){
		//读入连接、输出流
		InputStream in = null;
		OutputStream out = null;
		try{
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}catch(IOException e){
			System.out.println("Exception from ReadThread.run:" + e);
			// Leaving here skips the closed listener, so a listener waiting on this reader is not
			// notified.
			return;
		}
		while(true){
			try{
				//阻塞读取数据
				byte[] readMsg = inputProcessor.processInput(in);
				
				//如果读取消息地址为空，说明连接断开，退出循环
				if(readMsg == null){
					if(socketClosedListener != null){
						socketClosedListener.socketClosed(this);
					}
					break;
				}
				else{
					//如果读取消息地址有数据，向报文接收处理
					if(packageReceiver != null)	{
						packageReceiver.newPackageReceived(readMsg, out);
					}
					else if(srvPackageProcessor != null)	{
						srvPackageProcessor.newPackageReceived(readMsg, out, clientInfo);
					}
				}
				
				// Long connections go back to reading the next message on the same socket.
				if(keepAlive)	continue;
				else{
					//是短连接且正常处理后,回调事件处理函数完成消息处理
					if(socketClosedListener != null){
						socketClosedListener.socketClosed(this);
					}
					break;
				}
			}catch(IOException ie){
				//当连接失败后，回调事件处理函数完成消息处理
				if(socketClosedListener != null){
					socketClosedListener.socketClosed(this);
				}
				break;
			}catch(Exception e){
				//变态异常处理
				if(socketClosedListener != null){
					socketClosedListener.socketClosed(this);
				}
				break;
			}
			
		}
		//关闭连接
		try{
			// The streams were obtained before the loop, so in and out are non-null here.
			in.close();
			out.close();
			socket.close();
		}catch(Exception e){
		}
	}
	
	public void setThreadName(String name) {
		if(thread != null) thread.setName(name);
	}

	//客户端特有信息
	private ClientInfo clientInfo = null;

	/**
	 * 停止读取消息
	 */
	 public void stop(){
	 	// Closing the socket makes a read blocked in run fail, so the loop ends through its usual
	 	// exit paths.
	 	try{
			isStop = true;
			socket.close();
		}catch(Exception e){
		}
	 }
}
