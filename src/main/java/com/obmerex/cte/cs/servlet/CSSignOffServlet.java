/*
 * Handles a sign-off request. service builds a channel entity from the HTTP request and passes it
 * to the request handler registered for its channel type. Session state is cleared only after that
 * handler returns. Cleanup works on either the container's HttpSession or the framework's own
 * multichannel session, chosen by whether cookies are in use for that session id and network type.
 * Any failure goes to handleException, and the elapsed time is recorded in every case.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.CTEMultiChannelSession;
import com.obmerex.cte.base.session.ChannelSessionData;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.cte.clientserver.CTECSRemoteActionFlowException;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.clientserver.ChannelRequestHandler;
import com.obmerex.cte.clientserver.MultiChannelRegistry;
import com.obmerex.cte.clientserver.MultiChannelSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CSSignOffServlet extends CSReqServlet
{
	public String getServletInfo()
	{
		return super.getServletInfo();
	}

	public void init()
	{
	}

	public void performTask(HttpServletRequest request,
			HttpServletResponse response)
	{
	}

	/**
	 * Prunes the session's current context and removes its entry from MultiChannelSessionManager.
	 * In the cookie case the channel session is an HttpSession and the cte_ attributes are also
	 * stripped from it; otherwise it is a CTEMultiChannelSession and only the manager entry goes.
	 */
	protected void removeSessionData(ChannelEntity channelEntity)
			throws CTEException
	{
		Long timeStamp = null;
		if (SessionPersistentManager.usingCookies(getSessionId(channelEntity),
				(String) channelEntity.getRequestValue("netType")))
		{
			HttpSession httpSession = (HttpSession) channelEntity
					.getChannelSession();
			String sessionId = httpSession.getId();
			ChannelSessionData sessionEntry = null;
			// A failed lookup is swallowed and treated the same as no entry, so sign-off still
			// clears the HttpSession attributes below.
			try
			{
				sessionEntry = MultiChannelSessionManager.getSession(sessionId);
			}
			catch (Exception e)
			{
			}
			if (sessionEntry != null)
			{
				Context context = sessionEntry.getCurrentContext();
				if (context != null)
					context.prune();
				MultiChannelSessionManager.removeSession(sessionId);
			}
			// These attributes are removed even when no manager entry existed.
			httpSession.removeAttribute("cte_timeStamp");
			httpSession.removeAttribute("cte_TID");
			httpSession.removeAttribute("cte_expired");
			httpSession.removeAttribute("cte_context");
			httpSession.removeAttribute("cte_type");
		}
		else
		{
			CTEMultiChannelSession session = (CTEMultiChannelSession) channelEntity
					.getChannelSession();
			String sessionId = session.getSessionId();
			ChannelSessionData sessionEntry = null;
			// Lookup errors are ignored here too; with no entry nothing is removed.
			try
			{
				sessionEntry = MultiChannelSessionManager.getSession(sessionId);
			}
			catch (Exception e)
			{
			}
			if (sessionEntry != null)
			{
				Context context = sessionEntry.getCurrentContext();
				if (context != null)
					context.prune();
				MultiChannelSessionManager.removeSession(sessionId);
			}
		}
	}

	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		// Tags the request so the monitoring messages added through CTEConstance are attributed to
		// this servlet.
		request.setAttribute("MCID", "OFFservlet");
		long curTime = System.currentTimeMillis();
		CTEConstance.addMCMessage(request, "签退交易[CSSignOffServlet] start.");
		String message = "Begin to process signoff request ... ";
		String tid = Configs.getTID();
		Trace.trace(CTPKey.COMPID, "M", "T", tid, message);
		ChannelEntity channelEntity = null;
		CTEConstance.addMCMessage(request, "createChannelEntity.");
		try
		{
			// Entity creation sits inside the try, so any failure from here on, including a
			// missing handler for the channel type, reaches handleException.
			channelEntity = this.createChannelEntity(request, response, 2);
			CTEConstance.addMCMessage(request, "preProcessRequest.<<");
			this.preProcessChannelRequest(channelEntity);
			ChannelRequestHandler channelRequestHandler = MultiChannelRegistry
					.getChannelRequestHandler(channelEntity.getChannelType());
			CTEConstance.addMCMessage(request, ">>processSignOffRequest.<<");
			channelRequestHandler.handleChannelRequest(channelEntity);
			CTEConstance.addMCMessage(request, ">>processSignOffRequest.");
			message = "Signoff request process end ! ";
			tid = Configs.getTID();
			Trace.trace(CTPKey.COMPID, "M", "T", tid,
					message);
			CTEConstance.addMCMessage(request, "removeSessionData.");
			// Runs only after the handler completed without throwing; if signing off fails, the
			// session data stays in place.
			removeSessionData(channelEntity);
		}
		catch (Exception exception)
		{
			CTEConstance.addMCMessage(request, new StringBuffer(
					"handleException1,").append(exception.toString())
					.toString());
			handleException(channelEntity, exception);
		}
		catch (Throwable throwable)
		{
			CTEConstance.addMCMessage(request, new StringBuffer(
					"handleException2,").append(throwable.toString())
					.toString());
			// Errors and other non-Exception throwables are wrapped, so handleException always
			// receives an exception carrying the original text.
			CTECSRemoteActionFlowException ctecsremoteoperationexception = new CTECSRemoteActionFlowException(
					throwable.toString());
			handleException(channelEntity, ctecsremoteoperationexception);
		}
		finally
		{
			// Runs on success and failure alike and reports the time since curTime was taken at
			// the start of service.
			CTEConstance.mcMCRequest(request, System.currentTimeMillis()
					- curTime);
		}
	}

	/**
	 * Returns null when the channel session is neither an HttpSession nor a MultiChannelSession.
	 */
	protected String getSessionId(ChannelEntity channelEntity)
	{
		String sessionId = null;
		if (channelEntity.getChannelSession() instanceof HttpSession)
			sessionId = ((HttpSession) channelEntity.getChannelSession())
					.getId();
		else if (channelEntity.getChannelSession() instanceof MultiChannelSession)
			sessionId = ((MultiChannelSession) channelEntity.getChannelSession())
					.getSessionId();
		return sessionId;
	}
}
