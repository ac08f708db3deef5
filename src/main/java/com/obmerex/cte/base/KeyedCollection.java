package com.obmerex.cte.base;

public class KeyedCollection extends KeyedDataCollection {
/**
 * keyed collection default constructor
 */
public KeyedCollection() {
	super();
}
public KeyedCollection(String name) {
	super(name);
}
/**
 * clone function. The default clone function is a shadow clone.
 *   thie clone function will create a new key collection and add
 *   the necessary elements.
 * @return java.lang.Object
 * @exception java.lang.CloneNotSupportedException If KeyedData Element Cloning Failure
 */
public Object clone() throws CloneNotSupportedException
{
	KeyedCollection newKC=null;
	// With a business rule definition set, cloning is left entirely to it and none of the copying
	// below runs; its failures surface as CloneNotSupportedException.
	if (getBizRuleDefinition()!=null)
		try{
			return getBizRuleDefinition().cloneFromObject(this);
		}catch(Exception ex){
			throw new CloneNotSupportedException(ex.getMessage());
		}
	newKC = new KeyedCollection();
	newKC.setName(getName());
	newKC.setBizRuleDefinition(getBizRuleDefinition());
	newKC.setDynamic(isDynamic());
	if(getState()!=null)
		newKC.setState(getState());
	newKC.setErrorInfo(getErrorInfo());
	if(getParameters()!=null)
		newKC.setParameters(CTEConstance.cloneHashtable(getParameters()));
	
	for (int i=0;i<size();i++)
	{
		try{
			// Elements are cloned one by one in index order, so order is kept; one failure aborts
			// the whole clone.
			DataElement de=(DataElement)getElementAt(i).clone();
			newKC.addElement(de);
		}catch(CTEException ae){
			throw new CloneNotSupportedException("clone keyed collection failure,Exception:"+ae.getMessage());
		}
	}
	return newKC;
}
}
