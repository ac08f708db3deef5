/*
 * Checked exception that carries either a free-text message or a numeric code whose text comes
 * from CgseCommError.
 */
package com.obmerex.cte.services.dsr.base;

public class CgseCommException extends Exception {
    
    private int errorCode;
    private String errorMsg = null;
    
    protected CgseCommException() { }
    
    public CgseCommException(String msg) {
        super(msg);
        errorMsg = msg;
    }

    /**
     * Only errorMsg is set here, so getMessage stays null while toString returns the table text;
     * the String constructor leaves the code at 0.
     */
    public CgseCommException(int errorcode) {
        this.errorCode = errorcode;
        errorMsg = CgseCommError.getErrInfo(errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
    
    public String toString() {
        return errorMsg;
    }
}
