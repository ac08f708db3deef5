/*
 * Holds the child objects that the definition reader builds under one XML element, keeping them in
 * document order. getName returns the element's tag name, not an id, so the parent sees the
 * wrapper under that tag. toString encloses each child's text in open and close tags of that name
 * and skips any child whose toString fails. The orig name is only stored and returned.
 */
package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.PersistentObject;

import java.util.Vector;

import org.w3c.dom.Node;

public class ObjectsWrapper extends PersistentObject
{
	protected String type;
	/**
	 * Starts with room for ten children and grows as more are added.
	 */
	protected Vector objectList = new Vector(10);
	private String origName =null;
	public ObjectsWrapper() {}
  public void addElement(PersistentObject element) throws CTEException{
  	objectList.addElement(element);
  }
  public  String getName() {
  	return type;
  }
  
  public  Vector getObjectList() {
  	return objectList;
  }
  	public Object persistentFrom(Node aNode) throws CTEException
	{
	// The tag name becomes both the name and the wrapping tag used by toString.
	type = aNode.getNodeName(); 
   return this;
 }
 public void setOrigName(String name){
     this.origName = name;
 }
 public String getOrigName(){
     return this.origName;
 }
 public String toString(){
   	StringBuffer buffer = new StringBuffer();
 	 	buffer.append("<"+type+">\r\n");
 	 for(int i = 0; i< objectList.size() ; i++){
   	try{
   		buffer.append(objectList.elementAt(i).toString()+"\r\n");
   	}catch(Exception e){}
	 }
  	buffer.append("</"+type+">\r\n");
 	 
  return buffer.toString();
 }

}
