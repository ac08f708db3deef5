package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import org.w3c.dom.Node;

 /**
 *  The disguiser of DataField
 *  SecureStringFormat is a kind of format designed for secure field. Values are
 *  written into the SecureField through setSecureValue.
 *   
 */

public class SecureStringFormat 
	extends DataElementFormat {

	// 0 = no conversion, 1 = lower case, 2 = upper case
	private int convert = 0;

public SecureStringFormat() {
	super();
}
/**
 * SecureStringFormat constructor comment.
 */
public SecureStringFormat(String aName) {
	super(aName);
}
/**
 * Format the data element to element String. <br>
 * The function has to be overriden in DataElementFormat's subclass
 * @param aField to be formatted
 * @return formatted string
 * @see DataElementFormat
 */
public Object formatDataElement(DataElement aField, Object outDataSource) 
	throws CTEObjectNotFoundException{
		//serial the object
		if (isSerialized()) {
			return writeObjectSerialValue(outDataSource, aField.getValue());
		}
		// if the dataelement is null,return nothing
		if (aField.getValue() == null) return "";
		String tmp;
		if (aField.getValue() instanceof String) {
			tmp = (String)aField.getValue();
		} else {
			tmp = aField.getValue().toString();
		}
	
		//tmp is a shadow of ElementValue (a SecureField)
		if (convert == 0) 
			return tmp;
		else if (convert == 1)
			return tmp.toLowerCase();
		else 
			return tmp.toUpperCase();
}
/**
 * Extract the data from dataSource & put into the the data element with no Type Conversion. <br>
 * The function has to be overriden in DataElementFormat's subclass
 * @param dataSource from which information is extracted
 * @param dataElement in which extracted information is placed
 */
public DataElement unformatDataElement(Object dataSource, DataElement dataElement) 
	throws CTEBizRuleException {
	if (dataElement == null) return null;
	// Serialized reading takes precedence, and convert is ignored on that path.
	if (isSerialized()) {
		((SecureField)dataElement).setSecureValue(readObjectSerialValue(dataSource));
	} else {
		// Only 0 passes the source through unchanged. For 1 or 2 the source must be a String, or
		// the cast throws. dataElement must be a SecureField whichever branch runs.
		if (convert == 0)
			((SecureField)dataElement).setSecureValue(dataSource);
		else if (convert == 1)
			((SecureField)dataElement).setSecureValue(((String)dataSource).toLowerCase());
		else
			((SecureField)dataElement).setSecureValue(((String)dataSource).toUpperCase());
	}
	return dataElement;
}
/* 
 * Reads the "convert" attribute: "lower" or "upper".
 */
public Object persistentFrom (Node aNode) throws CTEException {
	super.persistentFrom(aNode);
	String formatAs = getNodeAttributeValue(aNode, "convert");
	// An absent or unrecognised attribute leaves convert as it was, which is 0 unless setConvert
	// ran first.
	if (formatAs != null) {
		if (formatAs.equalsIgnoreCase("lower")) convert = 1;
		else if (formatAs.equalsIgnoreCase("upper")) convert = 2;
	}
	return this;
}

public int getConvert() {
	return convert;
}

public void setConvert(int convert) {
	this.convert = convert;
}
	/***************************
	 * Finds the data element in the context, creating and adding a SecureField if it is missing.
	 * An overridden to the super method.
	*****************************/
	public DataElement getDataElement(Context context) 
		throws CTEObjectNotFoundException {
		String dataElementName = getDataName();
		// Constant formats may have no data name and get null back. Any other format without one
		// is a configuration error.
		if (dataElementName == null) {
			if (isConstant())
				return null;
			else
				throw new IllegalArgumentException("format Element [" + this.getName() + "]'s dataName paramater not set!");
		}	
	
		DataElement dataElement = null;
		try {
			//find the data field by dataname assigned in format xml file
			dataElement = context.getElementAt(dataElementName);
		} catch (CTEObjectNotFoundException e) { ; }
		// A missing field is created empty and added to the context, so later lookups by this name
		// find it. If the add fails, the new field is still returned.
		if (dataElement == null ) {
			dataElement = new SecureField();
			dataElement.setName(dataElementName);
			try {
				context.addElement(dataElement);
			} catch(CTEException e) { ; }		
		}
		return dataElement;	
	}
//For compounded elements: finds or creates the SecureField inside the collection.
public DataElement getDataElement(DataElement dataElement) 
	throws CTEObjectNotFoundException, CTEBizRuleException {
	String dataElementName = getDataName();
	if (dataElementName == null) {
		if (isConstant())
			return null;
		else
			throw new IllegalArgumentException("format Element [" + this.getName() + "]'s dataName paramater not set!");
	}	
	DataElement dataField = null;
	if (dataElement instanceof KeyedCompoundedElement) {
		KeyedCompoundedElement kColl = (KeyedCompoundedElement)dataElement;
		
		try {
			dataField = kColl.getElement(dataElementName);
		} catch (CTEObjectNotFoundException e) {
			try {
				// The new field is added, then fetched again by name, so the returned reference is
				// the one the collection holds.
				kColl.addElement(new SecureField(dataElementName));
				dataField = kColl.getElement(dataElementName);
			} catch (Exception e1) { 
				e1.printStackTrace();
			}
		}
	} else if (dataElement instanceof  IndexedCompoundedElement) {
		// Indexed collections never reuse an element. Each call appends a new field.
		try {
			dataField = new SecureField(getDataName());
			dataElement.addElement(dataField);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	
	}
	// Null for other element types, or when adding failed.
	return dataField;
}
}
