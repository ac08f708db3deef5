/*
 * Declared by queryChannelType; it adds nothing to CTEException, and each constructor forwards its
 * arguments to the matching super constructor.
 */
package com.obmerex.cte.clientserver;

import com.obmerex.cte.base.CTEException;

public class CTERegisteredChannelTypeException extends CTEException {
public CTERegisteredChannelTypeException() {
	super();
}
public CTERegisteredChannelTypeException(String errorCode) {
	super(errorCode);
}
public CTERegisteredChannelTypeException(String errorCode, String errorType,String errorLocation) {
	super(errorCode,errorType,errorLocation);
}
}
