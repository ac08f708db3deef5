/*
 * Abstract base for pooled connections: it stores the host address, port, priority, a timeout
 * (60000 ms by default) and a connect-state flag, and leaves connecting, sending, receiving,
 * closing and expiry checks to subclasses.
 */
package com.obmerex.cte.services.dsr.base;

import com.obmerex.cte.services.dsr.base.pool.Connection;
import com.obmerex.cte.services.dsr.base.pool.HostInfo;

public abstract class TCPConnection implements Connection {
	protected int timeout = 1000 * 60;
	protected String hostIp = null;
	protected int port;
	protected int priority;
	/**
	 * Starts at ABNORMAL_STATE, so isConnectNormal is false until something sets NORMAL_STATE, and
	 * ConnectionPoolManager.releaseConnection closes connections that are not normal.
	 */
	protected int connectState = 0;
	public static final int NORMAL_STATE = 1;
	public static final int ABNORMAL_STATE = 0;

	public TCPConnection() {
	}

	public TCPConnection(String ip, int port, int pri) {
		this.hostIp = ip;
		this.port = port;
		this.priority = pri;
	}

	public void setConnectState(int stat) {
		this.connectState = stat;
	}

	public void setConnectNormal() {
		this.connectState = NORMAL_STATE;
	}

	public void setConnectAbnormal() {
		this.connectState = ABNORMAL_STATE;
	}

	public int getConnectState() {
		return this.connectState;
	}

	public boolean isConnectNormal() {
		return this.connectState == NORMAL_STATE;
	}

	public void setHostIp(String hostip) {
		this.hostIp = hostip;
	}

	public String getHostIp() {
		return this.hostIp;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return this.port;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getPriority() {
		return this.priority;
	}

	public void setPriority(int pri) {
		this.priority = pri;
	}

	public HostInfo getHostInfo() {
		// Makes a new HostInfo on each call, carrying only the address, port and priority, which
		// ConnectionPool.addNewHost checks against its host list.
		HostInfo hostinfo = new HostInfo();
		hostinfo.setHostIp(hostIp);
		hostinfo.setPort(port);
		hostinfo.setPriority(priority);
		return hostinfo;
	}
}
