/*
 * Runs SQL through the SQLAccessService named by the SQLService parameter, which works directly on
 * the context. The elapsed time is logged to the hsdbsrv monitoring data. A TranFailException is
 * stored unchanged. Any other Throwable, including errors, becomes DB001, and the action returns
 * -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.SQLAccessService;

/**
 * <p>Title: SQLAccessAction</p>
 * <p>Description: SQL 语句访问执行 Action</p>
 * 
 */
public class SQLAccessAction extends CTEAction
{

	public SQLAccessAction()
	{
		super();
	}

	public int execute(Context context) throws Exception
	{
		try{
			long curTime=System.currentTimeMillis();
			String srvName=(String)this.getParams().getValueAt("SQLService");
			SQLAccessService srv = (SQLAccessService)context.getService(srvName);
			srv.executeSQL(context);
			long intvl=System.currentTimeMillis()-curTime;
			CTEConstance.appendMCData("hsdbsrv", "", context,
				"SQL语句["+getName()+"]耗时："+String.valueOf(intvl)+"(ms)", String.valueOf(intvl));
			return 0;
		}catch(TranFailException e){
			context.setValueAt("CTEException", e);
			return -1; 
		}catch(Throwable e){
			// This wrapper is built without the CTPKey.international argument that the other
			// actions pass.
			context.setValueAt("CTEException", new TranFailException("DB001", 
					"SQLAccessAction.execute()", 
					"SQL访问数据库失败！Exception "+e.getMessage(), 
					CTEConstance.getThrowableStackMsg(e))); 
			return -1;
		}
	}
}
