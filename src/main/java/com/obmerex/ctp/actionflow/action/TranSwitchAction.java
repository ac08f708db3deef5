/*
 * Returns as its result the integer held in the context item named by the switch parameter. ret
 * starts at 0xffffffff, which is the int -1, and that value comes back when the parameter is blank
 * or the item's text is empty. A non-numeric value also gives -1, after a TranFailException is
 * stored under "CTEException".
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

public class TranSwitchAction extends CTEAction
{

	public int execute(Context context) throws Exception
	{
		int ret = 0xffffffff;
		try
		{
			String switchName = getParams().getValueAt("switch").toString();
			if (switchName == null || switchName.trim().length() == 0)
				return ret;
			String opType = context.getValueAt(switchName).toString();
			if (opType != null && opType.length() != 0)
				ret = Integer.valueOf(opType).intValue();
			return ret;
		}
		catch (Exception e)
		{
			context.setValueAt("CTEException", new TranFailException("TranSwitchAction001",
					"TranSwitchAction.execute()", e.getMessage(), CTEConstance.getThrowableStackMsg(e),
					(String) context.getValueAt((String) Configs.getSettings().getValueAt(
							"CTPKey.international"))));
			return -1;
		}
	}

}
