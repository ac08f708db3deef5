/*
 * Exception for a request that cannot be carried out; each constructor forwards its arguments to
 * CTEException.
 */
package com.obmerex.cte.base;

public class CTEInvalidRequestException extends CTEException {
	public CTEInvalidRequestException() {
		super();
	}
	public CTEInvalidRequestException(String message) {
		super(message);
	}
	public CTEInvalidRequestException(String appId, String tid, String code) {
		super(appId, tid, code);
	}
}
