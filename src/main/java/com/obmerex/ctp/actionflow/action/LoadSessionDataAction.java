/*
 * Restores a channel's persisted session data into the live session context. The channel id is
 * read from the context under the key configured at CTPKey.systemId. A
 * sessionCfg.sessionPersistent setting suffixed with that id decides whether anything is loaded.
 * When it is, the stored data for the session id is fetched through SessionPersistentManager and
 * unformatted into the session's context. Failures are stored under CTEException and return 1,
 * while 0 means the data was loaded or loading was skipped.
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
 *<p>Title:LoadSessionDataAction</p>
 *<p>Description: 为渠道（InternetPlatform/MobilePlatform）提供会话数据加载，并将加载结果设置到上下文</p>
 *
 */
public class LoadSessionDataAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		// 判断渠道是否需要持久savesession
		String netType = "";
		try
		{
			// netType doubles as a key suffix: with systemId X, the flag is read from
			// sessionCfg.sessionPersistentX and the format from sessionCfg.sessionPersistentFmtX.
			netType = (String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.systemId"));	
			if (netType == null) netType = "";
			String needLoadBalance=(String)Configs.getSettings().getValueAt("sessionCfg.sessionPersistent"+netType);
			if(null==needLoadBalance||needLoadBalance.equals("false"))
				return 0;
		}catch(Exception ee){
			// Any failure while reading the channel or the flag does not skip the action; it falls
			// through to loading with the unsuffixed keys.
			netType = "";
		}

		
		try
		{
			String sessionId=(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.sessionId"));
			String fmtName="";
			fmtName=(String)Configs.getSettings().getValueAt("sessionCfg.sessionPersistentFmt"+netType);
			Context sessContext = MultiChannelSessionManager.getCurrentContextForSession(sessionId);
			FormatElement pkElement = FormatElement.readObject(fmtName);
			SessionPersistentManager mgr = new SessionPersistentManager();
			Object sessionData = mgr.getSessionData(sessionId);
			if(sessionData == null){
				// A missing record counts as an error, so it ends up wrapped as
				// LoadSessionDataAction001 and returns 1.
				throw new Exception("Cannot find seesiondata on this sessionId.");
			}
			// Unformatting writes into sessContext, the session's own context, not the context
			// passed to this action.
			pkElement.unformat(sessionData, sessContext);
			return 0;
		}
		catch(TranFailException ee)
		{
			context.setValueAt("CTEException", ee);
			return 1;
		}
		catch(Exception e){
			context.setValueAt("CTEException", new TranFailException("LoadSessionDataAction001", "LoadSessionDataAction.execute()", 
					e.getMessage(), 
					CTEConstance.getThrowableStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international")))); 
			return 1;
		}
	}
}
