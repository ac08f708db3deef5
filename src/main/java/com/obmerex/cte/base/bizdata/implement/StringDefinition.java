/*
 * Declares java.lang.String as the value class of this rule type and returns values unchanged when
 * cloning, which is enough because strings are immutable.
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.bizdata.CTEBizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

public class StringDefinition extends CTEBizRuleDefinition
{
    public StringDefinition() {
      
    }

     public Class getImplClass() throws CTEBizRuleException {	
  	  try {	  
               return Class.forName("java.lang.String");
          } catch (Exception e) {
 	    // Any lookup failure yields null instead of a CTEBizRuleException.
 	    return null;
          }
     } 

     public Object cloneFromObject(Object srcObj) throws CTEBizRuleException {
        return srcObj;
     }


}
