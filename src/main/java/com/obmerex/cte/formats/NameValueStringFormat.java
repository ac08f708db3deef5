package com.obmerex.cte.formats;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.StringFormat;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.io.IOException;

import org.w3c.dom.Node;

/**
 * Descriptor Format for a  formatting the format is field=value
 */
public class NameValueStringFormat extends StringFormat{

    /**
     * Name written before '='. Null means the element name or data name is used, and
     * persistentFrom turns a blank attribute into null.
     */
    private String label;
    /**
     * default Constructor
     */
    public NameValueStringFormat(){
    }



    public NameValueStringFormat(String name) throws IOException {
        super(name);
    }

    /**
     * Transform a DataElement to a string for a specify request protocol.
     * This is to do a work just like unformat, but differ with unformat. In
     * some cases, we just get String request not include any Field information.
     * so we have to use formatDataElement() method to complete the work manually. To put a DataElement's
     * value into a request String
     */
    public Object formatDataElement(DataElement aDataField,Object dataSource){
        // Output is name=value. A null value gives the name and '=' with nothing after it.
        String tempString = new StringBuffer(String.valueOf(label == null ? aDataField.getName() : label)).append("=").append(aDataField.getValue() == null ? "" : (String)aDataField.getValue()).toString();
        // Conversion covers the whole pair, including the name, not only the value.
        if (this.getConvert() == 1) {
            tempString = tempString.toLowerCase();
        }else if(this.getConvert() == 2 ){
            tempString = tempString.toUpperCase();
        }
        return tempString;
    }

 
    /**
      *Genarate a Data element through the Record Data String And the
      *special Request Protocol for this type of Data elements.
      *@param  dataSource  aString to genarated DateElement
      *@param   dataElement DateElement to be genarated
      *@return the genarated DateElement
     */
    public DataElement unformatDataElement(Object dataSource,DataElement dataElement) throws CTEBizRuleException{
    	String tmp = (String)dataSource;
    	
    	// Only a source that starts with the label, or with the data name, is taken. Otherwise the
    	// element is returned unchanged.
    	if( (label!=null && tmp.indexOf(label)==0) || (label==null && tmp.indexOf(getDataName())==0)){
    		
            if (this.getConvert() == 1) {
    			tmp =tmp.toLowerCase();
            }else if(this.getConvert() == 2 ){
            	tmp =tmp.toUpperCase();
            }
    		// The value starts one character after the name, skipping the separator.
    		dataElement.setValue(tmp.substring((label==null ? getDataName().length() : label.length()) + 1));
    	}
    	return dataElement;
    }


	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);
		label = getNodeAttributeValue(aNode,"label");
		// A blank label counts as no label, so the data name is used instead.
		if(label != null && label.trim().length() == 0)
			label = null;
		return this;
	}
}
