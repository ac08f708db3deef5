/*
 * Holds one state-machine transition read from an XML element. persistentFrom copies the tag name
 * and the id, implClass and targetState attributes, and toString writes them back as a
 * self-closing element indented by the machine's shared tab count. addElement ignores child
 * objects.
 */
package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.PersistentObject;

import org.w3c.dom.Node;

public class Transition extends PersistentObject {
	protected String tagName;
	protected String name;
	protected String targetState;
	protected String implClass;	
    private String origName =null;
	public Transition() {
		
	}

	/**
	 * Add a PersistentObject Object
	 * 
	 * @param pd
	 *            PersistentObject
	 */

	public void addElement(PersistentObject pd) throws CTEException {
	}

	/**
	 * getName
	 * 
	 * @return String
	 */

	public String getName() {
		return name;
	}

	/**
	 * getNodeAttributeValue
	 * 
	 * @return String
	 */

	public String getNodeAttributeValue(Node node, String attributeName) {
		// A missing attribute makes getNamedItem return null, so the following call throws; that
		// and any other failure yield null.
		try {
			return node.getAttributes().getNamedItem(attributeName)
					.getNodeValue();
		} catch (Exception ne) {
			return null;
		}

	}

	public String getTargetStateName() {
		return targetState;
	}

	/**
	 * Initializes this transition from the given node
	 * 
	 * @return Object
	 */

	public Object persistentFrom(Node node) throws CTEException {
		tagName = node.getNodeName();
		setName(getNodeAttributeValue(node, "id"));
        implClass = getNodeAttributeValue(node, "implClass");
		targetState = getNodeAttributeValue(node, "targetState");
		return this;

	}
	/**
	 * setName
	 * 
	 * @param name
	 *            String
	 */

	public void setName(String name) {
		this.name = name;
	}

	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < CTEStateMachine.tabCount; i++)
			buf.append("\t");
		// The id is always written, even when null, while targetState and implClass are skipped
		// when null; with tabCount 2, tag transition and id next this gives two tabs, then
		// <transition id = "next"/> and CRLF.
		buf.append("<" + tagName + " id = " + "\"" + name + "\"");

		if (targetState != null)
			buf.append(" targetState=\"" + targetState + "\"");
		if (implClass != null)
			buf.append(" implClass=\"" + implClass + "\"");
		buf.append("/>\r\n");
		return buf.toString();
	}

	public void setOrigName(String string) {
		origName = string;
	}

	public String getOrigName() {
		return origName;
	}

}
