/*
 * Compares the trimmed string values of two context fields whose names come from params param1 and
 * parma2, returning 0 when they are equal and 1 otherwise; for example, " A" and "A " give 0.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

/**
 * 比较配置中的两个变量的值,若相等返回0否则返回1; 
 * 配置的两个变量名是param1和 parma2
 */
public class CompareStringAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		try
		{
			String par1 = (String) getParams().getValueAt("param1");
			String par2 = (String) getParams().getValueAt("parma2");
			
			// A missing param name returns -1; two null values count as equal, and a single null
			// counts as unequal.
			if(par1 == null || par2 == null)
			{
				return -1;
			}
			
			String par1Value = (String) context.getValueAt(par1);
			String par2Value = (String) context.getValueAt(par2);
			
			if(par1Value == null && par2Value == null)
			{
				return 0;
			}
			else if(par1Value == null || par2Value == null)
			{
				return 1;
			}
			
			if (par1Value.trim().equals(par2Value.trim()))
			{
				return 0;
			}
			else
			{
				return 1;
			}
			
		}
		catch (Exception tempE)
		{
			// The error is recorded in the context, and the method then falls through to return
			// -1.
			context.setValueAt("CTEException", new TranFailException("CompareString001", "CompareString.execute()", "compare string error.", CTEConstance
				.getThrowableStackMsg(tempE), (String) context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))));
		}
		
		return -1;
        
	}
}
