/*
 * Checked exception with no extra state, optionally carrying a detail message.
 */
package com.obmerex.cte.services.dsr.base.pool;

public class MsgRecvTimeoutException extends Exception {
	public MsgRecvTimeoutException() {}
	public MsgRecvTimeoutException(String msg){
		super(msg);
	}
	
}
