/*
 * Copies the context value changeRoleId into defaultRoleId and returns 0, or returns -1 if the
 * context access throws.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.Context;

public class ChangeUserRoleAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		try
		{
			context.setValueAt("defaultRoleId", context.getValueAt("changeRoleId"));
			
		}
		catch(Exception tempE)
		{
			return -1;
		}
		
		return 0;
		
	}
}
