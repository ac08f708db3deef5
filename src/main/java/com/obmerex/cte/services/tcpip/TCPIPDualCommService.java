/*
 * Provides a synchronous request/response client to one host and port. sendAndWait borrows a
 * HostConnection, passes the message to that connection's sendAndWait with the timeout, and
 * returns the result. With keepAlive, connections are pooled up to maxConnections and reused by
 * their in-use flag, and callers that find the pool full wait on this object until a finished call
 * frees one. Without keepAlive, each call opens a fresh connection and closes it afterwards.
 * Configuration comes from an XML tag or setters, and counters and pool state are reported through
 * the monitor interface, which can also toggle or reset the service.
 */
package com.obmerex.cte.services.tcpip;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.ServiceMonitorInterface;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TCPIPDualCommService extends Service implements ServiceMonitorInterface{
	private int totalTrx=0;
	private int inProcessingTrx=0;
	
	public void setPort(int port) {
		this.port = port;
	}
	int maxConnections = 1;
	Vector connections = new Vector(10);
	String hostAddr = "127.0.0.1";
	int port = 1888;
	boolean keepAlive = true;
	InputProcessor inputProcessor = null ;
	private SocketClosedListener socketClosedListener = null ;


	public TCPIPDualCommService (){		
	}
	public TCPIPDualCommService (String arg1) throws IOException {
		super(arg1);
	}

	
	
	/**
	 * The pool grows only when no existing connection is idle and its size is below
	 * maxConnections. When it is full, count rises on each wake; after ten waits of up to one
	 * second each (a notifyAll from sendAndWait ends a wait early), the eleventh pass throws.
	 */
	private synchronized HostConnection getHostConnection() throws Exception{
		int count = 0;
		if(!this.keepAlive){
			HostConnection connection = new HostConnection(hostAddr,port,inputProcessor,keepAlive);
			connection.setInUse(true);
			return connection;
		}else{
			while(true){
				for(int i = 0 ; i < connections.size(); i++){
					HostConnection connection =(HostConnection)connections.elementAt(i);
					if(connection.isInUse() ==false){
						connection.setInUse(true);
						return connection;
					}
				}
				if(connections.size() < this.maxConnections){
					HostConnection connection = new HostConnection(hostAddr,port,inputProcessor,true);
					connection.setInUse(true);
					connections.addElement(connection);					
					return connection;
				}else{
					count++;
					if(count > 10) {
						System.out.println("failed to apply for TCP/IP connection to "+this.hostAddr +"May be you should increase the paramater maxConnection !");						
						throw new Exception("failed to apply for connection! ");
					}
					try{
						wait(1000);
					}catch(Exception e){}
					
				}
			}
		}
		
	}

	public Object persistentFrom(Node aTag) {
		hostAddr = "127.0.0.1";
		port = 1888;
		NamedNodeMap attrs = aTag.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node att = attrs.item(i);
			if (att.getNodeName().equals("id"))
				setName(att.getNodeValue());
			else if (att.getNodeName().equals("hostName"))
				hostAddr = att.getNodeValue();
			else if (att.getNodeName().equals("port"))
				port = (new Integer(att.getNodeValue())).intValue();
			else if (att.getNodeName().equals("maxConnects"))
				this.maxConnections = (new Integer(att.getNodeValue())).intValue();
			else if (att.getNodeName().equals("keepAlive")){				
				String val = att.getNodeValue();
				keepAlive = (val.compareToIgnoreCase("true")==0);
			}else if(att.getNodeName().equals("inputProcessor")){
				try{
					String className = att.getNodeValue();
					inputProcessor = (InputProcessor)Class.forName(className).newInstance();
				}catch(Exception e){					
				}
			}
		}
		return this;
	}
	
	/**
	 * inProcessingTrx rises before a connection is requested and falls in finally, so it also
	 * counts calls still waiting for a connection. With keepAlive, the finally block frees the
	 * connection and wakes waiters in getHostConnection even when the send fails.
	 */
	public byte[] sendAndWait(byte[] msg,long timeOut) throws IOException,Exception{
		
		synchronized(this){
			totalTrx++;
			inProcessingTrx++;
		}
		HostConnection connection = null;
		try{
			connection = getHostConnection();
			byte[] retMsg = connection.sendAndWait(msg,timeOut);
			if(keepAlive){
				connection.setInUse(false);
			}else{
				connection.close();
			}
			return retMsg;
		}catch(Exception ex){
			throw ex;
		}finally{
			if(connection!=null && keepAlive) {
				connection.setInUse(false);
				synchronized(this){
					this.notifyAll();
				}
			}
			synchronized(this){
				inProcessingTrx--;
			}
		}				
	}
	
	public void terminate() throws CTEException {
		for(int i = 0; i < connections.size(); i++){
			HostConnection connection = (HostConnection)connections.elementAt(i);
			connection.close();
		}
	}
	public String getHostURL() {
		return this.hostAddr+":"+this.port;
	}
	public void setHostAddr(String hostIP)
	{
		if(hostIP == null) return;
		hostAddr = hostIP;
	}

	/**
	 * Returns a count of 7 followed by seven groups of four: key, display label, current value and
	 * a yes/no flag. The yes entries are the two fields the reset command changes, and the vector
	 * holds 1 + 7*4 = 29 strings.
	 */
	public Vector getServiceStatus() {
		Vector ve = new Vector();
		ve.addElement("keepAlive");			
			ve.addElement("连接标志位");
			ve.addElement(String.valueOf(keepAlive));
			ve.addElement("yes");
			
		ve.addElement("maxConnections");			
			ve.addElement("最大连接数");
			ve.addElement(String.valueOf(maxConnections));
			ve.addElement("yes");

			ve.addElement("curConnections");			
			ve.addElement("当前连接数");
			ve.addElement(String.valueOf(connections.size()));
			ve.addElement("no");
			
			int okCons = 0;
			int inUsedCons = 0;
			
			for(int i = 0 ; i <connections.size(); i++){
				HostConnection con = (HostConnection)connections.elementAt(i);
				if(con.isInUse()) inUsedCons++;
				if(con.isConnectionOk()) okCons++;
			}
			
			ve.addElement("inUsedCons");			
			ve.addElement("当前正在使用连接数");
			ve.addElement(String.valueOf(inUsedCons));
			ve.addElement("no");
			
			ve.addElement("okCons");			
			ve.addElement("正常连接数");
			ve.addElement(String.valueOf(okCons));
			ve.addElement("no");
			
			ve.addElement("totalTrx");	
			ve.addElement("totalTrx");
			ve.addElement(String.valueOf(totalTrx));
			ve.addElement("no");
			
			ve.addElement("inProcessingTrx");	
			ve.addElement("inProcessingTrx");
			ve.addElement(String.valueOf(inProcessingTrx));
			ve.addElement("no");

			//count of the parameters
		ve.insertElementAt("7",0);
		return ve;
	}

	/**
	 * Any exception, including a missing cmd, yields fail, and release does nothing. reset sets
	 * maxConnections before reading keepAlive, so a missing keepAlive leaves the new
	 * maxConnections in place and still returns fail.
	 */
	public String executeCommand(Hashtable hParams)	{
		String ctrl	;
		try
		{
			ctrl = (String)hParams.get("cmd")		;
			if(ctrl.equalsIgnoreCase("release"))			
			{		
			}else if(ctrl.equalsIgnoreCase("enable")){
				this.setEnable(true);				
			}else if(ctrl.equalsIgnoreCase("disable")){
				this.setEnable(false);	
			}else if(ctrl.equalsIgnoreCase("reset"))
			{
				maxConnections = Integer.parseInt((String)hParams.get("maxConnections"));
				String tf = (String)hParams.get("keepAlive");				
				if(tf.equals("true")){
					keepAlive = true ;
				}else{
					keepAlive = false ;
				}
			}
		}catch(Exception e){
			return "fail";
		}
		return "OK";
	}
	public void setInputProcessor(String inputProcessorClass) throws Exception{
		this.inputProcessor =(InputProcessor) Class.forName(inputProcessorClass).newInstance();		
	}
	public void setInputProcessor(InputProcessor inputProcessor) {
		this.inputProcessor = inputProcessor;
	}
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}
}
