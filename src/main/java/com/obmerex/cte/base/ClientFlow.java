/*
 * Contract for a client action flow naming its request format and the server action flow and
 * parent context it targets.
 */
package com.obmerex.cte.base;

 
public interface ClientFlow extends ActionFlow{
	
	public void close() throws CTEObjectNotFoundException, CTEInvalidRequestException;
	public FormatElement getCSRequestFormat();
	public String getName();
	public String getServerActionFlowName();
	public String getServerActionFlowParentContext();

}
