/*
 * Holds named child elements, keeping plain data elements and compound collections in two separate
 * hashtables while a vector records every name in insertion order. Lookup goes by name; positional
 * access, size, printing and cloning go by the vector. Dotted names such as "a.b" are split at the
 * first dot: the head names a child collection and the rest is handed to that collection,
 * recursively. The add methods and getElementExt create missing collections along the path.
 * getElement, getValueAt and setValueAt fail with CTEObjectNotFoundException when any segment is
 * absent.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Enumeration;
import java.util.Vector;

public class KeyedCompoundedElement extends CompoundedElement {
	/**
	 * Names of all children in insertion order; getElementAt(int), size, toString and clone depend
	 * on it, so it must stay in step with the two hashtables.
	 */
	Vector elementNames = new Vector();
	/**
	 * Non-compound children, keyed by name.
	 */
	CTPHashtable dataContainer = new CTPHashtable();
	/**
	 * Compound children, keyed by name; a dotted lookup searches only here for its head segment.
	 */
	CTPHashtable refCollections = new CTPHashtable();
	/**
	 * Set from the XML dynamic attribute in persistentFrom and carried over by clone.
	 */
	boolean dynamic = false;

public KeyedCompoundedElement() {
	super();
	// tagName is the element name written by toString(int), for example <kColl id="x">.
	tagName = "kColl";
}

public KeyedCompoundedElement(String name) {
	super(name);
	tagName = "kColl";
}

/**
 * For "a.b.c" the head "a" is looked up; if that lookup throws, a new KeyedCollection named "a" is
 * added, and "b.c" is passed to it recursively. The leaf name is trimmed before it is stored, and
 * indexOf > 0 means a leading dot is kept as part of a plain name.
 */
public void addDataField(String elementName, Object elementValue)  throws CTEObjectExistException, CTEBizRuleException, CTEInvalidParameterException{
	if (elementName.indexOf(".") > 0) {
		int index = elementName.indexOf(".");
		String subItemName = elementName.substring(0, index);

		KeyedCompoundedElement subItem = null;
		try {
			subItem = (KeyedCompoundedElement) this.getElement(subItemName);
	
		} catch (Exception e) {
			subItem = new KeyedCollection(subItemName);
			this.addElement(subItem);
		}
		if (subItem != null) {
			subItem.addDataField(elementName.substring(index + 1), elementValue);
			return;

		}
	}

	DataField aElement = new DataField();
	aElement.setName(elementName.trim());
	aElement.setValue(elementValue);
	addElement(aElement);
}

/**
 * A compound element is checked against both tables and a plain element only against
 * dataContainer. The element goes into exactly one table and its name is appended once to
 * elementNames.
 */
public void addElement(DataElement element)  throws CTEObjectExistException, CTEInvalidParameterException{
	if (element instanceof CompoundedElement && refCollections.isObjectExist(element.getName())) {
		throw new CTEObjectExistException("Data element " + element.getName() + " exist!");
	}

	if (dataContainer.isObjectExist(element.getName())) {
		throw new CTEObjectExistException("Data element " + element.getName() + " exist!");
	}

	if (element instanceof CompoundedElement)
		refCollections.addObject(element.getName(), element);
	else
		dataContainer.addObject(element.getName(), element);

	addElementName(element.getName());
}

/**
 * Satisfies the PersistentObject contract; the cast throws ClassCastException for a
 * non-DataElement.
 */
public void addElement(PersistentObject element) throws CTEObjectExistException, CTEInvalidParameterException{
	addElement((DataElement) element);
}

/**
 * Stores a plain DataElement at an undotted leaf. The rest of a dotted path goes through
 * addDataField, so "a.b" stores a DataField named "b" inside collection "a".
 */
public void addElement(String elementName, Object elementValue)  throws CTEObjectExistException, CTEBizRuleException, CTEInvalidParameterException{
	//存在子节点
	if (elementName.indexOf(".") > 0) {
		int index = elementName.indexOf(".");
		String subItemName = elementName.substring(0, index);

		KeyedCompoundedElement subItem = null;
		// If the head names a compound child that is not keyed, the cast fails and subItem stays
		// null, so the whole dotted name is stored as one plain element.
		if (refCollections.containsKey(subItemName)) {
			try {
				subItem = (KeyedCompoundedElement) this.getElement(subItemName);
			} catch (Exception e) {
			}

		}
		//不存在,动态加入
		else {
			subItem = new KeyedCollection(subItemName);
			this.addElement(subItem);
		}

		if (subItem != null) {
			subItem.addDataField(elementName.substring(index + 1), elementValue);
			return;

		}
	}

	DataElement aElement = new DataElement();
	aElement.setName(elementName.trim());
	aElement.setValue(elementValue);
	addElement(aElement);
}

private void addElementName(String name){
	elementNames.addElement(name);
}

/**
 * For a dotted name, the head is resolved in refCollections and the tail is delegated to that
 * collection's getElementAt(String). An undotted name tries dataContainer first, then falls back
 * to refCollections when that lookup throws CTEException. Any other failure ends in the not-found
 * exception.
 */
public DataElement getElement(String name) throws CTEObjectNotFoundException {

	try {
		int idx = name.indexOf(".");

		if (idx != -1) {
			String collName = name.substring(0, idx);
			String dataName = name.substring(idx + 1);

			CompoundedElement aColl = (CompoundedElement) refCollections.getObject(collName);
			return aColl.getElementAt(dataName);
		}

		DataElement element = null;

		try {
			element = (DataElement) dataContainer.getObject(name);
		} catch (CTEException e) {
			element = (DataElement) refCollections.getObject(name);
		}

		if (element != null)  
			return element;
	}
	catch (Exception e) {}

	throw new CTEObjectNotFoundException("Data element named " + name + " not defind in " + this.getName());

}

/**
 * Position follows insertion order: after adding x and then y, index 1 yields y.
 */
public DataElement getElementAt(int idx) throws CTEObjectNotFoundException {
	if (idx >= elementNames.size())
		throw new CTEObjectNotFoundException("Element [" + idx + "]not found in " + this.getName());

	return this.getElementAt((String) elementNames.elementAt(idx));
}

public DataElement getElementAt(String name) throws CTEObjectNotFoundException {

	return this.getElement(name);
}
/**
 * Looks up an element by (dotted) name, creating missing elements and
 * collections along the path.
 */
public DataElement getElementExt(String name) throws CTEObjectNotFoundException {

	try {
		int idx = name.indexOf(".");

		if (idx == -1) {
			DataElement element = null;

			try {
				element = (DataElement) dataContainer.getObject(name);
			} catch (CTEException e) {
			}

			if (element != null)
				return element;

			try {
				element = (DataElement) refCollections.getObject(name);
			} catch (CTEException e) {
			}

			if (element != null)
				return element;

			// An undotted name that exists in neither table gets an empty DataElement, which is
			// added and returned.
			element = new DataElement();
			element.setName(name);
			this.addElement(element);
			return element;
		}

		String collName = name.substring(0, idx);
		String dataName = name.substring(idx + 1);

		CompoundedElement aColl = null;

		try {
			aColl = (CompoundedElement) refCollections.getObject(collName);
		} catch (CTEException e) {
		}

		if (aColl == null) {

			// a numeric next segment means an indexed collection is needed
			int index = dataName.indexOf(".");
			boolean isIk = false;

			// The segment after collName is tested only when another dot follows it. For
			// "list.0.amt", dataName is "0.amt" and "0" parses, so an IndexedCollection holding
			// one empty KeyedCollection is created. For "list.0" no dot follows, so a
			// KeyedCollection is made.
			if (index != -1) {
				try {
					Integer.parseInt(dataName.substring(0, index));
					isIk = true;
				} catch (NumberFormatException e) {
				}
			}

			if (isIk) {
				aColl = new IndexedCollection();
				aColl.setName(collName);

				KeyedCollection kc = new KeyedCollection();
				aColl.addElement(kc);

				this.addElement(aColl);
			} else {
				aColl = new KeyedCollection();
				aColl.setName(collName);
				this.addElement(aColl);
			}

		}

		// Hands the rest of the path, for example "0.amt", to the collection's own getElementExt.
		return aColl.getElementExt(dataName);

	}
	catch (Exception e) {
	}

	// Any failure on the way, including a name clash in addElement, is swallowed and reported as
	// not found.
	throw new CTEObjectNotFoundException("Data element named " + name + " not defind in " + this.getName());
}

public int getElementCount(){
	return elementNames.size();
}

/**
 * The vector itself is returned, so a caller changing it also changes the names and order used by
 * positional access.
 */
public Vector getElementNames(){
	return elementNames;
}

/**
 * Only dataContainer's objects are returned; compound children sit in refCollections and do not
 * appear here or in getEnumeration.
 */
public java.util.Hashtable getElements(){
	return dataContainer.getObjects();
}

public Enumeration getEnumeration(){
	return getElements().elements();
}

public int getIndexOf(String name){
	return elementNames.indexOf(name);
}

/**
 * An undotted name is read from dataContainer only, so a compound child's name ends in not found.
 * A dotted name delegates its tail to the head collection's getValueAt.
 */
public Object getValueAt(String name) throws CTEObjectNotFoundException {
	try {
		int idx = name.indexOf(".");

		if (idx == -1)
			return ((DataElement) dataContainer.getObject(name)).getValue();

		String collName = name.substring(0, idx);
		String dataName = name.substring(idx + 1);

		CompoundedElement aColl = (CompoundedElement) refCollections.getObject(collName);
		return aColl.getValueAt(dataName);

	}
	catch (Exception e) {
	}
	
	throw new CTEObjectNotFoundException("Data element named " + name 	+ "not defind in " + this.getName());

}

public Object getValueAt(int idx) throws CTEObjectNotFoundException {
	return getElementAt(idx).getValue();

}

/**
 * Only String or Number values qualify, and they are compared by their string form, so Integer 42
 * matches "42". The first match in insertion order wins.
 */
public Object getElementByValue(String dataValue) throws CTEObjectNotFoundException {

	if (dataValue == null)
		throw new CTEObjectNotFoundException(
			"Data element value equals " + dataValue + "not defind in " + this.getName());

	for (int i = 0; i < size(); i++) {
		DataElement tmpD = getElementAt(i);
		Object value = tmpD.getValue();
		if (value != null) {
			if (((value instanceof String) | (value instanceof Number))
				&& value.toString().equals(dataValue))
				return tmpD;
		}
	}

	throw new CTEObjectNotFoundException(
		"Data element value equals " + dataValue + "not defind in " + this.getName());
}

/**
 * The superclass loads the common data first. If the dynamic attribute is absent, the chained DOM
 * call throws and is caught, leaving dynamic false; only a case-insensitive "true" sets it.
 */
public Object persistentFrom(org.w3c.dom.Node node) throws CTEException {

	super.persistentFrom(node);

	String isDy = null;
	try {
		isDy = node.getAttributes().getNamedItem("dynamic").getNodeValue();
	} catch (Exception e) {
	}

	if (isDy == null)
		isDy = "false";

	this.setDynamic(isDy.equalsIgnoreCase("true"));

	return this;
}

/**
 * Checks the name list directly, without splitting dotted paths.
 */
public boolean isElementExist(String dataName) {
	if (dataName == null || dataName.trim().length() == 0)
		return false;
	return elementNames.contains(dataName);
}

/**
 * Tries the plain table, then the compound table, then, for a dotted name, the head child. The
 * name list is updated together with the table so that positional access stays aligned.
 */
public DataElement removeElementAt(String name) throws CTEObjectExistException, CTEObjectNotFoundException, CTEException{
	DataElement element = null;

	try {
		element = (DataElement) dataContainer.getObject(name);
	} catch (CTEException e) {
	}

	if (element != null) {
		dataContainer.removeObject(name);
		removeElementName(name);
		return element;
	}

	try {
		element = (DataElement) refCollections.getObject(name);
	} catch (CTEException e) {
	}

	if (element != null) {
		refCollections.removeObject(name);
		removeElementName(name);
		return element;
	}

	if (name.indexOf(".") > 0) {
		int index = name.indexOf(".");
		String subItemName = name.substring(0, index);

		KeyedCompoundedElement subItem = null;
		try {
			subItem = (KeyedCompoundedElement) this.getElement(subItemName);
		} catch (Exception e) {
			subItem = null;
		}
		if (subItem != null) {
			return subItem.removeElementAt(name.substring(index + 1));
		}
	}
	throw new CTEObjectNotFoundException("Element [" + name + "] not found in " + this.getName());
}

private void removeElementName(String name){

	if (elementNames.contains(name))
		elementNames.removeElement(name);

}

/**
 * Resolves names the same way as getValueAt. A CTEBizRuleException raised by setValue is rethrown
 * unchanged; every other failure becomes CTEObjectNotFoundException.
 */
public void setValueAt(String name, Object value) throws CTEObjectNotFoundException, CTEBizRuleException {
	try {
		int idx = name.indexOf(".");

		if (idx == -1)
			((DataElement) dataContainer.getObject(name)).setValue(value);
		else {
			String collName = name.substring(0, idx);
			String dataName = name.substring(idx + 1);

			CompoundedElement aColl = (CompoundedElement) refCollections.getObject(collName);
			aColl.setValueAt(dataName, value);
		}
		return;

	}
	catch (CTEBizRuleException e) {
		throw e;
	}
	catch (Exception e) {
	}

	throw new CTEObjectNotFoundException("Data element named " + name	+ "not defind in " + this.getName());

}

public int size() {
	return elementNames.size();
}

public String toString(){
	return toString(0);
}

/**
 * When a biz rule definition exists, cloning is delegated to it entirely. Otherwise a
 * KeyedCollection is built whatever the runtime class, copying name, rule, dynamic flag, state,
 * error info and parameters via cloneHashtable. Each child is cloned in order and re-added, which
 * rebuilds both tables and the name list.
 */
public Object clone() throws CloneNotSupportedException {

	KeyedCompoundedElement toClone = null;

	if (this.getBizRuleDefinition() != null) {
		try {
			return this.getBizRuleDefinition().cloneFromObject(this);
		} catch (Exception e) {
			throw new CloneNotSupportedException(e.getMessage());
		}
	}

	toClone = new KeyedCollection();

	toClone.setName(this.getName());

	toClone.setBizRuleDefinition(this.getBizRuleDefinition());

	toClone.setDynamic(this.isDynamic());

	if (this.getState() != null)
		toClone.setState(this.getState());

	toClone.setErrorInfo(this.getErrorInfo());

	if (this.getParameters() != null)
		toClone.setParameters(CTEConstance.cloneHashtable(this.getParameters()));

	for (int i = 0; i < this.size(); i++) {
		try {
			toClone.addElement((DataElement) this.getElementAt(i).clone());
		} catch (CTEException e) {
			throw new CloneNotSupportedException(
				"clone keyed collection failure,Exception:" + e.getMessage());
		}
	}
	return toClone;
}

public boolean isDynamic() {
	return dynamic;
}

public void setDynamic(boolean newDynamic) {
	dynamic = newDynamic;
}

/**
 * Returns null instead of throwing, so a null result can also mean a stored null value.
 */
public Object tryGetValueAt(String name)  {
		try {
			return getValueAt(name);
		} catch (Exception e) {
		}
		return null;
	}

	public Object tryGetElementAt(String name) {
		try {
			return getElementAt(name);
		} catch (Exception e) {
		}
		return null;
	}
/**
 * Each child is found by name in dataContainer, then in refCollections, and printed one tab
 * deeper. With tabCount 1, one tab precedes the opening tag, and tabs gives the closing tag the
 * same indent.
 */
public String toString(int tabCount)
	{
		String tmp="";
		String tabs="";
		for(int i=0;i<tabCount;i++)
		{
			 tmp+="\t";
			 tabs=tmp;
		}
		tmp+="<"+tagName+" id= \""+this.getName()+"\">"+"\n";
		tabCount++;
		for(int i=0;i<elementNames.size();i++)
		{

			 DataElement element = null;

			 try{
				 element = (DataElement) this.dataContainer.getObject(
							(String) elementNames.elementAt(i));
			 }catch(Exception e){
				 	
			 }
			 
			 try{
			 	if (element == null) {
							element =
								(DataElement) this.refCollections.getObject(
									(String) elementNames.elementAt(i));
				}	
			 }catch(Exception e){
             	
			 }
				 
			tmp+=element.toString(tabCount);
			
		}
		
		tmp+=tabs+"</"+tagName+">"+"\n";
	
		return tmp;
	}
	/**
	 * Lookup in the other element is by name, so child order is ignored; equal sizes and
	 * pairwise-equal children are both required.
	 */
	public boolean equals(Object obj) {

		if (obj == null)
			return false;

		if (obj instanceof KeyedCompoundedElement) {

			KeyedCompoundedElement tmp = (KeyedCompoundedElement)obj;

			if (this.size() == tmp.size()) {

				for (int i=0;i < this.size();i++) {
					try {
						DataElement srcDe = this.getElementAt(i);
						DataElement targetDe = tmp.getElement(srcDe.getName());
						if(!srcDe.equals(targetDe))
						  return false;
					} catch (CTEObjectNotFoundException e) {
						return false;
					}
				}

				return true;
			}
		}

		return false;
	}
}
