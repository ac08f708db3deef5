/*
 * Returns the size of the indexed collection named by iCollName as the action's result, so an
 * empty collection gives 0; any failure returns -1 without recording CTEException.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.IndexedCompoundedElement;

public class HaveElementsInICollAction extends CTEAction {

	public int execute(Context context) throws Exception {
		try{
			String iCollName = (String)getParams().getValueAt("iCollName");
			IndexedCompoundedElement name = (IndexedCompoundedElement)(context.getElementAt(iCollName));
			return name.getSize();
		}catch(Exception e){
			return -1;
		}
	}
}
