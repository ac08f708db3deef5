/*
 * A CTEException subtype with no state of its own: each of its three constructors passes its
 * arguments unchanged to the matching CTEException constructor.
 */
package com.obmerex.cte.clientserver;

import com.obmerex.cte.base.CTEException;

public class CTECSRemoteActionFlowException extends CTEException { 
public CTECSRemoteActionFlowException() {
    super();

}
    public CTECSRemoteActionFlowException(String errorCode) {
        super(errorCode);
    }

    public CTECSRemoteActionFlowException(String code, String type, String Location) {
        super(code, type, Location);
    }}
