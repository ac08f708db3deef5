/*
 * Protocol-level failure on the dsr gateway link, a subtype of GateProtocolException.
 */
package com.obmerex.cte.services.dsr.base;

public class DsrGateProtocolException extends GateProtocolException {
    public DsrGateProtocolException() {
        super();
    }
    public DsrGateProtocolException(String msg) {
        super(msg);
    }
}
