package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.BizDataState;

import java.io.IOException;

public class SecureField 
	extends DataField 	{

	public SecureField() {
		super();
	}

public SecureField(String name) throws IOException {
	super(name);
}

/**
 *  NOTE: setValue will do nothing but return
 *  If you want to change the value of SecureField,
 * 	you should use "setSecureValue(Object aValue)" instead.
 * @see com.obmerex.cte.base.DataElement#setValue(Object)
 */
public void setSecureValue(Object aValue) {
	this.value = aValue; 
}
// Ignores the value on purpose; use setSecureValue to change a SecureField.
public void setValue(Object aValue) {
	// Generic code that calls setValue leaves a SecureField unchanged. setSecureValue is the only
	// way to change it.
	;
}
 /** 
  * Clone the <CODE>SecureField</CODE> 
  */ 
 public Object clone() throws CloneNotSupportedException { 
  SecureField toClone =null;          
    try{ 
      toClone = new SecureField(); 
      toClone.setName(getName()); 
      toClone.setBizRuleDefinition(getBizRuleDefinition()); 
      toClone.setErrorInfo(getErrorInfo()); 
      if (getParameters() != null) 
       toClone.setParameters(CTEConstance.cloneHashtable(getParameters())); 
      if (getState() != null) 
       toClone.setState((BizDataState)getState().clone()); 
      Object value = getValue();
      if (value != null) {
         if (getBizRuleDefinition()!=null){
           // Uses setSecureValue because setValue would drop the copied value. The bizrule
           // definition copies the value when present, otherwise a generic clone does.
           toClone.setSecureValue(getBizRuleDefinition().cloneFromObject(value));
         } else {
           toClone.setSecureValue(CTEConstance.cloneObject(value));       	
         }
      }
      toClone.setDescription(getDescription()); 
      
    } catch (Exception ee){ 
        // Any failure while copying is rethrown as CloneNotSupportedException naming this field.
        throw new CloneNotSupportedException("in data " + getName() + ",clone SecureField failure,exception:" + ee.getMessage() );
    } 
     return toClone; 
	}	
}
