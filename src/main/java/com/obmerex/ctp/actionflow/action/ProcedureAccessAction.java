/*
 * Executes a configured stored procedure through the JDBCProcedure service, maps its return code
 * to an error code and records the elapsed time. A blank or unreadable procedureDefine parameter
 * makes the action a no-op that returns 0. Otherwise the return code is looked up in the procedure
 * definition. A mapped error code is stored as a TranFailException under CTEException, but the raw
 * return code is still returned and the timing is still logged. Exceptions are wrapped as
 * ProcedureAccessAction001 and return -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.JDBCProcedureDefine;
import com.obmerex.cte.services.jdbc.ProcedureAccessService;

/**
 * <p>Title: ProcedureAccessAction</p>
 * <p>Description: 存储过程访问 Action</p>
 * 
 */
public class ProcedureAccessAction extends CTEAction
{

	public ProcedureAccessAction()
	{
		super();
	}

	public int execute(Context context) throws Exception
	{
		try{
			long curTime=System.currentTimeMillis();
			ProcedureAccessService srv = (ProcedureAccessService)context.getService("JDBCProcedure");
			String procedureName = null;
			try {
				procedureName = (String)this.getParams().getValueAt("procedureDefine");
			} catch (Exception ee) {
			}
			if (procedureName==null || procedureName.trim().length()==0)
				return 0;
			JDBCProcedureDefine procedureDef = (JDBCProcedureDefine)context.getService(procedureName);
			int retCode = srv.executeProcedure(procedureDef , context);
		        
			//检查存储过程返回错误码
			String errorCode=procedureDef.getErrorCode(String.valueOf(retCode));
			// Example: if the definition maps return code 100 to an error code, errmsg carries
			// that code. When errorMsgField is set and readable, it also carries the procedure's
			// own message text from the context.
			if(errorCode!=null){
				String errmsg="Execute Procedure["+procedureName+"] failure,errorCode= "+errorCode;
				if(procedureDef.errorMsgField!=null){
					try {
						errmsg+=",SQL ERR Message:"+(String)context.getValueAt(procedureDef.errorMsgField);
					} catch (Exception ee) {
						
					}
				}
				context.setValueAt("CTEException", new TranFailException(errorCode, 
					"ProcedureAccessAction.execute()", 
					errmsg, 
					"",(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international")))); 
			}
			long intvl=System.currentTimeMillis()-curTime;
			// The elapsed milliseconds since curTime cover both the service lookup and the
			// execution, and they go to the hsdbsrv monitoring data.
			CTEConstance.appendMCData("hsdbsrv", "", context,
				"存储过程["+procedureName+"]耗时："+String.valueOf(intvl)+"(ms)", String.valueOf(intvl));
	        return retCode;
		}catch(Exception e){
			context.setValueAt("CTEException", new TranFailException("ProcedureAccessAction001", "ProcedureAccessAction.execute()", 
					"storage  data error.", 
					CTEConstance.getThrowableStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international")))); 
			return -1;
		}
	}
}
