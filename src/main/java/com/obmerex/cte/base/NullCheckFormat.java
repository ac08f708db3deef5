/*
 * String format whose unformat step can leave the element's earlier value in place. Serialized
 * formats first decode the input with readObjectSerialValue, and the same element object is
 * returned either way.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

public class NullCheckFormat extends StringFormat {

public NullCheckFormat() {
	super();
}

public NullCheckFormat(String aName) {
	super(aName);
}
public DataElement unformatDataElement(Object inputSource, DataElement dataElement)
			throws CTEBizRuleException {

			Object dataSource = null;
			if (isSerialized())
				dataSource = readObjectSerialValue(inputSource);
			else
				dataSource = inputSource;
				
			// null and empty strings leave the element's value untouched
			if(dataSource!=null&&!(dataSource instanceof String &&((String)dataSource).compareTo("")==0))	
				dataElement.setValue(dataSource);

			return dataElement;
		}
}
