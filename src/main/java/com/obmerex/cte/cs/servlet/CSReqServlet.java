package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.ActionFlowExceedException;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.CTEMultiChannelSession;
import com.obmerex.cte.base.session.CTESessionEstablishedException;
import com.obmerex.cte.base.session.ChannelSessionData;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.cte.clientserver.CTECSRemoteActionFlowException;
import com.obmerex.cte.clientserver.CTERegisteredHandlerException;
import com.obmerex.cte.clientserver.ChannelAdaptor;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.clientserver.ChannelRequestHandler;
import com.obmerex.cte.clientserver.ChannelResponseHandler;
import com.obmerex.cte.clientserver.MultiChannelRegistry;
import com.obmerex.cte.clientserver.MultiChannelSession;
import com.obmerex.cte.cs.html.HtmlChannelEntity;
import com.obmerex.mci.base.ChannelsDescriptor;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet is the channel adapter between the servlet container and CTE. CTE
 * ignores all the servlet details and treats the servlet client as channel entity.
 * 
 * @see MultiChannelSession
 * @see MultiChannelRegistry
 */

public class CSReqServlet extends HttpServlet implements ChannelAdaptor {
    /**
     * Creates an HTML channel entity for the request.
     * 
     * @return a channel entity object
     * @param httpRequest
     *            HttpServletRequest
     * @param httpResponse
     *            HttpServletResponse
     * @param trxType
     *            the transaction type
     * @exception Exception
     *                when creation failed
     */
    public ChannelEntity createChannelEntity(Object httpRequest,
            Object httpResponse,
            int trxType) throws Exception {
        // Passes trxType through unchanged; service always uses 1.
        return new HtmlChannelEntity(httpRequest,
                httpResponse,
                this,
                trxType);
    }

    /**
     * CTE context object is stored in a http session. Creates a CTE session entry
     * from the attributes stored in the http session.<br>
     * 
     * @param session
     *            a CTE session is associated with a http session
     * 
     * @see com.obmerex.cte.clientserver.ChannelEntity
     * @see com.obmerex.cte.base.session.CTEMultiChannelSession
     */
    protected void createSessionEntry(HttpSession session) throws CTEException {
        // Rebuilds a CTE session entry from the attributes store wrote into the http session, and
        // registers it under the http session id.
        String sessionname = session.getId();
        Context context = (Context) session.getAttribute("cte_context");
        if (context == null) throw new CTEException("Session was expired or not established!");
        // A blank or whitespace-only parent name counts as none, so the context is chained to the
        // root.
        if (context.getParentCtxName() != null && context.getParentCtxName().trim().length() != 0)
            context.chainTo(Context.getContextNamed(context.getParentCtxName()));
        else context.chainTo(Context.getRoot());
        Long timeStamp = null;
        timeStamp = (Long) session.getAttribute("cte_timeStamp");
        String TID = null;
        TID = (String) session.getAttribute("cte_TID");
        boolean expired = false;
        // Throws NullPointerException if "cte_expired" is absent. store always writes it.
        expired = ((Boolean) session.getAttribute("cte_expired")).booleanValue();
        String type = null;
        type = (String) session.getAttribute("cte_Type");
        ChannelSessionData sessiondata = new ChannelSessionData(type,
                timeStamp,
                sessionname,
                TID,
                context);
        sessiondata.setExpired(expired);
        MultiChannelSessionManager.addSession(sessiondata);
    }

    /**
     * Sends the <code>exception</code> back to the client when an exception
     * occurs.
     * 
     * @param channelEntity
     *            the channel entity
     * @param exception
     *            the exception to send
     */
    protected void handleException(ChannelEntity channelEntity, Exception exception) {
        // Tries the registered response handler first. If no handler is registered it falls back
        // to handleServerResponse. If either fails, the exception is only traced.
        try {
            ChannelResponseHandler channelResponseHandler = MultiChannelRegistry.getChannelResponseHandler(channelEntity.getChannelType());
            channelResponseHandler.handleResponseException(channelEntity,
                    exception);
        } catch (CTERegisteredHandlerException e) {
            try {
                handleServerResponse(channelEntity, exception);
            } catch (Exception ee) {
                handleException(exception);
            }
        } catch (Exception eee) {
            handleException(exception);
        }
    }

    /**
     * Traces the <code>exception</code> when no response could be sent.
     * 
     * @param exception
     *            the exception to trace
     */
    protected void handleException(Exception exception) {
        // Used only when no reply could be sent, so the full stack trace is kept in the trace.
        String msg = new StringBuffer("Fatal Server Exception in the channel driver: ").append(" No response sent to server,exception:").append(CTEConstance.getThrowableStackMsg(exception)).toString();
        String tid = Configs.getTID();
        Trace.trace(CTPKey.COMPID, "H", "E", tid, msg);
    }

    /**
     * called by handleException method if there is a no response handler registered for
     * the specified channel type. This method traces the Exception.
     * 
     * @param channelEntity
     *            the channel entity
     * @param exception
     *            the exception raised
     */
    protected void handleServerResponse(ChannelEntity channelEntity, Exception exception) throws Exception {
        Trace.trace(CTPKey.COMPID, "M", "E", null, exception.toString());
    }

    /**
     * gets the id of the channel session.
     * 
     * @return the id of the channel session
     * @param channelEntity
     *            a channel entity
     */
    protected String getSessionId(ChannelEntity channelEntity) {
        // A null session fails both instanceof tests, so null is returned.
        String sessionId = null;
        if (channelEntity.getChannelSession() instanceof HttpSession) {
            sessionId = ((HttpSession) channelEntity.getChannelSession()).getId();
        } else if (channelEntity.getChannelSession() instanceof MultiChannelSession) {
            sessionId = ((MultiChannelSession) channelEntity.getChannelSession()).getSessionId();
        }
        return sessionId;
    }

    /**
     * This method will be invoked by service prior to process the request and
     * handle the channel session, such as get the cte session or the http session.
     * Sub class can override this method to customize its own actions.
     * 
     * @param channelEntity
     *            channel entity
     * @exception CTESessionEstablishedException
     *                throws when no session can be got and the applicationId is not
     *                'dse_ignore', or when the cte session cannot be restored.
     */
    public void preProcessChannelRequest(ChannelEntity channelEntity) throws CTESessionEstablishedException, Exception {
        // Channel types that run out of session return here without binding any session. Otherwise
        // a session must be found, or the request must carry applicationId "dse_ignore". Every
        // failure surfaces as CTESessionEstablishedException.
        HttpServletRequest httpRequest = (HttpServletRequest) channelEntity.getChannelRequest();
        StringBuffer debuginfo = new StringBuffer("Get the session - using cookies=");
        String sessionid = "???";
        String debuginfoContext = "???";
        if (!MultiChannelRegistry.runInSession(channelEntity.getChannelType())) {
            debuginfo.append(" run all operations out of session");
            Trace.trace(CTPKey.COMPID, "M", "T", sessionid, debuginfo.toString());
            return;
        }
		
        String sessionIdTemp=(String) channelEntity.getRequestValue("dse_sessionId");

        String netType =(String) channelEntity.getRequestValue("netType");
        boolean isUsingCookies = SessionPersistentManager.usingCookies(sessionIdTemp,netType);
        debuginfo.append(isUsingCookies);
        if (isUsingCookies) {
            CTEConstance.addMCMessage(httpRequest, "httpservletrequest.getSession(false).");
            // getSession(false) never creates a session here. A request without one proceeds only
            // when applicationId is "dse_ignore".
            HttpSession session = httpRequest.getSession(false);
            String applicationId = "";
            if (session == null) {
                // HTTP makes several assumptions - so there could be no
                // session yet...
                try {
                    applicationId = (String) channelEntity.getRequestValue("applicationId");
                } catch (Exception e) {
                    debuginfo.append("  FAILED  If running the operation out of session check the application id");
                    throw new CTESessionEstablishedException();
                }
                if (!applicationId.equals("dse_ignore")) {
                    // not out of session - needs a session - BUT DOESN'T HAVE
                    // ONE
                    debuginfo.append("  FAILED  Ensure the run in session status");
                    throw new CTESessionEstablishedException();
                } else {
                    debuginfo.append(" run out of session ");
                }
            } else {				
                channelEntity.setChannelSession(session);
                sessionid = session.getId();
            }
        } else {
            try {
                // Without cookies, the session id comes from the dse_sessionId request value
                // instead of the http session.
                sessionid = (String) channelEntity.getRequestValue("dse_sessionId");
                CTEConstance.addMCMessage(httpRequest, "new CTEChannelSession(s).");
                CTEMultiChannelSession multiChannelSession = new CTEMultiChannelSession(sessionid);
                channelEntity.setChannelSession(multiChannelSession);
            } catch (Exception e) {
                String applicationId = "";
                try {
                    applicationId = (String) channelEntity.getRequestValue("applicationId");
                } catch (Exception e2) {
                    debuginfo.append("  FAILED  If running the operation out of session check the application id");
                    throw new CTESessionEstablishedException();
                }
                if (!applicationId.equals("dse_ignore")) {
                    // not out of session - needs a session - BUT DOESN'T HAVE
                    // ONE
                    debuginfo.append("  FAILED  ");
                    throw new CTESessionEstablishedException();
                } else {
                    debuginfo.append(" run out of session ");
                }
            }
        }

		/*
		 * restore cte context stored in session channel enity may or may-not have a valid client session obect at this
		 * point
		 */

        try {
            CTEConstance.addMCMessage(httpRequest, "restoreSessionEntry.");
            // Also runs on the "dse_ignore" path, where no channel session may be bound.
            restoreSessionEntry(channelEntity);
        } catch (CTEException e) {
            debuginfo.append(new StringBuffer(" FAILED. Session: ").append(sessionid).append(" does not exist in server").toString());
            Trace.trace(CTPKey.COMPID, "T", "M", "", new StringBuffer(String.valueOf(sessionid)).append(": ").append(debuginfo.toString()).toString());
            throw new CTESessionEstablishedException();
        }
        debuginfo.append(sessionid);
        String tid = Configs.getTID();
        Trace.trace(CTPKey.COMPID, "M", "T", tid, new StringBuffer(String.valueOf(sessionid)).append(": ").append(debuginfo.toString()).toString());
    }

    /**
     * remove a cte session if it's existent.
     * 
     * @param sessionId
     *            the sesson id
     * @exception CTEException
     *                rethrow during removeContext exception
     */
    protected void removeSessionEntry(String sessionId) throws CTEException {
        ChannelSessionData data = null;
        data = MultiChannelSessionManager.getSession(sessionId);
        // The context is pruned before the entry is dropped from the manager.
        Context context = data.getCurrentContext();
        if (context != null) {
            context.prune();
            context = null;
        }
        MultiChannelSessionManager.removeSession(sessionId);
    }

    /**
     * Restore the cte session from the existent http session.
     * 
     * @param channelEntity
     *            the channel entity
     * @exception CTEException
     *                rethrow addContext and serChannelSession exceptions during the
     *                operation.
     */
    protected void restoreSessionEntry(ChannelEntity channelEntity) throws CTEException {
        // Checked in this order: session affinity needs no restore, cookies rebuild the entry from
        // the http session, and persistent sessions are reloaded by SessionPersistentManager.
        if (SessionPersistentManager.isSessionAffinity(this.getSessionId(channelEntity), (String) channelEntity.getRequestValue("netType"))) {
            return;
        } else if (SessionPersistentManager.usingCookies(this.getSessionId(channelEntity), (String) channelEntity.getRequestValue("netType"))) {
            boolean blExists = true;
            HttpSession session = (HttpSession) channelEntity.getChannelSession();
            String sessionid = session.getId();
            // A new http session has none of the attributes written by store, so there is nothing
            // to rebuild.
            if (session.isNew()) throw new CTEException("the session doesn't exist or has expirated!");
            try {
                MultiChannelSessionManager.getSession(sessionid);
            } catch (CTEObjectNotFoundException e) {
                blExists = false;
            }
            // Any existing entry is discarded first, so the copy in the http session wins.
            if (blExists) {
                removeSessionEntry(sessionid);
            }
            createSessionEntry(session);

            ChannelSessionData sessionEntry = MultiChannelSessionManager.getSession(sessionid);
            sessionEntry.setSessionObj(session);
            return; // the request is processed next - no processing has been performed here
        }
        else if (SessionPersistentManager.isSessionPersistent(this.getSessionId(channelEntity), (String) channelEntity.getRequestValue("netType"))) {
            // ok we are not using cookies...
            SessionPersistentManager.reestablishSession(getSessionId(channelEntity),
                    (HttpServletRequest) channelEntity.getChannelRequest());

        }
        return;
    }

    protected void service(HttpServletRequest httprequest, HttpServletResponse httpresponse) throws ServletException, IOException {
        // Called outside the try block, so a rejected channel reaches the container as
        // ServletException and no CTE reply is written.
        isChannelStarted(httprequest);
        httprequest.setAttribute("MCID", "REQservlet");
        long startTime = System.currentTimeMillis();
        CTEConstance.addMCMessage(httprequest, "交易请求[CSReqServlet] start.");
        String debuginfo = "Begin to process new request ... ";
        String tid = Configs.getTID();
        Trace.trace(CTPKey.COMPID, "M", "T", tid, debuginfo);
        CTEConstance.addMCMessage(httprequest, "createChannelEntity.");
        ChannelEntity channelEntity = null;
        // Unlock is skipped only when ActionFlowExceedException escapes the inner block. Every
        // other outcome still calls opParallelUnlock, including a failure before opParallelLock,
        // and unlock errors are ignored.
        boolean opLockFlag = true;
        String opLock = null;
        try {
            // If this fails, channelEntity stays null. handleException then cannot reach a
            // response handler and only traces.
            channelEntity = createChannelEntity(httprequest, httpresponse, 1);
            opLock = (String) channelEntity.getRequestValue("dse_operationName");
            try {
                CTEConstance.addMCMessage(httprequest, "opParallelLock.");
                CTEConstance.opParallelLock(opLock);
                CTEConstance.addMCMessage(httprequest, "preProcessRequest.<<");
                preProcessChannelRequest(channelEntity);
				ChannelRequestHandler channelRequestHandler = MultiChannelRegistry.getChannelRequestHandler(channelEntity.getChannelType());
				CTEConstance.addMCMessage(httprequest, ">>processRequest.<<");
                channelRequestHandler.handleChannelRequest(channelEntity);
                CTEConstance.addMCMessage(httprequest, ">>processRequest end.");
                debuginfo = "Request process end ! ";
                tid = Configs.getTID();
                Trace.trace(CTPKey.COMPID, "M", "T", tid, debuginfo);
            } catch (ActionFlowExceedException afofe) {
                opLockFlag = false;
                throw afofe;
            }
        } catch (Exception exception) {
            CTEConstance.addMCMessage(httprequest, new StringBuffer("handleException1,").append(exception.toString()).toString());
            handleException(channelEntity, exception);
        } catch (Throwable error) {
            CTEConstance.addMCMessage(httprequest, new StringBuffer("handleException2,").append(error.toString()).toString());
            // Throwables that are not Exceptions are wrapped so the response handler always
            // receives an Exception.
            CTECSRemoteActionFlowException remoteActionFlowException = new CTECSRemoteActionFlowException(error.toString());
            handleException(channelEntity, remoteActionFlowException);
        } finally {
            if (opLockFlag) {
                try {
                    CTEConstance.addMCMessage(httprequest, "opParallelUnlock.");
                    CTEConstance.opParallelUnlock(opLock);
                } catch (Exception e) {
                }
            }
            // Elapsed time is recorded for every request, whether it succeeded or failed.
            CTEConstance.mcMCRequest(httprequest, System.currentTimeMillis() - startTime);
        }
    }

    /**
     * stores the cte session data of the channel entity: when using cookies a clone of
     * the session context is put into the http session, otherwise the persistent
     * session data is added or updated.
     * 
     * @param channelEntity
     *            the channel entity
     * @exception CTEException
     *                rethrow addContext exception
     */
    public void store(ChannelEntity channelEntity) throws CTEException {
        // When using cookies
        String sessionname = getSessionId(channelEntity);
        // With cookies, a clone of the context is put in the http session, so later changes to the
        // live context are not saved until the next store. A null context removes "cte_context",
        // and createSessionEntry then reports the session as expired.
        if (SessionPersistentManager.usingCookies(this.getSessionId(channelEntity), (String) channelEntity.getRequestValue("netType"))) {
            Long timeStamp = null;
            HttpSession session = (HttpSession) channelEntity.getChannelSession();
            ChannelSessionData sessiondata = MultiChannelSessionManager.getSession(sessionname);
            Context context = sessiondata.getCurrentContext();
            Context newcontext = null;
            if (context != null) try {
                newcontext = (Context) context.clone();
            } catch (Exception ee) {
                throw new CTEException(ee.getMessage());
            }
            timeStamp = sessiondata.getTimeStamp();
            // A missing timestamp is replaced by the current time.
            if (timeStamp == null) timeStamp = new Long(System.currentTimeMillis());
            String TID = sessiondata.getTID();
            String type = sessiondata.getType();
            boolean expired = sessiondata.getExpired();
            if (timeStamp != null) session.setAttribute("cte_timeStamp", timeStamp);
            if (TID != null) session.setAttribute("cte_TID", TID);
            session.setAttribute("cte_expired", new Boolean(expired));
            session.setAttribute("cte_context", newcontext);
            if (type != null) session.setAttribute("cte_Type", type);
            return;
        } else if (SessionPersistentManager.isSessionPersistent(this.getSessionId(channelEntity), (String) channelEntity.getRequestValue("netType"))) {
            // must handle all the updates to the session data.
            // we have been notified by the Context that we have been modified
            Context sessionCtx = MultiChannelSessionManager.getCurrentContextForSession(sessionname);
            // The "session_data_changed" marker is read and removed, so each change is persisted
            // once.
            String ctxsMarkedAsChanged = "";
            try {
                ctxsMarkedAsChanged = (String) sessionCtx.getValueAt("session_data_changed");
                sessionCtx.removeAt("session_data_changed");
            } catch (Exception ee) {
            }
            String netType = "";
            // The netType suffix is used only for "new" or "changed". For example, netType "X"
            // selects the key "sessionCfg.sessionPersistentFmtX", while any other marker uses the
            // key without a suffix.
            if (ctxsMarkedAsChanged != null && (ctxsMarkedAsChanged.equals("new") || ctxsMarkedAsChanged.equals("changed"))) {
                netType = (String) channelEntity.getRequestValue("netType");
                if (netType == null) netType = "";
            }
            String format = "";
            try {
                format = (String) Configs.getSettings().getValueAt(new StringBuffer("sessionCfg.sessionPersistentFmt").append(netType).toString());
                FormatElement packer = FormatElement.readObject(format);
                SessionPersistentManager sessionPersist = new SessionPersistentManager();
                Object packedBuffer = packer.format(sessionCtx);
                if (packedBuffer == null) packedBuffer = "";
                if (packedBuffer instanceof String) {
                    // A String result is encoded with the platform default charset.
                    packedBuffer = ((String) packedBuffer).getBytes();
                }
                // Only "new" adds a record. Any other marker, including none, updates the existing
                // one.
                if ("new".equals(ctxsMarkedAsChanged)) {
                    sessionPersist.addSession(sessionname, "", netType, (byte[]) packedBuffer, format);
                } else {
                    sessionPersist.updateSessionData(sessionname, (byte[]) packedBuffer, format);
                }
                return;
            } catch (Exception ee) {
                throw new CTEException(ee.getMessage());
            }
        }
    }

    /**
     * Add a field to a context
     * 
     * @param context
     *            The context to add the field to
     * @param strName
     *            The name of the field
     * @param objValue
     *            The value of the field
     */
    public static void addFieldTo(Context context, String strName, Object objValue) throws Exception {
        DataField datafield = new DataField();
        datafield.setName(strName);
        datafield.setValue(objValue);
        context.addElement(datafield);
    }

    /**
     * Add Required data.(dse_sessionId,dse_jspBasePath,dse_extraPathInfo)
     * 
     * @param sessionId
     *            the session id
     * @param httprequest
     *            the http request
     */
    public static void addRequiredDataToSessionCtx(String sessionId, HttpServletRequest httprequest) {
        // Every failure is swallowed, so the context may be only partly filled. For example,
        // filePath "/app/" with path info "/shop" gives dse_jspBasePath "/app/shop/". With no path
        // info, the base path stays as filePath and dse_extraPathInfo is null.
        try {
            Context context = MultiChannelSessionManager.getCurrentContextForSession(sessionId);
            context.setValueAt("dse_sessionId", sessionId);
            String HTMLClient_filePath = (String) Configs.getSettings().getValueAt("HTMLClient.filePath");
            String strPathInfo = null;
            try {
                strPathInfo = httprequest.getPathInfo();
                HTMLClient_filePath = new StringBuffer(String.valueOf(HTMLClient_filePath)).append(strPathInfo.substring(1)).append("/").toString();
            } catch (Exception ee) {
            }
            addFieldTo(context, "dse_jspBasePath", HTMLClient_filePath);
            addFieldTo(context, "dse_extraPathInfo", strPathInfo);
        } catch (Exception e) {
        }
    }

    /**
     * Rejects only requests whose netType names a listed channel with status "1". A request with
     * no netType, or an unlisted one, passes.
     */
    protected void isChannelStarted(HttpServletRequest req) throws ServletException {
        if (req.getParameter("netType") != null) {
            Hashtable channelList = CTEConstance.manager.getChannelsList();
            if (channelList != null) {
                ChannelsDescriptor sd = (ChannelsDescriptor) channelList.get(req.getParameter("netType"));
                if (sd != null && "1".equals(sd.getStatus())) throw new ServletException(new StringBuffer("Channel [netType=").append(req.getParameter("netType")).append("] is invalid!").toString());
            }
        }
    }
}
