package com.obmerex.cte.base;

/**
Service Exchange framework 's validate interface
*/
public interface ActionFlowXValidate{
	/**
	 * Gets the whole Context; the meaning of the returned strings is left to implementers.
	 */
	public String[] xValidate(Context anCTXContext);
}
