/*
 * Adds one operation to the table action it extends: when the OP parameter is "ChangeGeneration",
 * it looks up the service named by serviceName and has it change the journal generation, and any
 * other OP value, or none, goes to JDBCTableAction.execute. A TranFailException is stored as
 * CTEException unchanged, any other exception is wrapped first, and both return -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.ej.EJService;

public class EJAction extends JDBCTableAction {

	public EJAction() {
	}

	public int execute(Context context) throws Exception {
		try {
			String op = getParameter("OP");
			if (op != null && op.equals("ChangeGeneration")) {
				String tableServiceName = getParameter("serviceName");
				if (tableServiceName == null)
					throw new Exception("Parameter [serviceName] not defined!");

				EJService journal = (EJService) context.getService(tableServiceName);
				journal.changeEJGeneration(context, null);
				return 0;
			} else
				return super.execute(context);
		} catch (TranFailException e) {

			context.setValueAt("CTEException", e);
			return -1;
		} catch (Exception e) {

			context.setValueAt("CTEException", new TranFailException("EJActionFlowStep001", "EJActionFlowStep.execute()", e.getMessage(),
					CTEConstance.getThrowableStackMsg(e), (String) context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))));
			return -1;
		}
	}

}
