/*
 * Decorator with no settings: loading from XML records only the node's name as tagName, and
 * toString prints it back as an empty element tag.
 */
package com.obmerex.cte.base;

public class NullCheckDecorator extends Decorator {

public NullCheckDecorator() {
	super();
}
	public String toString(){
		return "<" + tagName + " />";
	}
   public Object persistentFrom(
				org.w3c.dom.Node aNode)
				throws com.obmerex.cte.base.CTEException{
		   try{
			 tagName=aNode.getNodeName();
		   }catch(Exception e){
			   throw new com.obmerex.cte.base.CTEException(e.getMessage());
		   }
			return this;
}
}
