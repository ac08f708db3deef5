package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.CTEException;

/**
 * Indicates that an error has occurred in handling a business rule.
 */
public class CTEBizRuleException extends CTEException {
	/**
	 * construct instance of class CTEBizRuleException()
	 */
	public CTEBizRuleException() {
		super();
	}

	/**
	 * construct instance of class CTEBizRuleException(String msg) with
	 * particular message .
	 * 
	 * @param msg
	 *            the error message
	 */
	public CTEBizRuleException(String msg) {
		// Thrown for missing converters and failed mandatory checks. The message names the field
		// id or the type name.
		super(msg);
	}

}
