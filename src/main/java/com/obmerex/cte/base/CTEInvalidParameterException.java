/*
 * Exception for rejected parameter values, such as the blank name CTPHashtable.addObject refuses;
 * constructors forward to CTEException.
 */
package com.obmerex.cte.base;


public class CTEInvalidParameterException extends CTEException {
	public CTEInvalidParameterException() {
		super();
	}
	public CTEInvalidParameterException(String message) {
		super(message);
	}
	public CTEInvalidParameterException(String appId, String tid, String code) {
		super(appId, tid, code);
	}
}
