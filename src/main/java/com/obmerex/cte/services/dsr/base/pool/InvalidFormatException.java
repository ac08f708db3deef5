/*
 * Checked exception ConnectionPoolDriver raises for any setup failure, including a missing file.
 */
package com.obmerex.cte.services.dsr.base.pool;

public class InvalidFormatException extends Exception {

	public InvalidFormatException() {
	}

	public InvalidFormatException(String msg) {
		super(msg);
	}
}
