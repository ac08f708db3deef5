/*
 * Runs a stored-procedure definition through the MockProcedure service. The name of the
 * definition's service comes from the procedureDefine parameter. The service's return code is
 * passed straight back as the action result. Any exception is wrapped as
 * MockProcedureAccessAction001 under CTEException, and the action returns -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.JDBCProcedureDefine;
import com.obmerex.cte.services.jdbc.MockProcedureAccessService;

/**
 * <p>Title: MockProcedureAccessAction</p>
 * <p>Description: 模拟存储过程访问 Action</p>
 * 
 */
public class MockProcedureAccessAction extends CTEAction
{

	public MockProcedureAccessAction()
	{
		super();
	}

	public int execute(Context context) throws Exception
	{
		int retCode = 0;
		try{
			MockProcedureAccessService srv = (MockProcedureAccessService)context.getService("MockProcedure");
			String procedureDefineName = (String)this.getParams().getValueAt("procedureDefine");
			JDBCProcedureDefine procedureDefine = (JDBCProcedureDefine)context.getService(procedureDefineName);
			// No error-code mapping or timing is applied here, so whatever the mock service
			// returns is the action result.
			retCode = srv.executeProcedure(procedureDefine , context);
	        return retCode;
		}catch(Exception e){
			context.setValueAt("CTEException", new TranFailException("MockProcedureAccessAction001", "MockProcedureAccessAction.execute()", 
					e.getMessage(), 
					CTEConstance.getThrowableStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international")))); 
			return -1;
		}
	}
}
