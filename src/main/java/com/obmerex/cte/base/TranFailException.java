/*
 * Exception for a failed transaction that carries an error code, where the failure happened, a raw
 * message, stack text and a locale hint. The constructor stores these fields and then resolves a
 * user-facing display text from the code. It looks the code up in the CTP resource table for the
 * locale derived from the hint, and falls back to a shared "appErrorMessage" resource set.
 * getMessage and toString both render every field as one multi-line block.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.international.MessageResources;
import com.obmerex.cte.base.international.MessageResourcesFactory;

/**
 * @description	交易失败异常定义信息
 */
public class TranFailException extends Exception
{

    /**
     * The "0" default is always replaced by the constructor; a null code is stored as "".
     */
    private String errorCode = "0";
    
    private String dispMsg = null;
    
    private String errorMsg = null;
    
    private String errorStackMsg = null;
    
    private String errorLocation;
    
    private String internationInfo = null;
    
    /**
     * Shared by all instances and created on first use by getResourceErrorMsg.
     */
    private static MessageResources errorResource = null;
    /**
     * @param errorCode	错误码
     * @param errorLocation	异常发生的地方
     * @param errorMessage	错误描述
     * @param errorStackMsg	异常栈跟踪
     */
    public TranFailException(String errorCode, String errorLocation, String errorMessage,
            String errorStackMsg)
    {
        // Passes an empty locale hint, so the display text uses whatever default locale
        // CTEConstance derives from "".
        this(errorCode, errorLocation, errorMessage, errorStackMsg, "");
    }

    /**
     * @param errorCode	错误码
     * @param errorLocation	异常发生地
     * @param errorMessage	错误描述
     * @param errorStackMsg	异常栈跟踪
     * @param interInfo	国际化信息
     */
    public TranFailException(final String errorCode, final String errorLocation,
            final String errorMessage, final String errorStackMsg, final String interInfo)
    {
        super(errorMessage);
        setErrorCode(errorCode);
        // Only the stored field is normalized; the display lookup below still receives the
        // caller's original code, which may be null.
        if (getErrorCode() == null)
        {
            setErrorCode("");
        }
        setErrorLocation(errorLocation);
        setErrorMsg(errorMessage);
        setErrorStackMsg(errorStackMsg);
        // The locale hint must be stored before the display lookup, because getDisplayMessage
        // reads internationInfo to pick the locale.
        setInternationInfo(interInfo);
        setDispMsg(getDisplayMessage(errorCode));
    }

    public String getDisplayMessage()
    {
        return getDispMsg();
    }

    /**
     * 非运行期异常错误所发生的位置； 
     * @param errorLocation String
     */
    public void setErrorLocation(String errorLocation)
    {
        this.errorLocation = errorLocation;
    }

    /**
     * 非运行期异常错误所发生的位置； 
     * @return String
     */
    public String getErrorLocation()
    {
        return this.errorLocation;
    }

    /**
     * @param internationInfo String
     */
    public void setInternationInfo(String internationInfo)
    {
        this.internationInfo = internationInfo;
    }

    /**
     * @return String
     */
    public String getInternationInfo()
    {
        return this.internationInfo;
    }

    /**
     * @param errorStackMsg String
     */
    public void setErrorStackMsg(String errorStackMsg)
    {
        this.errorStackMsg = errorStackMsg;
    }

    /**
     * @return String
     */
    public String getErrorStackMsg()
    {
        return this.errorStackMsg;
    }

    /**
     * @param errorMsg String
     */
    public void setErrorMsg(String errorMsg)
    {
        this.errorMsg = errorMsg;
    }

    /**
     * @return String
     */
    public String getErrorMsg()
    {
        return this.errorMsg;
    }

    /**
     * @param errorCode String
     */
    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    /**
     * @return String
     */
    public String getErrorCode()
    {
        return this.errorCode;
    }

    /**
     * @param dispMsg String
     */
    public void setDispMsg(String dispMsg)
    {
        this.dispMsg = dispMsg;
    }

    /**
     * @return String
     */
    public String getDispMsg()
    {
        return this.dispMsg;
    }

    /**
     * @param errorCode
     * @return String
     */
    public String getDisplayMessage(String errorCode)
    {
        // A null or blank code gives a generic text: the ERRORCODE entry, the code itself, a
        // comma, then the ERRORDESC entry. For a null code StringBuffer appends the literal
        // "null", giving "<ERRORCODE>null,<ERRORDESC>".
        if (errorCode == null || errorCode.trim().length() == 0)
        {
            return new StringBuffer().append(CTEConstance.getResourceTableForCTP().getMessage(
                    CTEConstance.getDefaultLocale(internationInfo), "ERRORCODE")).append(errorCode).append(",").append(
                    CTEConstance.getResourceTableForCTP().getMessage(
                            CTEConstance.getDefaultLocale(internationInfo), "ERRORDESC")).toString();
        }
        String tmpMsg = CTEConstance.getResourceTableForCTP().getMessage(
                CTEConstance.getDefaultLocale(internationInfo), errorCode);
        // A missing or blank entry in the CTP table falls back to the application error resources
        // under the same locale and code.
        if ((tmpMsg == null) || tmpMsg.trim().length() == 0)
        {
        	tmpMsg=getResourceErrorMsg().getMessage(CTEConstance.getDefaultLocale(internationInfo), errorCode);
        }
        // Returns "" when neither source has the code, so the display message is never null for a
        // non-blank code.
        return (tmpMsg == null) ? "" : tmpMsg;
    }

    
    public MessageResources getResourceErrorMsg(){
		// Built once with the "appErrorMessage" name and reused by all later calls.
		if (errorResource==null)
			 errorResource= MessageResourcesFactory.createFactory().createResources("appErrorMessage");
		return errorResource;
		
    }
    
    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    public String getMessage()
    {
        // Each field becomes a labelled section, e.g. "\nErrorCode:E01\n\t" followed by the
        // location, locale, raw message, display text and stack sections in that order.
        StringBuffer bufer = new StringBuffer();
        bufer.append(new StringBuffer("\nErrorCode:").append(getErrorCode()).append("\n\t").toString());
        bufer.append(new StringBuffer("\nError Location:").append(getErrorLocation()).append("\n\t").toString());
        bufer.append(new StringBuffer("\nLocale:").append(getInternationInfo()).append("\n\t").toString());
        bufer.append(new StringBuffer("\nError Message:").append(getErrorMsg()).append("\n\t").toString());
        bufer.append(new StringBuffer("\nError Message Desc:").append(getDispMsg()).append("\n\t").toString());
        bufer.append(new StringBuffer("\nError Message Stack:").append(getErrorStackMsg()).append("\n\t").toString());
        return bufer.toString();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Throwable#toString()
     */
    public String toString(){
    	 // Replaces Throwable's default form, so the class name is not prefixed and the output
    	 // matches getMessage exactly.
    	 return getMessage();
    }
}
