package com.obmerex.cte.services.dsr.base.pool;

/**
 * Contract for every pooled connection. Implementations are created by class name through a
 * no-argument constructor, so each one needs a public one.
 */
public interface Connection {

	/**
	 * get hostInfo
	 * @return
	 */
	public HostInfo getHostInfo();

	/**
	 * set the name of the resource server
	 * @param hostip
	 */
	public void setHostIp(String hostip);

	/**
	 * get the name of the resource server
	 * @return
	 */
	public String getHostIp();

	/**
	 * set the port 
	 * @param port
	 */
	public void setPort(int port);

	/**
	 * get the port
	 * @return
	 */
	public int getPort();

	/**
	 * set the timeout of the connection
	 * @param timeout
	 */
	public void setTimeout(int timeout);

	/**
	 * set the priority of the connection
	 * @param priority
	 */
	public void setPriority(int priority);

	/**
	 * close the connection
	 * @throws Exception
	 */
	public void closeAll() throws Exception;

	/**
	 * establish the connection
	 * @throws Exception
	 */
	public void connect() throws Exception;

	/**
	 * get the connection state
	 * @return
	 */
	public boolean isConnectNormal();

	/**
	 * check whether the connection is expired
	 * @return
	 */
	public boolean isConnectExpire();

	/**
	 * send message
	 * @param msg
	 * @throws Exception
	 */
	public void send(Message msg) throws Exception;

	/**
	 * receive message
	 * @return
	 * @throws Exception
	 */
	public Message recv() throws Exception;

	/**
	 * receive message in given time
	 * @param timeout
	 * @return
	 * @throws Exception
	 */
	public Message recv(int timeout) throws Exception;

}
