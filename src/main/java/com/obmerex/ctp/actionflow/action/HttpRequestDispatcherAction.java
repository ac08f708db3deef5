/*
 * Sends the same request path to each host in a comma-separated list through a named HTTP
 * communication service and stores the reply in the context field retMsg. A commType of 1 calls
 * inform directly and 2 calls informByProxy. It returns 0, or -1 with a TranFailException under
 * CTEException when any exception occurs.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.http.HttpCommService;

import java.util.StringTokenizer;


public class HttpRequestDispatcherAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		try
		{
			String hostList = (String) getParams().getValueAt("hostList");
			String requestURL = (String)getParams().getValueAt("requestURL");
			String commSrvName = (String) getParams().getValueAt("commSrvName");
			requestURL = requestURL.trim();

			String commType = "1";
			try
			{
				commType = (String) getParams().getValueAt("commType");
			}
			catch (Exception e)
			{
			}

			int reConnectNo = 3000;
			try
			{
				reConnectNo = Integer.valueOf((String) getParams().getValueAt("timeout")).intValue();
			}
			catch (Exception e)
			{
			}

			String receivedMsg = "";

			HttpCommService commService = (HttpCommService) context.getService(commSrvName);
			// Hosts are contacted one after another; retMsg is overwritten each time, so it ends
			// up holding the last host's reply.
			StringTokenizer tock = new StringTokenizer(hostList, ",");

			while (tock.hasMoreElements())
			{
				String hostURL = (String) tock.nextElement();
				hostURL = hostURL.trim();
				
				if (requestURL.startsWith("/"))
				{
					hostURL = "http://" + hostURL + requestURL;
				}
				else
				{
					hostURL = "http://" + hostURL + "/" + requestURL;
				}

				// With any other commType neither call runs, and receivedMsg keeps its previous
				// value.
				if(commType.equals("1"))
				{
					receivedMsg = commService.inform(hostURL, null);
				}
				if(commType.equals("2"))
				{
					receivedMsg = commService.informByProxy(hostURL, null);
				}
				
				try
				{
					context.setValueAt("retMsg", receivedMsg);
				}
				catch (Exception e)
				{
				}
			}

			return 0;
		}
		catch (Exception e)
		{
			context.setValueAt("CTEException", new TranFailException(
					"HttpCommAction001", "HttpCommAction.execute()",
					"HttpCommAction error.",
					CTEConstance.getThrowableStackMsg(e),
					(String) context.getValueAt( (String) Configs.getSettings().getValueAt("CTPKey.international"))));
			return -1;
		}
	}

}
