package com.obmerex.cte.formats;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.StringFormat;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Descriptor Format for a DateElement
 */
public class DateTimeStringFormat extends StringFormat{

	class Position{
		int beg = 0;
		int end = 0;
		public Position(int beg,int end){
			this.beg = beg;
			this.end = end;
		}
	}
	String sourceFormat;
	String format;
	
	
	Hashtable fmts = null;
    /**
     * default Constructor
     */
    public DateTimeStringFormat(){
    }

    public DateTimeStringFormat(String name) throws IOException {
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
        String rec = null;
        try{
            String value = (String) aDataField.getValue();
            if(value == null || value.trim().length()==0)
                rec = "";
            else{
            	StringBuffer strBuf = new StringBuffer(format);
            	int beg = 0;
            	int end = 0;
            	
                for( Enumeration keys = fmts.keys(); keys.hasMoreElements();){
                	String key = (String) keys.nextElement();
                	Position pos = (Position)fmts.get(key);
                   // Each replacement is as long as its key, so positions found in format stay
                   // valid in strBuf in any key order. With format "yyyy-MM-dd", value "ABCDEFGH"
                   // gives "ABCD-EF-GH". Only the first match of a key is replaced.
                   int idx = format.indexOf(key);
                   beg = pos.beg;
                   end = pos.end;
                   if(idx != -1)
                	   strBuf.replace(idx,idx+end-beg,value.substring(beg,end));
                   	
                }
                rec =  new String(strBuf);
            }
        }catch(ClassCastException e){
            rec = null;
        }
        if (isSerialized())
            //if the field is "Serialized", then return an instance of
            // the corresponding class of the field.
            return writeObjectSerialValue(outDataSource, rec);
        else
            return rec;
    }


    public Object persistentFrom(Node aNode) throws CTEException {
        super.persistentFrom(aNode);
        NamedNodeMap attrList = aNode.getAttributes();

        // Both attributes are required: getNamedItem returns null for a missing one.
        sourceFormat = attrList.getNamedItem("sourceFormat").getNodeValue();
        format =   attrList.getNamedItem("format").getNodeValue();
        parseSourceFmt();//解析SourceFormat中的内容
        return null;
    }

    /**
     * Splits sourceFormat into runs of one repeated character, keyed by the run's text with its
     * span: "yyyyMMdd" gives yyyy 0..4, MM 4..6 and dd 6..8. A later run of the same text
     * overwrites the earlier key. Needs at least two characters, because index 1 is read before
     * the length check.
     */
    private void parseSourceFmt(){
    	if(sourceFormat!=null){
    		fmts = new Hashtable(10);
    		int beg = 0;
    		int end = 0;
    		int i = 1;
    		int length = sourceFormat.length();
    		char ch = sourceFormat.charAt(0); 
    		do{
    			char ach = sourceFormat.charAt(i++);
    			if(ch != ach){
    				end = i - 1;
    				Position pos = new Position(beg,end);
    				fmts.put(sourceFormat.substring(beg,end),pos);
    				beg = i-1;
    				ch = ach;
    			}
    		}while(i < length);
    			// Stores the final run, which the loop never closes.
    			end = i;
    			Position pos = new Position(beg,end);
    			fmts.put(sourceFormat.substring(beg,end),pos);
    	}
    }
}
