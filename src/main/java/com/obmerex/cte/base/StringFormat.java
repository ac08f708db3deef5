package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import org.w3c.dom.Node;

 /**
 * formatter to deal with standard Java String class 
 *
 */
public class StringFormat 
	extends DataElementFormat {

	// 0 = no conversion, 1 = lower case, 2 = upper case
	private int convert = 0;

public StringFormat() {
	super();
}
/**
 * StringFormat constructor comment.
 */
public StringFormat(String aName) {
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
	
		// Only 1 gives lower case. Every value other than 0 or 1 gives upper case, so convert 2
		// and 7 behave alike.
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
	// When serialized, convert is ignored and the value is read back as is.
	if (isSerialized()) {
		dataElement.setValue(readObjectSerialValue(dataSource));
	} else {
		// With conversion on, dataSource must be a String or the cast throws. Passing null with
		// conversion on throws as well.
		if (convert == 0)
			dataElement.setValue(dataSource);
		else if (convert == 1)
			dataElement.setValue(((String)dataSource).toLowerCase());
		else
			dataElement.setValue(((String)dataSource).toUpperCase());
	}
	return dataElement;
}
/* 
 * conver target: upper to upper case, lower to lower case,nothing for original
 * practice: <element convert="upper" ... />    
 **/
public Object persistentFrom (Node aNode) throws CTEException {
	super.persistentFrom(aNode);
	String formatAs = getNodeAttributeValue(aNode, "convert");
	// Matching is case-insensitive. A missing or other value keeps the current setting, 0 unless
	// changed beforehand.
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
}
