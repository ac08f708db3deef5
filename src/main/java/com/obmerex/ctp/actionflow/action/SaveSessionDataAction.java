/*
 * Persists a channel's session context by formatting it and passing the bytes to
 * SessionPersistentManager. The channel id, read through the CTPKey.systemId key, selects the
 * sessionCfg.sessionPersistent and sessionCfg.sessionPersistentFmt settings by suffix. A missing
 * flag or a flag of false skips saving and returns 0. A failure to read the channel id or the flag
 * aborts with 1 without setting CTEException.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.base.session.SessionPersistentManager;

/**
 *<p>Title:SaveSessionDataAction</p>
 *<p>Description: 为渠道（InternetPlatform/MobilePlatform）提供会话数据保存</p>
 *
*/
public class SaveSessionDataAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		// 判断渠道是否需要持久savesession
		String netType = "";
		try
		{
			netType = (String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.systemId"));
		}
		catch(Exception e)
		{
			return 1;
		}
		
		if (netType == null) netType = "";
		try
		{
			String sessionPerStr=(String)Configs.getSettings().getValueAt("sessionCfg.sessionPersistent"+netType);
			if(null==sessionPerStr||sessionPerStr.equals("false"))
				return 0;
		}catch(Exception ee){
			return 1;
		}

		try
		{
			String sessionId=(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.sessionId"));
			String fmtName="";
			fmtName=(String)Configs.getSettings().getValueAt("sessionCfg.sessionPersistentFmt"+netType);
			Context sessContext = MultiChannelSessionManager.getCurrentContextForSession(sessionId);
			FormatElement pkElement = FormatElement.readObject(fmtName);
			// The data comes from the session's own context, not from the action's context
			// argument.
			Object sessionData = pkElement.format(sessContext);
			// String output is converted to bytes so that the byte[] cast on the next call holds.
			if(sessionData instanceof String) sessionData = ((String)sessionData).getBytes();
			SessionPersistentManager mgr = new SessionPersistentManager();
			// The bytes are stored under the session id together with the channel id and the
			// format name.
			mgr.addSession(sessionId, "", netType, (byte[])sessionData, fmtName);
			return 0;
		}
		catch(TranFailException ee)
		{
			context.setValueAt("CTEException", ee);
			return 1;
		}
		catch(Exception e){
			context.setValueAt("CTEException", new TranFailException("SaveSessionDataAction001", "SaveSessionDataAction.execute()", 
					e.getMessage(), 
					CTEConstance.getThrowableStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international")))); 
			return 1;
		}
	}
}
