/*
 * Holds one pool host's address, port and priority as a mutable bean, with equality and hashing
 * based on address and port only.
 */
package com.obmerex.cte.services.dsr.base.pool;

/**
 * 连接池中的一台主机: 地址、端口和优先级; 地址和端口相同即为同一主机
 */
public class HostInfo {

	private String hostIp;
	private int port;
	private int priority;

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * String.valueOf turns a null hostIp into the text "null", so null addresses compare and hash
	 * without exceptions; priority never takes part in equality.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof HostInfo))
			return false;
		HostInfo host = (HostInfo) obj;
		return port == host.port && String.valueOf(hostIp).equals(String.valueOf(host.hostIp));
	}

	public int hashCode() {
		return String.valueOf(hostIp).hashCode() * 31 + port;
	}
}
