/*
 * Acts as a TCP/IP messaging hub. It opens outbound HostConnections and ListenThreads, either from
 * an XML tag or from explicit calls, and every inbound package arrives through newPackageReceived.
 * A package goes to a PackageProcessor, whose non-null reply is sent out over the pooled outbound
 * connections; otherwise it is queued in newPackages for callers of receive. Sends borrow an idle
 * connection from sendConnections by its in-use flag and return it afterwards. wait/notifyAll on
 * this object links senders, receivers and the queue, and socketClosed drops dead connections from
 * the pool.
 */
package com.obmerex.cte.services.tcpip;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TCPIPCommService extends Service implements PackageReceiver,SocketClosedListener{

	Vector sendConnections = new Vector(10);
	Vector listenThreads = new Vector(10);
	int maxConnections = 5;
	private PackageProcessor packageProcessor = null; 
	private InputProcessor inputProcessor = null;
	/**
	 * Queue of received packages, oldest first; it only changes while this object's lock is held,
	 * so notifyAll can wake threads blocked in receive.
	 */
	Vector newPackages = new Vector(10);
	private NewSocketAcceptListener aListener = null;
	private SocketClosedListener socketClosedListener = null ;
	public void setSocketClosedListener(SocketClosedListener listener)
	{
		this.socketClosedListener = listener;
	}
	/**
	 * Removing the closed connection first keeps getConnection from handing it out again.
	 */
	public void socketClosed(Object eventSrc) {
		sendConnections.removeElement(eventSrc);
		if(socketClosedListener !=null)
		{
			socketClosedListener.socketClosed(eventSrc);
		}
	}
	public TCPIPCommService(){	
	}
	public TCPIPCommService(String arg1) throws IOException {
		super(arg1);
	}
	
	public void setNewSocketAcceptListener(NewSocketAcceptListener listener){
		aListener = listener;
	}
	
	/**
	 * Only a keepAlive connection joins the send pool and gets this service as its close listener.
	 * Errors are printed and rethrown.
	 */
	public void addConnectoServer(String hostAddr,int port,InputProcessor inputProcessor,boolean keepAlive) throws Exception{
		try{
			HostConnection connection = new HostConnection(hostAddr,port,inputProcessor,this,keepAlive);
			if(keepAlive){
				this.sendConnections.addElement(connection);
				connection.setSocketClosedListener(this);
			}
		}catch (Exception e){
			System.out.println(e);
			throw e;
		}		
	}
	
	public void addListenPort(int port ,InputProcessor inputProcessor,boolean keepAlive){
		try{
			ListenThread listenThread = new ListenThread(port,inputProcessor,this,keepAlive);
			if(aListener != null) listenThread.setNewSocketAcceptListener(aListener);
			listenThreads.addElement(listenThread);
		}catch (Exception e){
			System.out.println(e);			
		}		
	}	
	/**
	 * Returns null only when the pool is empty; otherwise it blocks until a connection is idle and
	 * marks it busy. wait(1000) releases the monitor so send() can notifyAll after freeing a
	 * connection, and the pool is rescanned at least once a second.
	 */
	private synchronized HostConnection getConnection(){
		while(true){
			if(sendConnections.size() == 0) return null;
			for(int i = 0 ; i < sendConnections.size(); i++){
				HostConnection connection =(HostConnection)sendConnections.elementAt(i);
				if(connection.isInUse ==false){
					connection.setInUse(true);
					return connection;
				}
			}
			try{
				wait(1000);
			}catch(Exception e){}
		}
		
	}

	/**
	 * Service attributes are read before the child tags, so the default inputProcessor is already
	 * set when ListenPort and ConnectTo fall back to it. A class that fails to load leaves its
	 * field unchanged.
	 */
	public Object persistentFrom(Node aTag) {
		NamedNodeMap attris = aTag.getAttributes();
		for (int i = 0; i < attris.getLength(); i++) {
			Node att = attris.item(i);
			if (att.getNodeName().equals("id"))
				setName(att.getNodeValue());
			else if(att.getNodeName().equals("maxConnections")){
				this.maxConnections = (new Integer(att.getNodeValue())).intValue();				
			}else if(att.getNodeName().equals("packageProcessor")){
				String processorClassName = att.getNodeValue();
				try{
					this.packageProcessor = (PackageProcessor)Class.forName(processorClassName).newInstance();
				}catch(Exception e){}
			}else if(att.getNodeName().equals("inputProcessor")){
				String inProcessorClassName = att.getNodeValue();
				try{
					this.inputProcessor = (InputProcessor) Class.forName(inProcessorClassName).newInstance();					
				}catch(Exception e){}
			}
		}
		NodeList theSubTags = aTag.getChildNodes();
		Node nextSubTag = null;
		for (int i = 0; i < theSubTags.getLength();i++) {
			nextSubTag = theSubTags.item(i);
			if ((nextSubTag == null) || nextSubTag.getNodeName().equals("/"+this.getName())) 
				continue;
			NamedNodeMap attrs = nextSubTag.getAttributes();
			if (nextSubTag.getNodeName().equals("ListenPort")) {
				int port = 0;
				String inputProcessorClass = null;
				boolean keepAlive = false;
				for (int j = 0; j < attrs.getLength(); j++) {
					Node att = (Node) attrs.item(j);
					String name = att.getNodeName();
					String value = att.getNodeValue();
					if (name.equals("port")) {
						port = Integer.parseInt(value);
					} else if (name.equals("keepAlive")) {
						if (value.equals("true"))
							keepAlive = true;
						else
							keepAlive = false;
					}else if(name.equals("inputProcessor")){
						inputProcessorClass = value;
					}
				}
				// A ListenPort without a port is skipped. A per-port inputProcessor overrides the
				// default; for example, <ListenPort port="9000"/> uses the service-level one.
				// Creation errors are ignored.
				if (port != 0){
					try{
						InputProcessor processor = inputProcessor;
						if(inputProcessorClass !=null){
							processor = (InputProcessor)(Class.forName(inputProcessorClass).newInstance());
						}
						ListenThread listenThread = new ListenThread(port,processor,this,keepAlive);
						listenThreads.addElement(listenThread);
					}catch(Exception e){}
				}
			} else if (nextSubTag.getNodeName().equals("ConnectTo")){
				String hostAddr = null;
				int port = 0;
				String inputProcessorClass = null;
				boolean keepAlive = false;
				for (int j = 0; j < attrs.getLength(); j++) {
					Node att = (Node) attrs.item(j);
					String name = att.getNodeName();
					String value = att.getNodeValue();
					if (name.equals("port")) {
						port = Integer.parseInt(value);
					}else if (name.equals("keepAlive")) {
						if (value.equals("true"))
							keepAlive = true;
						else
							keepAlive = false;
					} else if(name.equals("inputProcessor")){
						inputProcessorClass = value;
					}else if (name.equals("hostAddr")) {
						hostAddr = value;
					} 
				}
				// Needs both port and hostAddr. Here the connection joins the send pool whatever
				// keepAlive says, and no close listener is set on it.
				if (port != 0 && hostAddr !=null ){
					try{
						InputProcessor processor = inputProcessor;
						if(inputProcessorClass !=null){
							processor = (InputProcessor)(Class.forName(inputProcessorClass).newInstance());
						}
						HostConnection connection = new HostConnection(hostAddr,port,processor,this,keepAlive);
						sendConnections.addElement(connection);
						
					}catch(Exception e){
						System.out.println(e);
					}
				}				
			}
		}
		//子标签已在此读入,返回null使XMLReader不再把它们当服务创建
		return null;
	}
	
	
	/**
	 * A non-null processor result is the reply: it goes out through send() over the pooled
	 * outbound connections, not through out, and the package is not queued. A null result, or no
	 * processor, queues the package and wakes receivers.
	 */
	public void newPackageReceived(byte msg[],OutputStream out)
	throws Exception{
		if(this.packageProcessor !=null){
			byte[] procMsg = this.packageProcessor.processNewPackage(msg,out);
			if(procMsg !=null){	
				try{
					send(procMsg,procMsg.length);
				}catch(Exception e){
					System.out.println("Failed to send response of package processor!"+ e);
				}
				return;
			}
			synchronized(this){
				System.out.println("Add new package 1! packages: "+ newPackages.size());
				newPackages.addElement(msg);
				this.notifyAll();
			}
		}else{
			synchronized(this){
				
				System.out.println("Add new package! packages: "+ newPackages.size());
				newPackages.addElement(msg);
				this.notifyAll();
			}
		}
	}
	
	/**
	 * Each wake recomputes the remaining time: with timeOut 5000 and 2000 ms gone, it waits 3000
	 * more. Returns null when time runs out, and returns null at once on an empty queue if timeOut
	 * is 0 or less.
	 */
	public synchronized byte[] receive(long timeOut){
		long begin = System.currentTimeMillis();
		while(true){
			if(newPackages.size()>0){
				byte[] msg = (byte[])newPackages.elementAt(0);
				newPackages.removeElementAt(0);
				System.out.println("Remove packages size= "+ newPackages.size());
				return msg;
			}else{
				long cur =  System.currentTimeMillis();
				if((cur - begin) < timeOut){
					try{
						wait(timeOut - (cur-begin));
					}catch(Exception e){}

				}else{

					return null;
				}
			}
			
		}
	}
	
	/**
	 * Takes the first queued package the identifier accepts, leaving non-matching ones for other
	 * receivers.
	 */
	public synchronized byte[] receive(long timeOut, PackageIdentifier identifier){
		long begin = System.currentTimeMillis();
		while(true){
			for(int i = 0 ; i < newPackages.size(); i++){
				byte[] msg = (byte[])newPackages.elementAt(i);
				if(identifier.isTargetPackage(msg)){
					newPackages.removeElementAt(i);
					System.out.println("Remove packages size= "+ newPackages.size());
					return msg;
				}
			}
			long cur =  System.currentTimeMillis();
			if((cur - begin) < timeOut){
				try{
					System.out.println("Waiting for new package...");
					wait(timeOut - (cur-begin));
				}catch(Exception e){};
				System.out.println("Waiting Week up!");

			}else{
				return null;
			}
		}
	}	
	/**
	 * Blocks in getConnection for a free pooled connection. Each path clears the in-use flag and
	 * calls notifyAll so senders waiting there can proceed; IOExceptions are rethrown, while other
	 * exceptions are only printed.
	 */
	public  void send(byte[]msg,int length) throws IOException{
		HostConnection connection = getConnection();
		if(connection == null) throw new IOException("No connection available");
		try{
			connection.send((this.inputProcessor.wrapeMessagePackage(msg)));  
			connection.setInUse(false);
			synchronized(this){
				this.notifyAll();
			}
		}catch(IOException ie){
			connection.setInUse(false);
			synchronized(this){
				this.notifyAll();
			}
			throw ie;
		}catch(Exception e){
			connection.setInUse(false);
			System.out.println(e);
			synchronized(this){
				this.notifyAll();
			}
		}
	}
	public void setPackageProcessor(PackageProcessor packageProcessor) {
		this.packageProcessor = packageProcessor;
	}
	/**
	 * Separate try blocks let connections close even if stopping a listener fails, but an
	 * exception skips the rest of its own loop.
	 */
	public void terminate() throws CTEException {
		try{
			for(int i = 0; i < listenThreads.size(); i++){
				ListenThread listenThead = (ListenThread)listenThreads.elementAt(i);
				listenThead.stop();
			}
		}catch(Exception e){}
		try{
			for(int i = 0; i < sendConnections.size(); i++){
				HostConnection connection = (HostConnection)sendConnections.elementAt(i);
				connection.close();
			}
		}catch(Exception e){}
	}
	public void setInputProcessor(InputProcessor inProc){
		this.inputProcessor = inProc;
	}
}
