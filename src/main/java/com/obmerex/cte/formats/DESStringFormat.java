package com.obmerex.cte.formats;

import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.StringFormat;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;
import com.obmerex.util.crypt.Base64;
import com.obmerex.util.crypt.Des;

import java.io.IOException;

/**
 * A format for generate String Record.
 */

public class DESStringFormat extends StringFormat{
    /**
     * default Constructor
     */
    public DESStringFormat(){
    }



    /**
     * Parsing and setup are left to StringFormat.
     */
    public DESStringFormat(String aName) throws IOException {

        super(aName);
    }

    /**
     * Transform a DataElement to a string for a specify request protocol.
     * This is to do a work just like unformat, but differ with unformat. In
     * some cases, we just get String request not include any Field information.
     * so we have to use formatDataElement() method to complete the work manually. To put a DataElement's
     * value into a request String
     */
    public Object formatDataElement(DataElement aDataField, Object dataSource){
        // The cast requires a String value; any other type throws ClassCastException.
        String tempString = (String) aDataField.getValue();
        // Serialized output is returned as is, with no case conversion and no encryption.
        if (isSerialized()) {
            // the serialized Value will get back immediatelly, so
            // the serialized flag has lose it's usage.
            return writeObjectSerialValue(dataSource, tempString);
        } else if (tempString == null) {
            return "";
        } else {
            // Case conversion runs before encryption, so the ciphertext carries the converted
            // text.
            if (this.getConvert() == 1) {
                tempString = tempString.toLowerCase();
            }else if(this.getConvert() == 2 ){
                tempString = tempString.toUpperCase();
            }
        	Des des = new Des();
        	
        	String key = null;
    		try{
    			// Lookup errors are ignored so a missing setting falls through to the built-in key
    			// below; unformatDataElement resolves the key the same way so it can decrypt.
    			key = (String)Configs.getSettings().getValueAt("CTPKey.DESKey");
    		}catch(Exception e){
    		}
    		if(key ==null || key.length()==0){
    			key = "DES_KEY_PLACEHOLDER";
    		}
        	// Plain bytes use the platform default charset, and the decoding side must run with
        	// the same one.
        	byte[] encryptBuf = des.encrypt(key,tempString.getBytes());
        	Base64 bs64 = new Base64();
        	// Base64 keeps the binary ciphertext printable inside a string record.
        	encryptBuf = bs64.encode(encryptBuf);
            return new String(encryptBuf);
        }
    }

 
    /**
      *Genarate a Data element through the Record Data String And the
      *special Request Protocol for this type of Data elements.
      *@param  aString  aString to genarated DateElement
      *@param   aDataField DateElement to be genarated
      *@return the genarated DateElement
     */
    public DataElement unformatDataElement(Object aString,DataElement aDataField) throws CTEBizRuleException{

        String tempString = (String)aString;

        Des des = new Des();
    	
    	String key = null;
		try{
			key = (String)Configs.getSettings().getValueAt("CTPKey.DESKey");
		}catch(Exception e){
		}
		if(key ==null || key.length()==0){
			key = "DES_KEY_PLACEHOLDER";
		}
		
		// A null input throws NullPointerException here. The input must be Base64 of DES
		// ciphertext made with the same key as formatDataElement.
		byte[] tmp = new Base64().decode(tempString.getBytes());
    	byte[] decryptBuf = des.decrypt(key, tmp);
    	
        String plainString = new String(decryptBuf);
        // Conversion is applied to the decrypted text, so the stored value may differ in case from
        // what was encrypted.
        if (this.getConvert() == 1) {
            plainString = plainString.toLowerCase();
        }else if(this.getConvert() == 2 ){
            plainString = plainString.toUpperCase();
        }
        aDataField.setValue(plainString);
        return aDataField;
    }

}
