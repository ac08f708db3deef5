/*
 * A CTEException subtype that adds nothing: its constructors forward the error code, type and
 * location to CTEException unchanged.
 */
package com.obmerex.cte.clientserver;

import com.obmerex.cte.base.CTEException;

public class CTECSTimeoutException extends CTEException {
public CTECSTimeoutException() { super(); }
    public CTECSTimeoutException(String errorCode) {
        super(errorCode);
    }

    public CTECSTimeoutException(String code, String type, String Location) {
        super(code, type, Location);
    }
}
