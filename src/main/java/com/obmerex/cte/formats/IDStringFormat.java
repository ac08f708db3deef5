package com.obmerex.cte.formats;

import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.StringFormat;

import java.io.IOException;

/**
 * Descriptor a Field formatting the format is field=value
 */
public class IDStringFormat extends StringFormat{

    /**
     * default Constructor
     */
    public IDStringFormat(){
    }



    public IDStringFormat(String name) throws IOException {
        super(name);
    }

    /**
     * Transform a DataElement to a string for a specify request protocol.
     * This is to do a work just like unformat, but differ with unformat. In
     * some cases, we just get String request not include any Field information.
     * so we have to use formatDataElement() method to complete the work manually. To put a DataElement's
     * value into a request String
     */
    public Object formatDataElement(DataElement aDataField,Object outDataSource) throws CTEObjectNotFoundException{
        // Always yields "name=value", or "name=" for a null value. A null name prints as "null"
        // through String.valueOf.
        String rec = null;
        if(aDataField.getValue() != null)
        	rec = new StringBuffer(String.valueOf(aDataField.getName())).append("=").append(aDataField.getValue()).toString();
        else
        	rec = new StringBuffer(String.valueOf(aDataField.getName())).append("=").toString();
        
        if (isSerialized())
            //if the field is "Serialized", then return an instance of
            // the corresponding class of the field.
            return writeObjectSerialValue(outDataSource, rec);
        else
            return rec;
    }
}
