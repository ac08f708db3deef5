/*
 * Builds a request from a template and passes it to a SystemDataSyncByHttpService looked up in the
 * context. [name] placeholders in the params template are replaced by context values. The
 * Hashtable reply is stored as retMsg, and a reply value that contains "Exception" turns the call
 * into a failure. The result is 0 on success and -1 otherwise, with the error under
 * "CTEException".
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.http.SystemDataSyncByHttpService;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 通过HTTP服务同步系统数据的Action。
 *
 */
public class SystemDataSyncByHttpAction extends CTEAction
{

	/**
	 * 针对传入的Context进行实质的运算。
	 *
	 * @param context
	 *            Context
	 * @throws Exception
	 *             Exception
	 * @return int
	 */
	public int execute(Context context) throws Exception
	{
		try
		{
			String errMsg = "";
			//在Document中配置的Param参数
			String commSrvName = "systemDataSyncSrv";
			try
			{
				// If the lookup throws, "systemDataSyncSrv" is kept; if it returns null, null is
				// the name passed to getService.
				commSrvName = (String) this.getParams().getValueAt("commSrvName");
			}
			catch (Exception e)
			{
			}

			//在Document中配置的Param参数
			String sendData = null;
			try
			{
				sendData = (String) this.getParams().getValueAt("params");
			}
			catch (Exception e)
			{
			}

			String splitString = sendData;

			if (sendData != null)
			{

				//获取要请求报文字符串，[name]替换为context中对应数据项的值
				sendData = "";
				// Example: "id=[custId]&t=1" with custId "42" becomes "id=42&t=1". Text before
				// each "[" is copied, the name up to the next "]" is looked up, and the rest is
				// scanned again. A null value is appended as "null".
				while (true)
				{
					int beginIdx = splitString.indexOf("[");
					if (beginIdx == -1)
					{
						sendData += splitString;
						break;
					}
					else
					{
						sendData += splitString.substring(0, beginIdx);
					}
					// A "[" with no later "]" gives endIdx -1, so substring throws and the action
					// returns -1.
					int endIdx = splitString.indexOf("]", beginIdx + 1);
					Object value = context.getValueAt(splitString.substring(beginIdx + 1, endIdx));
					sendData += value;
					splitString = splitString.substring(endIdx + 1);
				}
			}

			String commType = "1";
			try
			{
				commType = (String) this.getParams().getValueAt("commType");
			}
			catch (Exception ke)
			{
			}

			int timeout = 3000;
			try
			{
				timeout = Integer.valueOf((String) this.getParams().getValueAt("timeout"));
			}
			catch (Exception ke)
			{
				// do nothing
			}

			SystemDataSyncByHttpService service = (SystemDataSyncByHttpService) context.getService(commSrvName);

			// sendData is still null here when no params template is configured.
			Hashtable ht = service.syncSystemData(commType, sendData);
			try
			{
				context.setValueAt("retMsg", ht);
			}
			catch (Exception e)
			{
			}
			// A null or empty reply counts as success. Values that contain "Exception" are joined
			// from every entry into one error message.
			if (ht != null && !ht.isEmpty())
			{
				Enumeration e = ht.keys();
				while(e.hasMoreElements()){
					String sys = (String)ht.get(e.nextElement());
					if(sys != null && sys.indexOf("Exception") != -1){
						errMsg += sys;
					}
				}
				if(errMsg.trim().length() != 0){
					throw new Exception(errMsg);
				}else{
					return 0;
				}
			}

			return 0;
		}
		catch (TranFailException e)
		{
			// A TranFailException is stored as is; every other exception, including the one thrown
			// from the reply check, is wrapped.
			context.setValueAt("CTEException", e);
			return -1;
		}
		catch (Exception e)
		{
			context.setValueAt("CTEException", new TranFailException("HttpCommAction001",
					"HttpCommAction.execute()", "HttpCommAction error.", CTEConstance.getThrowableStackMsg(e),
					(String) context.getValueAt((String) Configs.getSettings().getValueAt(
							"CTPKey.international"))));
			return -1;
		}
	}

}
