/*
 * Keeps a fixed-capacity pool of TCP connections to one host and port, opening sockets lazily as
 * callers ask for them. Slots 0 to realConnections-1 of socketSet hold the open connections.
 * getSocketSet hands out an idle one or opens a new one via retriveSocket, releaseSocketSet
 * returns it, and closeSocketSet removes it while keeping the slots packed. Checkout, release and
 * removal synchronize on the manager, while inUserConns is static and so counts checkouts across
 * every manager.
 */
package com.obmerex.cte.services.socket;

import com.obmerex.cte.base.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SocketManager {
	private SocketSet[] socketSet;
	private boolean[] lock;
	private int connections = 10;
	private int realConnections = 0;
	private String hostAddr = "127.0.0.1";
	private int port = 1888;
	private static int inUserConns = 0;

	/**
	 * 
	 * @param serverAddr String
	 * @param port int
	 * @param connections int
	 */
	public SocketManager(String serverAddr, int port, int connections) {
		hostAddr = serverAddr;
		this.port = port;
		this.connections = connections;
		try {
			initial();
		} catch (Exception e) {
			Trace.trace(e);
		}
	}

	/**
	 * 
	 * @throws Exception
	 */
	public void closeSocketAll() throws Exception {
		for (int i = 0; i < realConnections; ++i) {
			try {
				SocketSet set = socketSet[i];
				set.inStream.close();
				set.outStream.close();
				set.socket.close();
				socketSet[i] = null;
			} catch (Exception e) {
				Trace.trace(new StringBuffer("close socket fail in closeSocketAll:").append(e.getMessage()).toString());
			}
		}
		realConnections = 0;
	}

	/**
	 * 
	 * @param socketSetToClose SocketSet
	 * @throws Exception
	 */
	public synchronized void closeSocketSet(SocketSet socketSetToClose) throws Exception {
		try {
			int j = 0;
			for (int i = 0; i < realConnections; ++i) {
				if (socketSet[i] != socketSetToClose)
					continue;
				j = i;
			}
			socketSetToClose.isUsed = true;
			socketSetToClose.inStream.close();
			socketSetToClose.outStream.close();
			socketSetToClose.socket.close();
			--realConnections;
			// Swap-remove: the last live entry fills the freed slot so the slots stay packed. For
			// example, with three connections and index 0 closed, slot 0 gets the old slot 2, slot
			// 2 becomes null and the count drops to 2.
			socketSet[j] = socketSet[realConnections];
			socketSet[realConnections] = null;
		} catch (Exception e) {
			Trace.trace(new StringBuffer("close SocketSet fail:").append(e.getMessage()).toString());
		}
	}

	/**
	 * 
	 * @return SocketSet
	 */
	public synchronized SocketSet getSocketSet() {
		int retry = 0;
		do {
			SocketSet aSocketSet;
			// An idle open connection is reused first; a new socket is opened only when all are
			// checked out, and only up to the connections limit.
			for (int i = 0; i < realConnections; ++i) {
				if ((socketSet[i] == null) || (socketSet[i].isUsed))
					continue;
				socketSet[i].isUsed = true;
				inUserConns += 1;
				return socketSet[i];
			}
			if (realConnections < connections) {
				aSocketSet = retriveSocket();
				if (aSocketSet != null) {
					aSocketSet.isUsed = true;
					inUserConns += 1;
					return aSocketSet;
				}
			}
			retry += 1;
			// Gives up after 20 passes, with a 500 ms wait between passes (19 waits, about 9.5 s
			// at most), and then returns null.
			if (retry >= 20) {
				Trace.trace("Failed to get connections!");
				break;
			}
			try {
				// wait releases the monitor, so other synchronized calls such as releaseSocketSet
				// can run meanwhile.
				wait(500L);
			} catch (Exception e) {
				Trace.trace(
						new StringBuffer("Exception from SocketManager.getSocketSet(): ").append(e).toString());
			}
		} while (true);

		return null;
	}

	/**
	 * 
	 * @throws IOException
	 */
	public void initial() throws IOException {
		socketSet = new SocketSet[this.connections];
	}

	/**
	 * 
	 * @param set SocketSet
	 */
	public synchronized void releaseSocketSet(SocketSet set) {
		set.isUsed = false;
		inUserConns -= 1;
	}

	/**
	 * 
	 * @return SocketSet
	 */
	private SocketSet retriveSocket() {
		// Called only from getSocketSet while its monitor is held. The new set is appended at
		// index realConnections, and null comes back when the pool is full or the connect fails.
		if (realConnections == this.connections)
			return null;
		try {
			DataInputStream inStream;
			DataOutputStream outStream;
			Socket aSocket = new Socket(hostAddr, port);
			inStream = new DataInputStream(aSocket.getInputStream());
			outStream = new DataOutputStream(aSocket.getOutputStream());
			SocketSet aSocketSet = new SocketSet();
			aSocketSet.inStream = inStream;
			aSocketSet.outStream = outStream;
			aSocketSet.socket = aSocket;
			socketSet[realConnections] = aSocketSet;
			realConnections += 1;
			return aSocketSet;
		} catch (Exception e) {
			Trace.trace(
					new StringBuffer("Exception from SocketManager.retriveSocket(): ").append(e).toString());
		} 
		
		return null;
	}
}
