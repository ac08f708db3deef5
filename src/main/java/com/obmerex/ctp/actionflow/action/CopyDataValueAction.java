/*
 * Copies context values between two parallel "|"-separated lists of field names,
 * sourceDataFieldNames and targetDataFieldNames, so the i-th source field's value goes to the i-th
 * target field. Both lists are walked together, and each source value is read as its name is
 * parsed. Returns 0 on success, 1 if either list is unset or empty, 2 if the lists differ in
 * length, 3 past 20 items, and -1 after recording a CTEException.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

public class CopyDataValueAction extends CTEAction {
    public CopyDataValueAction() {
    }

    public int execute(Context context) throws Exception {
        try {
        	String dtSource = (String)this.getParams().getValueAt("sourceDataFieldNames");
            String dtTarget = (String)this.getParams().getValueAt("targetDataFieldNames");
        	String sourceCtxName = "";
            String targetCtxName = "";
            
            if(dtSource == null || dtSource.length() == 0)
            	return 1;	//sourceDataFieldNames未设置
            if(dtTarget == null || dtTarget.length() == 0)
            	return 1;	//targetDataFieldNames未设置
            
            // indx1 and indx3 mark where the current item starts in the source and target strings;
            // indx2 and indx4 hold the next "|" found from there.
            int indx1 = 0; 
            int indx2 = 0; 
            int indx3 = 0; 
            int indx4 = 0;
            int count = 0;
            final int MAXLEN = 20;
            String[] sNames = new String[MAXLEN];
            String[] tNames = new String[MAXLEN];
            
        	do {
        		indx2 = dtSource.indexOf("|", indx1);
        		indx4 = dtTarget.indexOf("|", indx3);
        		// Writes wait until both lists end together, so a length mismatch leaves the
        		// context untouched, and since every source is read before any target is set,
        		// "a|b" copied to "b|a" swaps the two values.
        		if(indx2 == -1 && indx4 == -1) //到达两个串的尽头
        		{
        			sNames[count] = (String)context.getValueAt(dtSource.substring(indx1).trim()); 
            		tNames[count] = dtTarget.substring( indx3).trim();
            		count++;
            		for(int i = 0; i < count; i++)
            		{
            			context.setValueAt(tNames[i], sNames[i]);
            		}
            		return 0;
        		}
        		else if( ((indx2 == -1) && (indx4 != -1)) || ((indx2 != -1) && (indx4 == -1)) )
        			return 2;	//sourceDataFieldNames和targetDataFieldNames不匹配
        		
            	//当前项的索引有效，且两个串的索引要匹配
        		sNames[count] = (String)context.getValueAt(dtSource.substring( indx1, indx2).trim()); 
            	tNames[count] = dtTarget.substring( indx3, indx4).trim();	
            	count++;
            				
            	indx1 = indx2 + 1;
            	indx3 = indx4 + 1;
            				
            } while(count < MAXLEN);
        	
        	return 3;	//数据项不能太多！
              
        } catch (Exception e) {
            context.setValueAt("CTEException",
            		new TranFailException("CopyDataValueAction001",
                                          "CopyDataValueAction.execute()",
                                          "copy dataValue error." +
                                          e.getMessage(),
                                          CTEConstance.
                                          getThrowableStackMsg(e),
                                          (String)context.getValueAt( (String)Configs.getSettings().
                                  getValueAt("CTPKey.international"))));
            return -1;
        }
    }
}
