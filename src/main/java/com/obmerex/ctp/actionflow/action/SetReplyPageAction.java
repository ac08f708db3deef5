package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Trace;

/**
 * Sets dse_replyPage from the pageName parameter. It adds the "wap/" prefix when the context's
 * netType is "2"; for example, "home.jsp" becomes "wap/home.jsp".
 */
public class SetReplyPageAction extends CTEAction {
	/** <b>CTP reserved</b> */
	public final static String COMPID = "#CORE";

	public SetReplyPageAction() {

	}

	/***************************************************************************
	 * Function: set the reply page from the "pageName" parameter,
	 * prefixed with "wap/" when netType is "2".
	 * 
	 * Parameter: context
	 */
	public int execute(Context context) throws Exception {
		KeyedCollection kc = getParams();
		String netType="";
            String pageName = null;
		try {
			// When the netType lookup throws, netType stays "" and no prefix is added.
			try { netType = (String)context.getValueAt("netType");}catch (Exception e){}
			pageName = (String) kc.getValueAt("pageName");
			if(netType.equals("2")){
				pageName="wap/"+pageName;
			}
			context.setValueAt("dse_replyPage", pageName);
			return 0;
		} catch (Exception e) {
			// Exceptions are traced under COMPID and rethrown, so the flow sees an exception
			// rather than a return code.
			Trace.trace(COMPID, "M", "E", 
				null, "SetReplyPageAction.execute(): " + e);
			throw e;
		}
	}
}
