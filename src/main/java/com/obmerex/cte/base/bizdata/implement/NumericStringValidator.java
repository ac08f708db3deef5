/*
 * Runs StringValidator's checks first, then requires a String value to be numeric. The value is
 * tested by parsing it with Double in pieces of at most 8 characters, so long digit strings are
 * accepted regardless of double precision.
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Hashtable;

public class NumericStringValidator extends StringValidator {
    public NumericStringValidator() {
    }

    public Object validateForType(Object src, BizRuleDefinition typeDescription, boolean byReference, Hashtable dataTable) throws CTEBizRuleException {
	// A null result from the superclass ends validation and returns null.
	Object tmpObj = super.validateForType(src, typeDescription, byReference, dataTable);
	if (tmpObj == null)
	    return tmpObj;
	String id=""; 
	if(dataTable!=null){
		id = (String)dataTable.get("id");
	}
	String rest="";
	try {
		if(src instanceof java.lang.String){
		  // parse in chunks of 8 characters
		  rest=src.toString();
		  while(true){
		    // For example, "1234567890" is parsed as "12345678" and then "90". Each piece must
		    // parse on its own, and an empty remainder fails, so "" is rejected if it gets this
		    // far.
		    if(rest.length()>8){
		      Double d=new Double(rest.substring(0,8));
		      rest=rest.substring(8);
		    }else{
		     Double d=new Double(rest);
		      break;
		    }
		  }
		}
	    // The original value is returned, not the superclass result. Non-string values skip the
	    // numeric test.
	    return src;
	}catch(Exception ee){
	    throw new CTEBizRuleException("For data "+id+",Only Number Be requre!not value "+src.toString());
	}       
    }
}
