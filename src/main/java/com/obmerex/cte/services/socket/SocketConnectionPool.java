package com.obmerex.cte.services.socket;

import com.obmerex.cte.base.TranFailException;

/**
 * Connections are grouped per resourceId; a SocketSet taken from getConnection is returned through
 * releaseConnection or closeConnection.
 */
public interface SocketConnectionPool {
	/**
	 * 
	 * @param resourceId String
	 * @return SocketSet
	 * @throws TranFailException
	 */
	public SocketSet getConnection(String resourceId) throws TranFailException;

	/**
	 * 
	 * @param resourceId String
	 * @param connection SocketSet
	 */
	public void closeConnection(String resourceId, SocketSet connection);

	/**
	 * 
	 * @param resourceId String
	 * @param connection SocketSet
	 */
	public void releaseConnection(String resourceId, SocketSet connection);

	public void closeConnectionAll();

}
