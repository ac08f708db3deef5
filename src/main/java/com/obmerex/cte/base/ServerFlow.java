package com.obmerex.cte.base;

/**
 * This class is designed as server-side actionflow (i.e. server module)
 * providing operation at the same way as client-side actionflow.
 * 
 *
 */
public interface ServerFlow
	extends ActionFlow {

	/**
	 * Chain the Process to another Context
	 * @param another Another context returned from operation
	 * @exception CTEInvalidRequestException If error occurred during the chaining.
	 */
	public abstract void chainTo(Context another)  
		throws CTEInvalidRequestException;
	/** 
	 * Terminate a transaction. It happens when some error occur and the transaction should not continue.
	 */
	public abstract void close() throws CTEObjectNotFoundException, CTEInvalidRequestException;
	public abstract Context getContext();
	/**
	 * Formats for the reply to the client side and for the messages sent to and received from the
	 * host.
	 */
	public abstract FormatElement getCSReplyFormat();
	public abstract FormatElement getHostReceiveFormat();
	public abstract FormatElement getHostSendFormat();
	/**
	 * The parent context, as distinct from the context returned by getContext.
	 */
	public abstract Context getParent();
	
	/**
	 * Get the value from the result of the Action operation. 
	 * 
	 * @param anElementName Name of the field where to search the value.
	 * @exception CTEObjectNotFoundException If the value is not found in any of the fields.
	 */
	public abstract Object getValueAt(String anElementName)
		throws CTEObjectNotFoundException;
	
	/**
	 * runInSession of Process
	 * @param phase The phase of actionflow to be run.
	 * 
	 * @exception Exception If error occurred during session processing.
	 */
	public abstract void runInSession(String phase)
		throws Exception;
  
}
