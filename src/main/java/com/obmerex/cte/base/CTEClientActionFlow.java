package com.obmerex.cte.base;

import org.w3c.dom.Node;

/**
Client side action flow.
*/
public class CTEClientActionFlow extends CTEActionFlow implements ClientFlow{
	private String serverActionFlowName;
	private String serverParentContextName;
	
	/**
	 * get client Request format definition
	 */
	public FormatElement getCSRequestFormat(){
		// Null unless this flow, or its referenced operationFlow, defines csRequestFormat.
		return getFormat("csRequestFormat");
	}
	
	/**
	 * get server Action Flow's Name which will be called...
	 */
	public String getServerActionFlowName(){
		return this.serverActionFlowName;
	}
	
	/**
	 * get server Action flow execute parent context...
	 */
	public String getServerActionFlowParentContext(){
		return this.serverParentContextName;
	}
	
	/**
	 * load client action flow from XML, additionally reading the
	 * "serverActionFlow" and "serverActionFlowParentContext" attributes
	 */
	public Object persistentFrom(Node aNode) throws com.obmerex.cte.base.CTEException{
		// If either server attribute is missing, the matching field stays null and its getter
		// returns null.
		super.persistentFrom(aNode);
	
		//set server action flow 's operaiton 
		serverActionFlowName = getNodeAttributeValue(aNode,"serverActionFlow");
		//set server action flow should be execute in parent this context..
		serverParentContextName = getNodeAttributeValue(aNode,"serverActionFlowParentContext");
		
		return (Object)this;
	}
}
