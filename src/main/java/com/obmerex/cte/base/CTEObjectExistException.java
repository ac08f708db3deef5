/*
 * Exception for an object that already exists; each constructor forwards its arguments to
 * CTEException.
 */
package com.obmerex.cte.base;

public class CTEObjectExistException extends CTEException {
	public CTEObjectExistException() {
		super();
	}
	public CTEObjectExistException(String message) {
		super(message);
	}
	 public CTEObjectExistException(String appId, String tid, String code) {
		super(appId, tid, code);
	}

}
