/*
 * Checked exception with no extra state, optionally carrying a detail message.
 */
package com.obmerex.cte.services.dsr.base.pool;

public class MsgRecvException extends Exception {
	public MsgRecvException() {
	}

	public MsgRecvException(String msg) {
		super(msg);
	}
}
