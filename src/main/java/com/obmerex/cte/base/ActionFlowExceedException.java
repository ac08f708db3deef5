/*
 * Exception for the action flow framework whose constructors forward nothing, a message, or a
 * code, location and description to CTEException.
 */
package com.obmerex.cte.base;

/**
Exception of the action flow framework.
*/
public class ActionFlowExceedException extends CTEException {

	public ActionFlowExceedException() {
		super();
	}
	
	
	public ActionFlowExceedException(String message) {
		super(message);
	}
	
	
	public ActionFlowExceedException(String errCode,String errLocal,String desc1) {
		super(errCode,errLocal,desc1);
	}
}
