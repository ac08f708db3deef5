/*
 * Checked exception that ConnectionPool.addNew throws when the pool is full.
 */
package com.obmerex.cte.services.dsr.base.pool;

public class ConnectionPoolException extends Exception {
	
	public ConnectionPoolException(){}
	public ConnectionPoolException(String msg){
		super(msg);
	}

}
