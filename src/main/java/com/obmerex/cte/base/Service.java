/*
 * Describes a named service whose name, id and type are read from an XML node, with alias,
 * original name and an enable flag kept alongside. One reader, shared by every instance, is set
 * through setXMLReader and must be set before readObject or cloneService, which otherwise fail
 * with an IOException. cloneService builds a copy by reading the definition again under origName,
 * then copies alias, type and origName onto it.
 */
package com.obmerex.cte.base;

import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Node;

/**
 * A Service defines the interface of a service.
 *
 */
public class Service	
	extends PersistentObject
	implements Serializable {
	private String id;
	private String name;
	private String alias;
	private String type;
	private String origName;
	/**
	 * Is the Service Activable or not
	 */
	private boolean enable;

	/**
	 * Service's class reader
	 */
	private static XMLReader svcReader = null;
	
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public Service() {
		this.id 	= null;
		this.name 	= null; 	
		this.alias 	= null;
		this.type 	= null;
		this.origName = null;
		// New services start enabled; both constructors set the same defaults, and the named one
		// then sets the name.
		this.enable = true;
	}
	public Service(String name) {
		this.id 	= null;
		this.name 	= null; 	
		this.alias 	= null;
		this.type 	= null;	
		this.origName = null;
		this.enable = true;
		setName(name);
	}
	/**
	 * Adds an element; does nothing in this class.
	 * @param element Element to be added.
	 */
	public void addElement(PersistentObject element) {
	}
	public String getAlias() {
		return alias;
	}
	public String getID() {
		return id;
	}
	public String getName() {
		return name;
	}
	public  String getNodeAttributeValue(Node aNode, String attrName) {
		String value=null;
		try {
			// A missing attribute makes getNamedItem return null, so the resulting exception is
			// caught and null is returned instead.
			value = aNode.getAttributes().getNamedItem(attrName).getNodeValue();
		} catch (Exception ee) { 
			value = null; 
		}	 	
		return value;
	}
	public static XMLReader getXMLReader() 
		throws java.io.IOException {
		if (svcReader == null) throw new java.io.IOException("CTE Not initialized!");
		return svcReader;
	}
	/**
	 * Restore the object by reading its attributes from a persistent storage
	 * @return object restored class
	 */
	public Object persistentFrom(Node aNode)
		throws com.obmerex.cte.base.CTEException {
	
		try {
			// The element's tag name becomes the service name; any exception here is swallowed, so
			// the object is still returned.
			setName(aNode.getNodeName());
			//Set the ID
			this.id 	= getNodeAttributeValue(aNode, "id");
			//Set the Type
			this.setType(getNodeAttributeValue(aNode, "type"));
 		} catch (Exception ee) { 
		}
		return this;
	}
	public static Service readObject(String name)
		throws CTEException, IOException, Exception {
		Service srv = (Service)getXMLReader().readObject(name);
				
		return srv;
 	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public void setName(String name) {
		this.name = name;
	}
	public static void setXMLReader(XMLReader aReader) {
		svcReader = aReader;
	}
	public void terminate() throws CTEException {
	}
	public String toString() {
		String tmp="";	
		// With name svc and id 7 this yields <svc id="7"/>; no other field is written.
		tmp += "<" + this.getName();
		if (id != null) {
			tmp += " id=\"" + id + "\"/>";
		}
 		return tmp;
	}
	public String getType() {
		return type;
	}

	public void setType(String string) {
		type = string;
	}

	public void setOrigName(String string) {
		origName = string;
	}

	public String getOrigName() {
		return origName;
	}
	public Service cloneService() throws CloneNotSupportedException {
		Service newOne;
		try {
			// The copy comes from the reader, not from this object's fields, so origName must name
			// a definition the reader knows; any failure is rethrown as
			// CloneNotSupportedException.
			newOne = readObject(this.getOrigName());
			newOne.setAlias(this.getAlias());
			newOne.setType(this.getType());
			newOne.setOrigName(this.getOrigName());
			return newOne;			
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.getMessage());
		}
			
	}
}
