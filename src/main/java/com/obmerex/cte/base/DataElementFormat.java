/*
 * Moves a DataElement's value to and from a data source. When isSerialized is true, the value goes
 * through the serial-value read and write helpers; otherwise the raw value passes through
 * unchanged.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

public class DataElementFormat extends FormatElement
{
    public DataElementFormat()
    {
    }

    public DataElementFormat(String aName)
    {
	super(aName);
    }

    public Object format(DataElement dataElement,Object aOutDataSource)
        throws CTEObjectNotFoundException
    {
	return formatDataElement(dataElement,aOutDataSource);
    }

    public Object formatDataElement(DataElement aElement,Object aOutDataSource)
        throws CTEObjectNotFoundException
    {
	if(isSerialized())
	    return (writeObjectSerialValue(aOutDataSource,aElement.getValue()));
	else
	    return aElement.getValue();	
    }

    public DataElement unformat(Object dataSource,DataElement dataElement)
	 throws CTEInvalidRequestException,CTEBizRuleException
    {
	return unformatDataElement(dataSource,dataElement);
    }

    public DataElement unformatDataElement(Object aSource,DataElement aElement)
        throws CTEBizRuleException
    {
	// setValue validates through the element's BizRuleDefinition when one is set, so a rejected
	// value throws CTEBizRuleException; the same element instance is updated and returned.
	if(isSerialized())
	    aElement.setValue(readObjectSerialValue(aSource));
	else
	    aElement.setValue(aSource);
	return aElement;
    }
}
