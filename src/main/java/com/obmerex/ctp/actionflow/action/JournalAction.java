/*
 * Writes a journal record for the finished transaction and passes its outcome through. A
 * TranFailException under CTEException selects failFormat, otherwise succFormat, and fills the
 * error fields the format can read. The formatted journalStr, a tranDate timestamp and blanked
 * ServerIp and ClientIp fields then feed the journalProcedure run by the JDBCProcedure service. It
 * returns 1 when a prior exception exists and 0 otherwise; journaling errors are swallowed and
 * never change this result.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.JDBCProcedureDefine;
import com.obmerex.cte.services.jdbc.ProcedureAccessService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;


public class JournalAction extends CTEAction
{
	/**
	 * Sets a value in the context's keyed collection, adding the element when it does not exist
	 * yet.
	 */
	private void addEL(Context context, String name, Object value)
			throws Exception
	{
		try
		{
			context.getKeyedCollection().setValueAt(name, value);
		}
		catch (CTEObjectNotFoundException eee)
		{
			context.getKeyedCollection().addElement(name, value);
		}
	}

	public int execute(Context context) throws Exception
	{
		TranFailException exception = null;

		try
		{
			String fmtName = null;

			exception = (TranFailException) context.getValueAt("CTEException");

			if (exception == null)
				fmtName = (String) getParams().getValueAt("succFormat");
			else
				fmtName = (String) getParams().getValueAt("failFormat");

			// With no format configured, nothing is journaled and only the outcome is returned.
			if (fmtName == null || fmtName.trim().length() == 0)
			{
				if (exception == null)
					return 0;
				else
					return 1;
			}

			if (exception != null)
			{
				addEL(context, "errorCode", exception.getErrorCode());
				addEL(context, "errorMessage", exception.getErrorMsg());
				addEL(context, "errorLocation", exception.getErrorLocation());
				addEL(context, "errorDescription", exception
						.getDisplayMessage());
				addEL(context, "errorStack", exception.getErrorStackMsg());
			}
			else
			{
				// Blank error fields make sure the format finds these entries on success too.
				addEL(context, "errorCode", "");
				addEL(context, "errorMessage", "");
				addEL(context, "errorLocation", "");
				addEL(context, "errorDescription", "");
				addEL(context, "errorStack", "");
			}

			FormatElement packer;
			packer = (FormatElement) context.getFormat(fmtName);
			addEL(context, "journalStr", packer.format(context));

			String s_tranDate = getCurrentTimeString();
			context.setValueAt("tranDate", s_tranDate);
			
			// Each IP field is cleared when present, or added empty when missing, so the procedure
			// always finds it.
			try
			{
				context.setValueAt("ServerIp","");
			}
			catch (CTEObjectNotFoundException e1)
			{
				context.addElement(new DataElement("ServerIp",""));
			}
			
			try
			{
				context.setValueAt("ClientIp","");
			}
			catch (CTEObjectNotFoundException e1)
			{
				context.addElement(new DataElement("ClientIp",""));
			}

			ProcedureAccessService accSrv = (ProcedureAccessService) context.getService("JDBCProcedure");
			JDBCProcedureDefine procedure = (JDBCProcedureDefine) context.getService("journalProcedure");
			accSrv.executeProcedure(procedure, context);
		}
		catch (Exception e)
		{
		}
		if (exception != null)
			return 1;

		return 0;
	}

	/**
	 * Current local time as yyyyMMddHHmmss, fourteen digits from year to second.
	 */
	public static String getCurrentTimeString()
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = Calendar.getInstance().getTime();

		return fmt.format(date);
	}

	public boolean isReturnCTRL()
	{
		return false;
	}
}
