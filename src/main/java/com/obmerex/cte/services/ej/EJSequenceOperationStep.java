/*
 * Fetches sequence numbers from a sequence service, looked up by name with SequenceNoService as
 * the default. The branch and teller values come from context fields whose names are given by
 * settings. The sequenceType parameter picks EJ (the default), HOST or HOSTEJ; an unknown type
 * calls nothing. No exception is caught.
 */
package com.obmerex.cte.services.ej;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;

public class EJSequenceOperationStep extends CTEAction
{
	public int execute(Context ctx) throws Exception
	{
		String serviceName = getParameter("sequenceNoServiceName");
		if(serviceName == null)
		{
			serviceName = "SequenceNoService";
		}
		
		
		// Each setting supplies the name of the context field, not the value itself.
		String branchId = (String) ctx.getValueAt( (String) Configs.getSettings().getValueAt("sisal.BranchIDField"));
		String tellerId = (String) ctx.getValueAt( (String) Configs.getSettings().getValueAt("sisal.TellerIDField"));
		EJSequenceService service = (EJSequenceService)ctx.getService(serviceName);
		
		String sequenceType = getParameter("sequenceType");
		if(sequenceType == null)
		{
			sequenceType = "EJ";
		}
		// Type names match case-sensitively; any other value still returns 0 without fetching a
		// number.
		if(sequenceType.equals("EJ"))
		{
			service.getEJSequenceNo(ctx , branchId , tellerId , null);
		}
		else if(sequenceType.equals("HOST"))
		{
			service.getHostSequenceNo(ctx , branchId , tellerId , null);
		}
		else if(sequenceType.equals("HOSTEJ"))
		{
			service.getEJSequenceNoAndHostSequenceNo(ctx , branchId , tellerId , null);
		}
		return 0;
	}
	
	/**
	 * Any failure reading the parameters yields null, which execute replaces with its defaults.
	 */
	private String getParameter(String paramName)
	{
		try
		{
			return (String)getParams().getValueAt(paramName);
		}catch(Exception e)
		{
			return null;
		}
	}
}
