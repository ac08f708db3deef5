/*
 * Sends one framed request over a pooled HTTP resource and stores the reply in the context.
 * execute gathers optional parameters, and each keeps its default when its lookup throws. It
 * builds the body from a context field, a literal or a send format, then prefixes the resource
 * header from getHead and an 8-digit length. Before unpacking the rest of the reply it checks a
 * gateway code. It returns 0 on success, 1 when the gateway reports an error, and -1 on any other
 * failure, with the exception stored under CTEException.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.http.HttpCommPoolService;

import java.util.Vector;

public class HttpCommAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		try
		{
			// Each optional parameter is read in its own try, so a failed lookup leaves the
			// default in place instead of aborting the action.
			String msgField = null;
			try
			{
				msgField = (String) getParams().getValueAt("msg");
			}
			catch(Exception e)
			{
			}
			
			String reMsgField = null;
			try
			{
				reMsgField = (String) getParams().getValueAt("recMsg");
			}
			catch(Exception e)
			{
			}
			// recMsg takes precedence; reMsg is consulted only when recMsg gave no value.
			if(reMsgField == null)
			{
				try
				{
					reMsgField = (String) getParams().getValueAt("reMsg");
				}
				catch(Exception e)
				{
				}
			}
			

			String sendFormatName = "hostSendFormat";
			try
			{
				sendFormatName = (String) getParams().getValueAt("sendFormatName");
			}
			catch(Exception e)
			{
			}
			String receiveFormatName = "hostReceiveFormat";
			try
			{
				receiveFormatName = (String) getParams().getValueAt("receiveFormatName");
			}
			catch(Exception e)
			{
			}
			

			// Both timeouts stay -1 when the parameter is absent or not a number, and are passed
			// unchanged to the pool.
			int conTimeout = -1;
			try
			{
				conTimeout = Integer.parseInt((String) getParams().getValueAt("timeout"));
			}
			catch(Exception e)
			{
			}
			
			int soTimeout = -1;
			try
			{
				soTimeout = Integer.parseInt((String) getParams().getValueAt("soTimeout"));
			}
			catch(Exception e)
			{
			}		

			String msg = null;
			try
			{				
				// A msg value starting with "params:" is a literal, so "params:HELLO" sends
				// "HELLO"; otherwise it names a context field, and with no msg at all the send
				// format packs the context.
				if(msgField != null)
				{
					if(msgField.startsWith("params:"))
					{
						msg = msgField.substring(7);
					}
					else
					{
						msg = (String) context.getValueAt(msgField);
					}
				}
				else
				{
					FormatElement sendPackerElement = (FormatElement)context.getFormat(sendFormatName);
					msg = (String) sendPackerElement.format(context);
				}
				// A null body becomes an empty string so the header and length steps below have a
				// string to work on.
				if(msg == null)
				{
					msg = "";
				}
			}
			catch(Exception ee)
			{
				throw new TranFailException(
						"HttpCommAction001",
						"HttpCommAction.execute()",
						"pack data error: " + ee.getMessage(),
						CTEConstance.getThrowableStackMsg(ee)
						);
			}

			String resourceId = "httpResource1";
			try
			{
				resourceId = (String) getParams().getValueAt("resource");
			}
			catch(Exception e)
			{
			}

			// The pool is a shared static; without it nothing can be sent, so the action fails
			// with HttpCommAction002.
			HttpCommPoolService pool = (HttpCommPoolService)CTEConstance.HTTPCommPool;
			if(pool == null)
			{
				throw new TranFailException("HttpCommAction002",
						"HttpCommAction.execute()",
						"not find http communication pool","",""
						);
			}
			
			String head = getHead(context, pool.getHeadParams(resourceId));
			msg = head + msg;
			// The length counts the bytes of header plus body in the platform default charset,
			// left-padded to 8 digits: a 123-byte message gives "00000123".
			String lenStr = "00000000" + String.valueOf(msg.getBytes().length);
			msg = lenStr.substring(lenStr.length() - 8) + msg;
			
			Trace.trace(true, "", "L", "T", "", "SendString: " + msg);	

			String dataType = null;
			String dataName = null;
			Object dataColl = context;
			try
			{
				dataType = (String) getParams().getValueAt("type");
			}
			catch(Exception e)
			{
			}
			
			// With a non-blank type parameter, the named context element replaces the whole
			// context as the data handed to sendAndWait.
			if(!(dataType == null || dataType.trim().length() == 0))
			{
				dataName = (String) getParams().getValueAt("dataName");
				dataColl = context.getElementAt(dataName);
			}
						
			String receivedMsg = pool.sendAndWait(resourceId, msg, conTimeout, soTimeout, dataColl);
			Trace.trace(true, "", "L", "T", "", "RecvString: " + receivedMsg);

			// Characters 56 to 61 of the reply hold a six-character gateway code; a numeric code
			// passes only when zero, so "000000" continues and "000012" returns 1.
			String gwRspCode = receivedMsg.substring(56, 62);
			int iGwRespCode;
			try
			{
				iGwRespCode = Integer.parseInt(gwRspCode);
				if(iGwRespCode != 0)
				{
					context.setValueAt("CTEException", new TranFailException(
							gwRspCode, "HttpCommAction.execute()", "gateway return error", "", "" ));
					return 1;
				}
			}
			catch(NumberFormatException nfe)
			{
				// A non-numeric code passes when its last four characters are "0000", as in
				// "AB0000".
				if(!gwRspCode.substring(2).equals("0000"))
				{
					context.setValueAt("CTEException", new TranFailException(
						gwRspCode, "HttpCommAction.execute()", "gateway return error", "", "" ));
					return 1;
				}
			}
			
			// The first 94 characters are the reply frame header; only the remainder is stored or
			// unpacked.
			receivedMsg = receivedMsg.substring(94);

			try
			{				
				// As with the request, a named field receives the raw reply; otherwise the receive
				// format unpacks it into the context.
				if(reMsgField != null)
				{
					context.setValueAt(reMsgField, receivedMsg);
				}
				else
				{
					FormatElement receivePackerElement = (FormatElement)context.getFormat(receiveFormatName);
					receivePackerElement.unformat(receivedMsg, context);
				}
			}
			catch(Exception e)
			{
				throw new TranFailException(
						"HttpCommAction003",
						"HttpCommAction.execute()",
						"unpack data error: " + e.getMessage(),
						CTEConstance.getThrowableStackMsg(e)
						);
			}

			return 0;
		}
		catch(TranFailException te)
		{
			context.setValueAt("CTEException", te);
			return -1;
		}
		catch(Exception e)
		{
			context.setValueAt("CTEException", new TranFailException(
					"HttpCommAction004",
					"HttpCommAction.execute()",
					"HttpCommAction error.",
					CTEConstance.getThrowableStackMsg(e),
					(String) context.getValueAt( (String) Configs.getSettings().getValueAt("CTPKey.international"))
					));
			return -1;
		}
	}
	
	/**
	 * Builds a fixed-width header from entries "text,len" or "$field,len", where a leading $ takes
	 * the text from that context field. Each value is padded with spaces or cut to exactly len
	 * characters: "AB,4" gives "AB  ", and "$id,2" with id "12345" gives "12". A null list yields
	 * an empty header.
	 */
	protected String getHead(Context ctx, Vector headParams) throws CTEException
	{
		String headMsg = "";
		if(headParams != null)
		{
			for(int i = 0; i < headParams.size(); i++)
			{
				String param = (String) headParams.elementAt(i);
				boolean isField = param.startsWith("$");
				
				int idx = param.indexOf(",");
				int len = Integer.parseInt(param.substring(idx + 1).trim());
				String tmp = "";
				if(isField)
				{
					tmp = (String) ctx.getValueAt(param.substring(1, idx));
				}
				else
				{
					tmp = param.substring(0, idx);
				}

				if(tmp.length() < len)
				{
					// Appending len spaces always overshoots, so the following cut leaves exactly
					// len characters.
					for(int k = 0; k < len; k++)
					{
						tmp += " ";
					}
					tmp = tmp.substring(0, len);
				}
				else if(tmp.length() > len)
				{
					tmp = tmp.substring(0, len);
				}
				headMsg += tmp;
			}
			return headMsg;
		}
		return headMsg;
	}
}
