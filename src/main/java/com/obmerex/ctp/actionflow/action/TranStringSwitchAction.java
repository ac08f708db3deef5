/*
 * Picks the action's return code from configuration by the value of a context item. switchSource
 * names the item, and its value is used as a parameter name whose value is parsed as an integer.
 * For an item value "A" and a parameter A="3", execute returns 3. A missing entry or a non-numeric
 * value gives -1, with the error under "CTEException".
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

/**
 * <p>
 * 根据switchSource所指数据项的值取对应的参数，以其整数值作为返回值
 * </p>
 */
public class TranStringSwitchAction extends CTEAction
{
	/**
	 * execute
	 * 
	 * @param context
	 *            Context
	 * @return int
	 * @throws Exception
	 */
	public int execute(Context context) throws Exception
	{
		try
		{
			String switchName = getParams().getValueAt("switchSource").toString();
			if (switchName == null || switchName.trim().length() == 0)
			{
				throw new Exception("param define invalid");
			}
			String sourceValue = (String) context.getValueAt(switchName);
			String retValue;
			if (sourceValue != null)
			{
				retValue = (String) getParams().getValueAt(sourceValue);
				// A null retValue makes new Integer throw NumberFormatException, which ends in -1.
				return new Integer(retValue).intValue();
			}
			throw new Exception("param define invalid");
		}
		catch (Exception e)
		{
			context.setValueAt("CTEException", new TranFailException("TranStringSwitch001",
					"TranStringSwitch.execute()", e.getMessage(), CTEConstance.getThrowableStackMsg(e),
					(String) context.getValueAt((String) Configs.getSettings().getValueAt(
							"CTPKey.international"))));
			return -1;
		}
	}

}
