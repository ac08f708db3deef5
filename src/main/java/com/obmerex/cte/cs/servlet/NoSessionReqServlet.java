/*
 * Handles client requests that need no HTTP session. It creates a channel entity and passes it to
 * the handler registered for its channel type, holding a per-operation lock while the handler
 * runs. Progress messages are added to the request throughout, and the elapsed time is recorded at
 * the end whatever the outcome.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.ActionFlowExceedException;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.clientserver.CTECSRemoteActionFlowException;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.clientserver.ChannelRequestHandler;
import com.obmerex.cte.clientserver.MultiChannelRegistry;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet does not require a session.
 */
public class NoSessionReqServlet extends com.obmerex.cte.cs.servlet.CSReqServlet {

	/**
	 * Sends every HTTP method, not just POST, to doPost, so isChannelStarted runs here and again
	 * inside doPost.
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		isChannelStarted(request);
		this.doPost(request, response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		this.doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		isChannelStarted(request);
		request.setAttribute("MCID", "NSservlet");
		long st = System.currentTimeMillis();
		CTEConstance.addMCMessage(request, new StringBuffer().append("无会话交易请求[NoSessionReqServlet] start.").toString());
		String msgKey = "Enter NoSessionReqServlet - doPst";
		String tid = Configs.getTID();
		Trace.trace(CTPKey.COMPID, "M", "T", tid, "????" + msgKey);

		CTEConstance.addMCMessage(request, new StringBuffer().append("createChannelEntity.").toString());
		ChannelEntity channelEntity = null;
		request.setAttribute("dse_NoSessionReq", "true");
		String operKey = null;
		// Starts true, so finally unlocks by default; only an ActionFlowExceedException escaping
		// the inner block clears it.
		boolean isLock = true;
		try {
			channelEntity = createChannelEntity(request, response, 3);
			// The operation name from the request is the key for the parallel lock.
			operKey = (String) channelEntity.getRequestValue("dse_operationName");
			// per-operation parallel lock
			try {
				CTEConstance.addMCMessage(request, new StringBuffer().append("opParallelLock.").toString());
				CTEConstance.opParallelLock(operKey);
				ChannelRequestHandler channelRequestHandler = MultiChannelRegistry
						.getChannelRequestHandler(channelEntity.getChannelType());
				CTEConstance.addMCMessage(request, new StringBuffer().append("processNoSessionRequest.<<").toString());
				channelRequestHandler.handleChannelRequest(channelEntity);
				CTEConstance.addMCMessage(request, new StringBuffer().append(">>processNoSessionRequest.").toString());
				msgKey = "Exit NoSessionReqServlet - doPost";
				tid = Configs.getTID();
				Trace.trace(CTPKey.COMPID, "M", "T", tid, "????: " + msgKey);
			} catch (ActionFlowExceedException e) {
				// Clearing the flag skips the unlock in finally; the rethrown exception is then
				// handled by the outer Exception catch.
				isLock = false;
				throw e;
			}
		} catch (Exception ex) {
			CTEConstance.addMCMessage(request, new StringBuffer().append("handleException1").append(ex.toString()).toString());
			handleException(channelEntity, ex);
		} catch (Throwable th) {
			// Throwables that are not Exceptions are wrapped in CTECSRemoteActionFlowException, so
			// handleException always receives an Exception.
			CTEConstance.addMCMessage(request, new StringBuffer().append("handleException2").append(th.toString()).toString());
			CTECSRemoteActionFlowException ex = new CTECSRemoteActionFlowException(th.toString());
			handleException(channelEntity, ex);
		} finally {
			// The unlock is also tried when the failure came before opParallelLock ran, with
			// operKey possibly null, and any exception from unlocking is ignored.
			if (isLock) {
				try {
					CTEConstance.addMCMessage(request, new StringBuffer().append("opParallelUnlock.").toString());
					CTEConstance.opParallelUnlock(operKey);
				} catch (Exception e) {
				}
			}
			// Records the elapsed time since st for every request, failed ones included.
			CTEConstance.mcMCRequest(request, System.currentTimeMillis() - st);
		}
	}
}
