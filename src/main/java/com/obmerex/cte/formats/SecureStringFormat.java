package com.obmerex.cte.formats;

import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.SecureField;
import com.obmerex.cte.base.StringFormat;

import java.io.IOException;

/**
 * Descriptor Format for SecureField.
 */
public class SecureStringFormat extends StringFormat{

    /**
     * default Constructor
     */
    public SecureStringFormat(){
    }



    public SecureStringFormat(String name) throws IOException {
        super(name);
    }

 
    /**
      *Genarate a Data element through the Record Data String And the
      *special Request Protocol for this type of Data elements.
      *@param  dataSource  aString to genarated DateElement
      *@param   aDataField DateElement to be genarated
      *@return the genarated DateElement
     */
    public DataField unformatField(Object dataSource,DataField aDataField){
        Object aString = dataSource;
        // In serialized mode the value is read back through readObjectSerialValue instead of being
        // used as the raw string.
        if (isSerialized())
            aString = readObjectSerialValue(dataSource);
        else
            aString = (String)dataSource;
        // Only a SecureField receives the value. Any other field yields null and is left
        // unchanged.
        if(aDataField instanceof SecureField){
                ((SecureField)aDataField).setSecureValue(aString);
                return aDataField;
        }else{
            return null;
        }
    }

    // 框架按unformatDataElement解包
    public DataElement unformatDataElement(Object dataSource,DataElement aDataField){
        // The cast throws ClassCastException when the element is not a DataField, and the result
        // may be null as above.
        return unformatField(dataSource,(DataField)aDataField);
    }

}
