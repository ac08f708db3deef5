/*
 * Handles sign-off by removing the persisted session and notifying the monitor, then running
 * base-class session cleanup when the channel session is still present.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.cte.clientserver.ChannelEntity;

/**
 * HtmlSignOffServlet
 * 主要实现用户注销请求的处理类
 */
public class HtmlSignOffServlet extends CSSignOffServlet
{
	/**
	 * Without a channel session id it falls back to the dse_sessionId request value and returns
	 * without base-class cleanup.
	 */
	protected void removeSessionData(ChannelEntity channelEntity)
	 throws CTEException
	{
		//判断当前客户端会话ID是否存在
		String sessId=getSessionId(channelEntity);
		
		if(sessId==null){
				//会话已在pruneChannelSession中清除
				sessId=(String)channelEntity.getRequestValue("dse_sessionId");
				if(sessId!=null) signOff(sessId);
				return;
		}else{			
			signOff(sessId);		
		}		
		super.removeSessionData(channelEntity);
	}
	
	
	/**
	 * signoff-注销用户登录，并且删除session上下文
	 */
	private void signOff(String sessId){
		// A removal failure is logged and the monitor message is still sent; no exception leaves
		// this method.
		try{
			SessionPersistentManager mgr = new SessionPersistentManager();
			try {
				mgr.removeSession(sessId);
			} catch (Exception ee) {
				Trace.trace("Failed to remove the session context in user signoff! "+ ee.getMessage());
			}

			// 向监控发送注销消息
			CTEConstance.sendMessageToMonitor("1000" + sessId);
		}catch(Exception e){
			Trace.trace("Failed to remove the session! Exception: "
					+ e.getMessage());
		}
	}
}
