/*
 * Checked exception for connection timeouts, with an optional message.
 */
package com.obmerex.cte.services.dsr.base;

public class ConnectionTimeoutException extends Exception {
    public ConnectionTimeoutException() {
        super();
    }
    public ConnectionTimeoutException(String msg) {
        super(msg);
    }
}
