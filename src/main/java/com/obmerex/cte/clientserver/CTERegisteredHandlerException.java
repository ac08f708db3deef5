/*
 * Thrown by MultiChannelRegistry when a channel type lacks a request or response handler; it only
 * forwards its arguments to CTEException.
 */
package com.obmerex.cte.clientserver;

import com.obmerex.cte.base.CTEException;

public class CTERegisteredHandlerException extends CTEException {
public CTERegisteredHandlerException() {
	super();
}
public CTERegisteredHandlerException(String errorCode) {
	super(errorCode);
}
public CTERegisteredHandlerException(String errorCode, String errorType,String errorLocation) {
	super(errorCode,errorType,errorLocation);
}
}
