/*
 * Runs the action flow named by the refId parameter against the same context and returns the node
 * name it leaves under MCI_CTRL_NODE. Failures are stored in the context under CTEException and
 * reported as "-1".
 */
package com.obmerex.mci.base;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

/**
 * 子Action流配置。
 */
public class SubFlowAction extends MCIAction{
/**
 * doAction method comment.
 */
public String doAction(Context ctx) throws Exception {
	//子流程的实现

	try {
		String refid =  getParamater("refId");
		if (refid == null) {
			throw new Exception("refId is null in subflow "+getName()) ;
		}

		MCIActionFlow  flw = MCIActionFlow.readObject(refid);
		flw.execute(ctx);
		
		// The caller continues from whatever the sub-flow stored here.
		return (String) ctx.getValueAt("MCI_CTRL_NODE");
	}catch(TranFailException tex){
		// An exception already recorded is kept rather than overwritten.
		if(ctx.getValueAt(("CTEException"))==null)
			ctx.setValueAt("CTEException",tex);

	} catch (Exception eX) {
		// Other exceptions, including a missing refId, are wrapped with this action's name and
		// stack text, replacing any earlier entry.
		ctx.setValueAt("CTEException",
			new TranFailException(
				"SubFlowAction001",
				"SubFlowAction.execute()",
				"run subflow " + getName() + " error:" + eX.getMessage(),
				CTEConstance.getThrowableStackMsg(eX),
				(String) ctx.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))));

	}

	return String.valueOf("-1");
}
}
