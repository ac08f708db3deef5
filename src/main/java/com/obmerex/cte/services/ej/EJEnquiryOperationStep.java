/*
 * Builds a query condition from context values and retrieves the matching records into the
 * "iJournal" collection through the ECCJournal service. The branch clause is always present, and
 * TellerID, opCode, sequenceNo and state each add an "and COLUMN='value'" clause only when
 * non-null. It returns 0 on success, or -1 after storing the exception in the context under
 * CTEException.
 */
package com.obmerex.cte.services.ej;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

public class EJEnquiryOperationStep extends CTEAction{
	
	public int execute(Context ctx) throws Exception {
		
		String branchId = (String) ctx.getValueAt("branchCode");
		// With branchCode "001" and TellerID "T1", the condition becomes " branchNumber='001'  and
		// TELLERID='T1'"; a null branchCode is appended as the text null.
		StringBuffer strSQLBuf = new StringBuffer(" branchNumber='");
        strSQLBuf.append(escapeSql(branchId) + "' ");
        String tellerId = (String)ctx.getValueAt("TellerID");
        if(tellerId != null){
        	// Each value passes through escapeSql, so a value a'b becomes a''b inside its quotes.
        	strSQLBuf.append(" and TELLERID='"+escapeSql(tellerId) +"'");
        }
        String opCode = (String)ctx.getValueAt("opCode");
        if(opCode != null){
			  strSQLBuf.append(" and TRANCODE='"+escapeSql(opCode) +"'");
        }
        String sequenceNo = (String)ctx.getValueAt("sequenceNo");
        if(sequenceNo != null){
			  strSQLBuf.append(" and SEQUENCENO='"+escapeSql(sequenceNo) +"'");
        }
        String state = (String)ctx.getValueAt("state");
		 if(state != null){
			  strSQLBuf.append(" and STATE='"+escapeSql(state) +"'");
		 }
		
		EJService journal = null;
		try
		{
			// The service lookup sits inside the try, so a failed lookup is also reported through
			// CTEException and -1.
			journal= (EJService)ctx.getService("ECCJournal");
			journal.retrieveRecords(ctx, strSQLBuf.toString(),"iJournal",null);
			return 0;
		}
		catch(TranFailException te){

			// A TranFailException is stored unchanged, keeping its own error code.
			ctx.setValueAt("CTEException",te);
			return -1;
		}
		catch(Exception e)
		{
			System.out.println("Exception from EJEnquiryOperationStep:" + e);
			// Any other exception is wrapped with code EJEnquiryOperationStep001, its stack text,
			// and the context value whose key is the CTPKey.international setting.
			ctx.setValueAt("CTEException",new TranFailException("EJEnquiryOperationStep001","EJEnquiryOperationStep.execute()",e.getMessage(),CTEConstance.getThrowableStackMsg(e),(String) ctx.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))));
			return -1;
		}// end try


	}

	// doubles single quotes so a value cannot end its SQL string literal
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
}
