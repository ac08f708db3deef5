/*
 * Base for objects built from XML DOM nodes. persistentFrom defaults to initializeFrom, which
 * returns null unless overridden, and subclasses supply naming and a way to add child objects.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

public abstract class PersistentObject {

public PersistentObject() {
	super();
}
	public abstract void addElement(PersistentObject element) throws CTEBizRuleException,CTEException;
	public abstract  String getName();

	public Object initializeFrom(org.w3c.dom.Node dataNode) throws CTEException
	{
		return null;
	}
	public abstract void setOrigName(String origName);
	public abstract String getOrigName(); 

	public Object persistentFrom(org.w3c.dom.Node dataNode)	throws CTEException	{
		return initializeFrom(dataNode);
	}
	
}
