/*
 * Exception for a lookup that finds no object; each constructor forwards its arguments to
 * CTEException.
 */
package com.obmerex.cte.base;

public class CTEObjectNotFoundException extends CTEException {

	public CTEObjectNotFoundException() {
		super();
	}
	public CTEObjectNotFoundException(String message) {
		super(message);
	}
	public CTEObjectNotFoundException(String appId, String tid, String code) {
		super(appId, tid, code);
	}
}
