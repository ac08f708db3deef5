/*
 * Switches the flow on whether the indexed collection named by iCollName is empty. It returns 0
 * when the collection has no entries and 1 when it has any. It returns -1, with a
 * TranFailException under CTEException, if the parameter, the element lookup or the cast fails.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.TranFailException;

public class ICollSizeSwitchAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		String iCollName = null;
		try
		{
			try
			{
				// The name is trimmed, so surrounding blanks do not affect the lookup; a failed
				// parameter read is rethrown and reported as ICollSizeSwitchAction001.
				iCollName = ((String) getParams().getValueAt("iCollName")).trim();
			}
			catch (Exception e)
			{
				throw e;
			}

			IndexedCollection kc = (IndexedCollection) context.getElementAt(iCollName);

			int i = kc.size();
			if (i == 0)
				return 0;
			else
				return 1;
		}
		catch (Exception e)
		{
			context.setValueAt("CTEException", new TranFailException(
					"ICollSizeSwitchAction001",
					"ICollSizeSwitchAction.execute()",
					"ICollSizeSwitchAction error:" + e.getMessage(),
					CTEConstance.getThrowableStackMsg(e),
					(String) context.getValueAt( (String) Configs.getSettings().getValueAt("CTPKey.international"))
			));
			return -1;
		}
	}

}
