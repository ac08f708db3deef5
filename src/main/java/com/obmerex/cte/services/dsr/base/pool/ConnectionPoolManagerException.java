/*
 * Thrown when no connection can be obtained within the allowed time.
 */
package com.obmerex.cte.services.dsr.base.pool;

public class ConnectionPoolManagerException extends Exception {

	public ConnectionPoolManagerException() {
	}

	public ConnectionPoolManagerException(String msg) {
		super(msg);
	}
}
