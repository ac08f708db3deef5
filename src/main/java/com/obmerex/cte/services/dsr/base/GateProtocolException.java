/*
 * Base checked exception for gateway protocol errors, with an optional message.
 */
package com.obmerex.cte.services.dsr.base;

public class GateProtocolException extends Exception {
    public GateProtocolException() {
        super();
    }
    public GateProtocolException(String msg) {
        super(msg);
    }
}
