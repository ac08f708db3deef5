/*
 * Watches whether a host accepts TCP connections. persistentFrom reads id, checkInterval, hostAddr
 * and port from an XML element's attributes, then starts a thread that every checkInterval
 * milliseconds opens and closes a test connection and prints only when the state changes.
 * isHostDown reports the last result.
 */
package com.obmerex.cte.services.tcpip;

import com.obmerex.cte.base.Service;

import java.net.Socket;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TCPIPCheckerService extends Service implements Runnable{
	private boolean isLineOn = false;
	/**
	 * Default of 120000 ms; the configured attribute is also read as milliseconds.
	 */
	private long checkInterval = 1000*60*2;
	private String hostAddr;
	private int port;
	public boolean isStop =false;
	
	private Thread checkThread;
	
	public Object persistentFrom(Node aTag) {
		NamedNodeMap attrs = aTag.getAttributes();
		for( int i=0; i<attrs.getLength(); i++)	{
			Node att = attrs.item(i);
			String attName = att.getNodeName();
			String attValue = att.getNodeValue();
			if(attName.equals("id"))	{
				setName(attValue);
			}else if(attName.equals("checkInterval"))	{
				this.checkInterval = Integer.parseInt(attValue);
			}else if(attName.equals("hostAddr"))	{
				this.hostAddr = attValue;
			}else if(attName.equals("port"))	{
				this.port = Integer.parseInt(attValue);	
			}
		}

		// Started only after all attributes are parsed; absent attributes keep their defaults,
		// such as port 0.
		checkThread = new Thread(this);
		checkThread.start();
		return this;
	}

	public void stop() {
		isStop = true;
		// Interrupting cuts the sleep short; the probe after it still runs once before the loop
		// sees isStop.
		checkThread.interrupt();
	}

	public void terminate() {
		stop();
	}

	public void run() {
		while(!isStop) {
			try{
				// Sleeping before probing means isHostDown returns true until the first probe
				// succeeds.
				Thread.sleep(checkInterval);
			}catch(Exception e) {
			}

			try{
				Socket socket = new Socket(hostAddr, port);
				socket.close();
				if(!isLineOn) {
					System.out.println("Host [" + hostAddr + ":" + port + "] was on now!");
				}
				isLineOn = true;
			}catch(Exception e) {
				if(isLineOn) {
					System.out.println("Host [" + hostAddr + ":" + port + "] was down!");
				}
				isLineOn = false;
			}
		}
	}

	public boolean isHostDown() {
		return !isLineOn;
	}
}
