/*
 * Checked exception with an optional message, raised for failures in DsrOperation calls.
 */
package com.obmerex.cte.services.dsr;

/**
 * DSR exception.
 */

public class DsrException extends Exception {
	public DsrException() {
		super();
	}

	public DsrException(String error) {
		super(error);
	}
}
