/*
 * Checked exception with no extra state, optionally carrying a detail message.
 */
package com.obmerex.cte.services.dsr.base.pool;

public class MsgSendException extends Exception {
	public MsgSendException() {}
	public MsgSendException(String msg){
		super(msg);
	}
}
