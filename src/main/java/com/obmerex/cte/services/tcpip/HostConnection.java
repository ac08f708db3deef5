/*
 * Keeps a TCP connection to one host and sends messages over it. With keepAlive a single socket
 * and its ReadThread are reused: replies arrive through newPackageReceived into newPackage, and
 * sendAndWait waits on this object's monitor until that field is set or the timeout passes. When
 * the ReadThread reports a closed socket, socket becomes null and the next send reconnects.
 * Without keepAlive each call opens its own socket. newPackage is filled only when this object is
 * the package receiver; the five-argument constructor routes replies to another receiver instead.
 */
package com.obmerex.cte.services.tcpip;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
* 对后台主机的tcpip连接，包括长连接和短连接
*/
public class HostConnection implements PackageReceiver, SocketClosedListener{
	InputProcessor inputProcessor = null;
	PackageReceiver packageReceiver = null;
	
	/**
	 * Only set and read through setInUse and isInUse; nothing in this class checks it.
	 */
	boolean isInUse = false;	//主机连接是否被使用
	boolean isOk = true;			//主机连接是否正常
	String hostAddr;
	int port;
	Socket socket;
	OutputStream out;
	boolean keepAlive = true;
	ReadThread readThread = null;
	/**
	 * Last reply delivered by the read thread; send methods clear it before writing so an earlier
	 * reply is not taken as the answer.
	 */
	byte[] newPackage = null;

	private SocketClosedListener socketClosedListener = null;

	public HostConnection(){
	}

	/**
	 * Creates a new instance of HostConnectio
	 * @param hostAddr 主机ip地址
	 * @param port 主机端口
	 * @param inputProcessor 主机通讯处理
	 * @param packageReceiver 主机通讯消息接收
	 * @param keepAlive 是否长连接
	 * @throws IOException 
	 */
	public HostConnection(String hostAddr, int port, InputProcessor inputProcessor, PackageReceiver packageReceiver, boolean keepAlive) throws IOException {
		this.hostAddr = hostAddr;
		this.port = port;
		this.keepAlive = keepAlive;
		this.inputProcessor = inputProcessor;
		this.packageReceiver = packageReceiver;

		//如果是长连接，立即尝试连接，否则等消息来了再连接
		if (keepAlive) {
			// A failed connect is only printed and socket stays null, so the first send tries to
			// connect again.
			try{
				System.out.println("try Connect to host " + hostAddr + ":" + port + " ......");
				socket = new Socket(hostAddr, port);
				out = socket.getOutputStream();
				readThread = new ReadThread(socket, this.inputProcessor,this.packageReceiver, this.keepAlive);
				readThread.setThreadName("Read thread connection to " + hostAddr + ":" + port);
				// Closures seen by the read thread reach socketClosed here, which nulls socket and
				// passes the event on.
				readThread.setSocketClosedListener(this);
				System.out.println("Connect to host " + hostAddr + ":" + port + " sucessfully!");
			}catch(Exception e){
				System.out.println(e);
			}
		}
	}

	/**
	 * Creates a new instance of HostConnectio
	 * @param hostAddr 主机ip地址
	 * @param port 主机端口
	 * @param inputProcessor 主机通讯处理
	 * @param keepAlive 是否长连接
	 * @throws IOException 
	 */
	public HostConnection(String hostAddr, int port, InputProcessor inputProcessor, boolean keepAlive) throws IOException {
		this.hostAddr = hostAddr;
		this.port = port;
		this.keepAlive = keepAlive;
		this.inputProcessor = inputProcessor;
		this.packageReceiver = this;

		//如果是长连接，立即尝试连接，否则等消息来了再连接
		if (keepAlive) {
			try{
				System.out.println("try Connect to host " + hostAddr + ":" + port + " ......");
				socket = new Socket(hostAddr, port);
				out = socket.getOutputStream();
				// Passing this as the receiver makes replies land in newPackage, where sendAndWait
				// picks them up.
				readThread = new ReadThread(socket, this.inputProcessor,this, this.keepAlive);
				readThread.setThreadName("Read thread connection to " + hostAddr + ":" + port);
				readThread.setSocketClosedListener(this);
				System.out.println("Connect to host " + hostAddr + ":" + port + " sucessfully!");
			}catch(Exception e){
				System.out.println(e);
			}
		}
	}
	
	/**
	 * Wraps a socket that is already connected; keepAlive keeps its default of true, so the read
	 * thread keeps reading after each message.
	 */
	public HostConnection(Socket socket, InputProcessor inputProcessor) throws IOException {
		this.socket = socket;
		out = socket.getOutputStream();
		this.packageReceiver = this;
		this.inputProcessor = inputProcessor;
		this.hostAddr = socket.getInetAddress().getHostAddress();
		this.port = socket.getPort();

		//启动读数据的线程!
		readThread = new ReadThread(socket, inputProcessor, this, keepAlive);
		// No closed listener is registered here until setSocketClosedListener is called.
		readThread.setThreadName("Read thread connection to " + socket.getInetAddress());
	}

	/**
	* 关闭连接
	*/
	public void close(){
		try{
			readThread.stop();
			socket.close();
		}catch(Exception e){
		}
	}

	/**
	 * 注册socket被关闭通知事件
	 * @param listener 事件处理监听器
	 */
	public void setSocketClosedListener(SocketClosedListener listener) {
		this.socketClosedListener = listener;
		//注意长连接才有这个ReadThread
		if (readThread != null) readThread.setSocketClosedListener(this);
	}

	/**
	 * 返回连接的主机IP地址
	 * @return 
	 */
	public String getHostAddr() {
		return this.hostAddr;
	}

	/**
	 * ReadThread发现连接关闭的回调
	 */
	public void socketClosed(Object eventSrc) {
		// Clearing socket makes isConnectionOk return false and makes the next send or sendAndWait
		// reconnect.
		socket = null;
		if (socketClosedListener != null) {
			socketClosedListener.socketClosed(this);
		}
	}

	/**
	 * 检查主机连接是否正常
	 * @return 返回true表示连接正常，false表示连接异常
	 */
	public boolean isConnectionOk() {
		// Health is judged only by whether a socket is held, not by probing it.
		if (socket != null) return true;
		return false;
	}

	/**
	 * 检查主机连接是否被使用
	 * @return 返回ture表示连接正在被使用，false表示连接可以使用
	 */
	public boolean isInUse() {
		return isInUse;
	}

	/**
	 * 主机返回的消息包到达的通知
	 * @param msg
	 * @param out
	 */
	public synchronized void newPackageReceived(byte[] msg, OutputStream out) {
		newPackage = msg;
		notifyAll();
	}

	/**
	 * 向主机发送消息包，不等主机返回
	 * @param msg 发送的消息包
	 * @throws IOException 
	 */
	public synchronized void send(byte[] msg) throws IOException {
		System.out.println("Send pkgLen = " + msg.length);
		if(keepAlive) {
			// Reconnects lazily after socketClosed or a failed write left socket null.
			if(socket == null){
				System.out.println("Try to reconnect to host: " + hostAddr + ":" + port);
				socket = new Socket(hostAddr, port);
				out = socket.getOutputStream();
				readThread = new ReadThread(socket, inputProcessor,packageReceiver, keepAlive);
				readThread.setThreadName("Read thread connection to " + hostAddr + ":" + port);
				readThread.setSocketClosedListener(this);
			}
			try{
				newPackage = null;
				out.write(msg);
				out.flush();
			}catch(IOException ie){
				System.out.println("Exception from HostConnection: " + ie);
				try{
					readThread.stop();
					out.close();
					socket.close();
					// Nulling socket after a failed write makes the next call reconnect instead of
					// reusing a broken stream.
					socket = null;
				}catch(Exception e){
				}
				throw ie;
			}
		} else {
			// These locals shadow the fields, so the kept connection is untouched and no reply is
			// read in this mode.
			Socket socket = new Socket(hostAddr, port);
			OutputStream out = socket.getOutputStream();
			out.write(msg);
			out.flush();
			out.close();
			socket.close();

		}
	}

	/**
	 * 向主机发送消息包，并等主机返回一个消息包，或者等待主机返回超时
	 * @param srcMsg 要发送的消息包
	 * @param timeOut 超时时间
	 * @return 返回主机发回的消息包或者null
	 * @throws IOException 
	 */
	public synchronized byte[] sendAndWait(byte[] srcMsg, long timeOut) throws IOException{
		//这里预处理报文
		byte[] msg = inputProcessor.wrapeMessagePackage(srcMsg);
		// The start time is taken before any reconnect, so connect time counts against timeOut.
		long beg = System.currentTimeMillis();
		if (keepAlive) {
			newPackage = null;
			if(socket == null){
				System.out.println("Try to reconnect to host: " + hostAddr + ":" + port);
				socket = new Socket(hostAddr, port);
				out = socket.getOutputStream();
				readThread = new ReadThread(socket, inputProcessor,packageReceiver, keepAlive);
				readThread.setThreadName("Read thread connection to " + hostAddr + ":" + port);
				readThread.setSocketClosedListener(this);
			}
			try{
				newPackage=null;
				out.write(msg);
				out.flush();
			}catch(IOException ie){
				System.out.println("Exception from HostConnection: " + ie);
				try{
					readThread.stop();
					out.close();
					socket.close();
					socket = null;
				}catch(Exception e){
				}
				throw ie;
			}
			long timeUsed;
			long timeToWait = timeOut;
			while(true) {
				try{
					// wait releases the monitor while blocked; a timeOut of 0 means wait(0), which
					// waits until notified.
					wait(timeToWait);
				}catch (Exception e) {
				}
				//现在有了应答数据包或被强制醒来，检查现在是不是有结果返回?
				if(newPackage != null) {
					return newPackage;
				}
				//如果没有，说明被强制醒来，检查是否超时?
				timeUsed = System.currentTimeMillis() -beg;
				if(timeUsed >= timeOut) {
					System.out.println("Receive from host timeOut!" + hostAddr);
					return null;
				}
				//如果没有，说明被强制醒来，如果没有超时，继续等待?
				timeToWait = timeOut - timeUsed;
			}
		} else {
			newPackage = null;
			Socket socket = new Socket(hostAddr, port);
			out = socket.getOutputStream();
			// A read thread in short mode reads one message, delivers it to packageReceiver and
			// then closes the socket itself.
			readThread = new ReadThread(socket, inputProcessor,packageReceiver, keepAlive);
			out.write(msg);
			out.flush();
			long timeUsed;
			long timeToWait = timeOut;
			while (true) {
				try{
					wait(timeToWait);
				}catch (Exception e) {
				}
				//现在有了应答数据包或被强制醒来，检查现在是不是有结果返回?
				if (newPackage != null) {
					out.close();
					socket.close();
					return newPackage;
				}
				//如果没有，说明被强制醒来，检查是否超时?
				timeUsed = System.currentTimeMillis() - beg;
				if (timeUsed >= timeOut) {
					out.close();
					socket.close();
					System.out.println("Receive from host timeOut!" + hostAddr);
					return null;
				}
				//如果没有，说明被强制醒来，如果没有超时，继续等待?
				timeToWait = timeOut - timeUsed;
			}
		}
	}

	/**
	 * 禁止、启用主机连接的状态
	 * @param inuse true表示连接忙，false表示连接空闲
	 */
	public void setInUse(boolean inuse) {
		// Only stores the flag; callers that share connections are expected to check isInUse.
		isInUse = inuse;
	}
}
