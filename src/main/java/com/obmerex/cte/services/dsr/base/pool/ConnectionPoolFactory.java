/*
 * Static creators for an empty ConnectionPool, a Connection built by class name through its
 * no-argument constructor, and a ConnectionPoolManager, whose threads start on creation.
 */
package com.obmerex.cte.services.dsr.base.pool;

public class ConnectionPoolFactory {

	public ConnectionPoolFactory() {
	}

	public static ConnectionPool createPool() {
		return new ConnectionPool();
	}

	public static Connection createConnection(String clsname)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class c = Class.forName(clsname);
		return (Connection)c.newInstance();
	}

	public static ConnectionPoolManager createPoolManager(ConnectionPool pool) {
		return new ConnectionPoolManager(pool);
	}

}
