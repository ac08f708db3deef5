/*
 * Moves element values through the inherited serialization helpers: format writes the value into
 * the output source, and unformat replaces the value with what is read.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

public class ObjectFormat extends DataElementFormat {

public ObjectFormat() {
	super();
}
	public Object formatDataElement(DataElement aField, Object outDataSource) throws CTEObjectNotFoundException {

		return writeObjectSerialValue(outDataSource,aField.getValue());
	}

	public DataElement unformatDataElement(Object dataSource, DataElement dataElement)
		throws CTEBizRuleException {

		dataElement.setValue(readObjectSerialValue(dataSource));
		
		return dataElement;
	}
}
