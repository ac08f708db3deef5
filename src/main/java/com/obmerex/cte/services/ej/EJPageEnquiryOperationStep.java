/*
 * Retrieves one page of records into "iJournal" through the ECCJournal service, using a condition
 * built from branchCode and the optional TellerID, opCode, sequenceNo and state values. Paging
 * state (firstKey, lastKey, pageMode, curIdx and recordSize) is read from the context beforehand
 * and written back afterwards, so repeated calls move through the results. It returns 0 on
 * success, or -1 with the exception stored under CTEException.
 */
package com.obmerex.cte.services.ej;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.TableEnquiryInfo;

public class EJPageEnquiryOperationStep extends CTEAction
{
	public int execute(Context ctx) throws Exception
	{
		String branchId = (String) ctx.getValueAt("branchCode");
		StringBuffer strSQLBuf = new StringBuffer(" branchNumber='");
		// Values are escaped by doubling quotes; a null branchCode is appended as the text null.
		strSQLBuf.append(escapeSql(branchId) + "' ");
        String tellerId = (String)ctx.getValueAt("TellerID");
        if(tellerId != null){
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
			TableEnquiryInfo enquiryInfo = new TableEnquiryInfo();
			enquiryInfo.firstKey = (String) ctx.getValueAt( "firstKey");
			enquiryInfo.lastKey = (String) ctx.getValueAt( "lastKey");
			// pageMode must be present and numeric; otherwise NumberFormatException reaches the
			// general catch and the step returns -1 before any query runs.
			enquiryInfo.pageMode = Integer.parseInt((String) ctx.getValueAt( "pageMode"));
			String curIdxStr = (String) ctx.getValueAt("curIdx");
			// A missing curIdx or recordSize defaults to 0, which starts paging from the
			// beginning.
			if(curIdxStr != null)
			{
				enquiryInfo.currentIdx = Integer.parseInt(curIdxStr);
			}
			else
			{
				enquiryInfo.currentIdx = 0;
			}
			String recordSizeStr  = (String) ctx.getValueAt( "recordSize");
			if(recordSizeStr != null)
			{
				enquiryInfo.recordSize = Integer.parseInt(recordSizeStr);
			}
			else
			{
				enquiryInfo.recordSize = 0;
			}
			// The service is looked up only after the paging state has parsed successfully.
			journal= (EJService)ctx.getService("ECCJournal");
			journal.retrieveRecords(ctx,enquiryInfo, strSQLBuf.toString(),"iJournal",null);
		
			// Writing the keys and counters back lets the next call continue from where this page
			// ended.
			ctx.setValueAt("firstKey",enquiryInfo.firstKey);
			ctx.setValueAt("lastKey", enquiryInfo.lastKey);
			ctx.setValueAt("recordSize", String.valueOf(enquiryInfo.recordSize));
			ctx.setValueAt("curIdx", String.valueOf(enquiryInfo.currentIdx));

			return 0;
		}
		catch(TranFailException te)
		{

			// A TranFailException is stored unchanged, keeping its own error code.
			ctx.setValueAt("CTEException",te);
			return -1;
		}
		catch(Exception e)
		{
			// Other exceptions are wrapped with code EJPageEnquiryOperationStep001, its stack
			// text, and the context value whose key is the CTPKey.international setting.
			ctx.setValueAt("CTEException",new TranFailException("EJPageEnquiryOperationStep001","EJPageEnquiryOperationStep.execute()",e.getMessage(),CTEConstance.getThrowableStackMsg(e),(String) ctx.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))));
			return -1;
		}// end try
	}

	// doubles single quotes so a value cannot end its SQL string literal
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
}
