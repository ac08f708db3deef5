/*
 * Serves the HTML channel. It creates a session context and registers it, turns each request into
 * an action flow (plain, or a state machine when an event name is given) and runs it, and
 * afterwards stores the result and closes the action context. preHandlerChannleRequest rejects a
 * page id that is still pending or aging. runActionFlow registers the request as pending, chains
 * its data context to the session context and executes the flow. clear advances the page id,
 * starts the aging phase and closes the context that runActionFlow attached to the ChannelEntity.
 * Requests with trx type 3 skip the session entirely. The static actionFlowClass cache is shared
 * by every instance.
 */
package com.obmerex.cte.cs.html;

import com.obmerex.cte.base.CTEActionFlow;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEEventListener;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.CTECreateSessionException;
import com.obmerex.cte.base.session.CTESessionEstablishedException;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.cte.clientserver.CTEChannelRequestHandler;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.clientserver.ChannelRequestHandler;
import com.obmerex.cte.clientserver.MultiChannelRegistry;
import com.obmerex.cte.cs.servlet.CSReqServlet;
import com.obmerex.cte.statemachine.CTEStateMachine;
import com.obmerex.cte.statemachine.StateMachineManager;
import com.obmerex.mci.base.MCIActionFlow;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * This class manage create session, release session,
 * share session across html channel
 */
public class HtmlChannelRequestHandler extends CTEChannelRequestHandler {
    /**
     * Holds the CTEActionFlow Class after the first lookup. Each branch that needs it loads it on
     * demand with Class.forName and stores it here. A missing class is rethrown as
     * NoClassDefFoundError.
     */
    static Class actionFlowClass;

    /**
     * Put the page id of the request data into the SessionContext.
     * @param sessionId String
     * @param kColl KeyedCollection
     * @throws CTEException
     */
    protected void addConseqInfoToSessionCtx(String sessionId,
            KeyedCollection kColl) throws CTEException {
        try {
            // If the session lookup throws a CTEException, it propagates unchanged through the
            // first catch below.
            Context sessionCtx = MultiChannelSessionManager.getCurrentContextForSession(sessionId);
            //if key dse_pageId present in input data collection, move it to html session context
            Integer pageId = new Integer(0);
            try {
                // A missing key, a null value or non-numeric text all fall through to the
                // swallowed catch and leave pageId at 0. The text is normalised by the round trip
                // through Integer, so "007" is stored as "7" and "abc" as "0".
                pageId = new Integer( kColl.getValueAt("dse_pageId").toString() );
            }
            catch( Exception x ) { //swallow
            }
            addFieldTo( sessionCtx, "dse_pageId", pageId.toString() );

        }
        catch( CTEException de ) {
            // CTEExceptions pass through as they are. Any other exception is rewrapped and keeps
            // only its message.
            throw( de );
        }
        catch( Exception exc ) {
            throw( new CTEException( exc.getMessage() ) );
        }
    } //addConseqInfoToSessionCtx

    protected void addRequiredDataToActionCtx( Context actionCtx,
            KeyedCollection allValueColl, String operationName ) throws CTEException{
        try {

            //setting home page property
            addFieldTo( actionCtx, "dse_replyPage", (String)Configs.getSettings().getValueAt( "HTMLClient.homePage" ) );
            // The navigation and error fields are reset to empty strings for every request.
            // dse_errorMessages alone gets null.
            addFieldTo( actionCtx, "dse_operationName", operationName );
		      addFieldTo( actionCtx, "dse_parentContextName", "" );
		      addFieldTo( actionCtx, "dse_processorId", "" );
		      addFieldTo( actionCtx, "dse_processorState", "" );
		      addFieldTo( actionCtx, "htmlCltOp", "" );
		      addFieldTo( actionCtx, "dse_nextEventName", "" );
		      addFieldTo( actionCtx, "dse_ErrorFlag", "" );
    		      addFieldTo( actionCtx, "dse_errorMessages", null );

            //if key dse_pageId present in input data collection, move it to action flow context
            Integer pageId = new Integer(0);
            try {
                // Parsed the same way as in addConseqInfoToSessionCtx, with a fallback of 0. The
                // one value then fills both dse_pageId and dse_callingPageId.
                pageId = new Integer( allValueColl.getValueAt("dse_pageId").toString() );
            }
            catch( Exception x ) { //swallow
            }
            addFieldTo( actionCtx, "dse_pageId", pageId.toString() );
            addFieldTo( actionCtx, "dse_callingPageId", pageId.toString() );

            String errorPage = "";
            try {
                // A missing key leaves errorPage as the empty string. A key that holds null stores
                // null.
                errorPage = (String)allValueColl.getValueAt("dse_errorPage");
            }
            catch( Exception e ) { /*swallow*/ }
            //if key dse_errorPage present in input data collection, move it to action flow context to return
            addFieldTo( actionCtx, "dse_errorPage", errorPage );

            String sessionId = null;
            try {
                // If the request data has no dse_sessionId, null is written to the action context.
                sessionId = (String)allValueColl.getValueAt("dse_sessionId");
            }
            catch( Exception e ) { //swallow
            }
            addFieldTo( actionCtx, "dse_sessionId", sessionId );

		}
        catch( CTEException de ) {
            throw( de );
        }
        catch( Exception exc ) {
            throw( new CTEException( exc.getMessage() ) );
        }

    }

    protected void addRequiredDataToSessionCtx(String sessionId,
            HttpServletRequest requestObj) throws CTEException{
        try {

            // Called only after a successful execute of a trx type 0 request. It records the
            // session id and the JSP base path on the session context.
            Context sessionCtx = MultiChannelSessionManager.getCurrentContextForSession(sessionId);
            addFieldTo( sessionCtx, "dse_sessionId", sessionId );
            // The base path comes from configuration. It is extended only by a relative path that
            // passes the ".." check.
            String basePath = (String)Configs.getSettings().getValueAt("HTMLClient.filePath");
            String extraPathInfo = null;
            try {
                // The leading character of the path info is dropped. For "/retail" this gives
                // basePath + "retail/"; for "/x/../y" the base path stays unchanged. Null path
                // info, or an empty one, throws inside substring, the exception is swallowed, and
                // the configured base path is kept.
                extraPathInfo = requestObj.getPathInfo();
                String relativePath = extraPathInfo.substring(1);
                if (!containsParentReference(relativePath)) {
                    basePath += relativePath + "/";
                }
            }
            catch( Exception ex ) { //swallow
            }
            // These are stored after the try, so they are written even when the path info was
            // rejected. dse_extraPathInfo always holds the raw value, which may be null.
            addFieldTo( sessionCtx, "dse_jspBasePath", basePath );
            addFieldTo( sessionCtx, "dse_extraPathInfo", extraPathInfo );
        }
        catch( CTEException de ) {
            throw( de );
        }
        catch( Exception exc ) {
            throw( new CTEException( exc.getMessage() ) );
        }

    }

    /**
     * Tells whether the given relative path contains a ".." segment.
     * @param path String
     * @return boolean
     */
    private static boolean containsParentReference(String path) {
        // The regex splits on both forward and back slashes, and each segment is trimmed. So
        // "a\\..\\b" and "a/ .. /b" both count as parent references, while "a..b" does not.
        String[] segments = path.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++) {
            if ("..".equals(segments[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update the session table with new SessionContext.
     * Fill some necessary information field which will be used
     * in the future operation.
     * @param channelEntity ChannelEntity
     */
    private void updateSessionTable(ChannelEntity channelEntity)
            throws CTECreateSessionException {
        // set operation context name
        String sessionId = null;
        HttpServletRequest requestObj = (HttpServletRequest) channelEntity.getChannelRequest();
        try {

            // netType is appended to configuration keys, so each network type can have its own
            // settings. When it is null, "" yields the base key.
            String netType = (String) channelEntity.getRequestValue("netType");
            if( netType == null ) 
                 netType = "";
            // 通过dse_operCtx这个参数可以配置会话级的context
            String sessionContextOpR = null;
            try {
                // A non-blank dse_operCtx request value names the session context directly.
                // Otherwise the name comes from "sessionCfg.sessionContext" + netType; for
                // example, netType "Mobile" reads "sessionCfg.sessionContextMobile".
                sessionContextOpR = (String) channelEntity.getRequestValue("dse_operCtx");
            } catch (Exception e) { //swallow;
            }
            if (sessionContextOpR == null
                            || sessionContextOpR.trim().length() == 0) {
                        sessionContextOpR = (String) Configs
                                        .getSettings()
                                        .getValueAt(
                                                        new StringBuffer(
                                                                        "sessionCfg.sessionContext")
                                                                        .append(
                                                                                        netType)
                                                                        .toString());
                        
                        
            }
            // read sessioncontext
            Context sessionCtx = (Context) Context.getXMLReader().readObject(sessionContextOpR);
            // generate the sessionId
            sessionId = getSessionId(channelEntity);
            // put sessionId to session context
            sessionCtx.getKeyedCollection().setValueAt( 
                    (String) Configs.getSettings().getValueAt("CTPKey.sessionId"), 
                    sessionId);
            // register session
            MultiChannelSessionManager.addSession(sessionId, null, sessionCtx);
            // put sessionId to client request
            try {
                // addElement is tried first. If it throws, the value is written with setValueAt
                // instead, so the request data ends up carrying the id either way.
                channelEntity.getRequestBizData().addElement( 
                        "dse_sessionId", sessionId);
            }
            catch (Exception ex) {
                channelEntity.getRequestBizData().setValueAt("dse_sessionId",
                        sessionId);
            }
            // put a ProcInfoTable into the sessionContext.
            Hashtable ht = new Hashtable(6);
            try {
                // Here the order is reversed: setValueAt is tried first, and addDataField runs
                // only if that throws. The same set-then-add pattern covers netType and
                // contextTable.
                sessionCtx.getKeyedCollection().setValueAt("procInfoTable", ht);
            } catch (Exception ex) {
                sessionCtx.getKeyedCollection().addDataField("procInfoTable",
                        ht);
            }
            // put net type into the sessionContext.
            try {
                sessionCtx.setValueAt("netType", netType);
            } catch (Exception ex) {
                sessionCtx.getKeyedCollection().addDataField("netType",
                        netType);
            }

            // put a ContextTable into the sessionContext.
            Hashtable ht1 = new Hashtable(3);
            try {
                sessionCtx.setValueAt("contextTable", ht1);
            } catch (Exception ex) {
                sessionCtx.getKeyedCollection().addDataField("contextTable",
                        ht1);
            }

            // for cookie sessions keep the channel session object
            if (SessionPersistentManager.usingCookies(sessionId, netType)) {
                // Only sessions that use cookies keep the servlet-level channel session object on
                // the registered session.
                MultiChannelSessionManager.getSession(sessionId).setSessionObj(
                        channelEntity.getChannelSession());
            }

            try {
                // This marks the session data as new. It tries add first and then set, the
                // opposite order of the fields above.
                sessionCtx.getKeyedCollection().addDataField(
                        "session_data_changed", "new");
            } catch (Exception ex) {
                sessionCtx.getKeyedCollection().setValueAt(
                        "session_data_changed", "new");
            }

        } catch (Exception ex) {
            //remove session , free this session
            if (sessionId != null) {
                // Cleanup runs only for a session that already has an id. It unregisters the
                // session, then prunes its context. A failure during cleanup is traced, not
                // thrown, so the original error still reaches the caller.
                Context tmpSessCtx = null;
                try {
                    tmpSessCtx = MultiChannelSessionManager.getCurrentContextForSession(sessionId);
                    MultiChannelSessionManager.removeSession(sessionId);
                    tmpSessCtx.prune();
                    tmpSessCtx = null;
                } catch (Exception e) {
                    Trace
                            .trace(
                                    "->session_gc",
                                    "H",
                                    "E",
                                    "",
                                    new StringBuffer(
                                            "remove appliction context failure,sessionId")
                                            .append(sessionId).append(
                                                    ",exception:").append(
                                                    CTEConstance
                                                            .getThrowableStackMsg(e))
                                            .toString());
                }

            }
            // Any failure in building the session is reported as CTECreateSessionException and
            // keeps only the original message.
            throw new CTECreateSessionException(ex.getMessage());
        }
    }

    /**
     * the channel handler for session-less channel.
     * @param channelEntity
     * @throws CTEException
     */
    private MCIActionFlow handleNoSessionChannel(ChannelEntity channelEntity)
            throws CTEException {
        // Used for trx type 3. A new action flow and data context are built for each request, with
        // no session lookup, no pending or aging check and no timestamp update.
        HttpServletRequest requestObj = (HttpServletRequest) channelEntity
                .getChannelRequest();

        MCIActionFlow actionFlow = null;
        String operationName = (String) channelEntity.getRequestValue("dse_operationName");
        CTEConstance.addMCMessage(requestObj,
                        new StringBuffer("CTEActionFlow.readObject(").append(
                                        operationName).append(").").toString());
        actionFlow = MCIActionFlow.readObject(operationName);

        Context dataContext = null;
        // This is the lazy lookup of the cached CTEActionFlow Class, repeated wherever the type
        // test is needed.
        Class clazz = actionFlowClass;
        if (clazz == null) {
            try {
                clazz = Class.forName("com.obmerex.cte.base.CTEActionFlow");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            actionFlowClass = clazz;
        }

        // A CTEActionFlow already owns its context. Any other flow gets a new context read from
        // the name returned by getActionFlowContext().
        if (clazz.isAssignableFrom(actionFlow.getClass())) {
            dataContext = ((CTEActionFlow) actionFlow).getContext();
        } else {
            dataContext = Context.readObject(actionFlow.getActionFlowContext());
        }
        // The context is attached to the entity so that clear can later find it and close it.
        channelEntity.setActionFlowContext(dataContext);

        CTEConstance.addMCMessage(requestObj,
                "addRequiredDataToActionFlowCtx.");

        KeyedCollection requestKColl = getDataCollFromChannelEntity(channelEntity);
        addRequiredDataToActionCtx(dataContext, requestKColl, operationName);
        // 在Html频道中还是需要使用操作上下文中的dse_sessionId
        addFieldTo( dataContext, "dse_sessionId", "CTE12345" );      
        // When updateContext returns false, the context is exposed as the dse_operCtx request
        // attribute and the method returns null instead of a flow.
        if (!actionFlow.updateContext(channelEntity, dataContext)) {
            CTEConstance.addMCMessage(requestObj, "updateContext=false.");
            requestObj.setAttribute("dse_operCtx", dataContext);

            actionFlow = null;
        } else {

            // The descriptor is keyed by the flow's hashCode, because no session id exists on this
            // path.
            String currentOpId = String.valueOf(actionFlow.hashCode());
            CTEConstance.registObjectDescriptor("operation", actionFlow
                    .getName(), actionFlow.toString(), currentOpId);

            CTEConstance.addMCMessage(requestObj, "mciActionFlow.execute.");
            try {
                clazz = actionFlowClass;
                if (clazz == null) {
                    try {
                        clazz = Class
                                .forName("com.obmerex.cte.base.CTEActionFlow");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                    actionFlowClass = clazz;
                }
                // A CTEActionFlow runs on its own context. Other flows return a context, which is
                // kept only in the local variable.
                if (clazz.isAssignableFrom(actionFlow.getClass())) {
                    ((CTEActionFlow) actionFlow).execute();
                } else {
                    dataContext = (Context) actionFlow.execute(dataContext);
                }
            } catch (CTEException ce) {
                // CTEExceptions propagate unchanged. Any other exception is wrapped with its full
                // stack text from getThrowableStackMsg.
                throw ce;
            } catch (Exception e) {
                throw new CTEException(CTEConstance.getThrowableStackMsg(e));
            }
        }

        return actionFlow;

    }

    protected void chainActionContext(Context actionCtx, String sessionId)
            	throws CTEException, CTEInvalidRequestException {
        // A context that already has a parent is left as it is. Only an unchained context is
        // linked to the session context, so lookups can fall back to session data.
        if (actionCtx.getParent() == null) {

            Context sessionCtx = null;
            try {
                // An unknown session id becomes a CTEException that names the id and tells the
                // client to establish a session first.
                sessionCtx = MultiChannelSessionManager.getCurrentContextForSession(sessionId);
            } catch (CTEObjectNotFoundException e) {
                throw new CTEException(
                        "Invalid session id: "
                                + sessionId
                                + ". Run the CSEstablishSessionServlet to obtain a valid session");
            }
            actionCtx.chainTo(sessionCtx);
        }
    } 

    public void creatChannelSession(ChannelEntity channelEntity)
            				throws CTEException {
        HttpServletRequest requestObj = (HttpServletRequest) channelEntity
                .getChannelRequest();
        CTEConstance.addMCMessage(requestObj, "updateSessionTable.");
        // Builds and registers the session context. Failures arrive as CTECreateSessionException,
        // with the partial session already removed.
        updateSessionTable(channelEntity);

    } 

    public void pruneChannelSession(ChannelEntity channelEntity)
            					throws CTEException {
        try {
            // Returns quietly if there is no session id or no context. The parent class prunes its
            // share before the session context is pruned and unregistered.
            String sessionId = getSessionId(channelEntity);
            if (sessionId == null) {
                return;
            }
            Context sessionCtxObj = MultiChannelSessionManager.getCurrentContextForSession(sessionId);
            if (sessionCtxObj == null) {
                return;
            }
            super.pruneChannelSession(channelEntity);
            sessionCtxObj.prune();
            MultiChannelSessionManager.removeSession(sessionId);
        } catch (CTEException de) {
            throw de;
        } catch (Exception exc) {
            throw new CTEException(exc.getMessage());
        } finally {
            // The channel session reference is cleared in every case, including the early returns
            // and the error paths.
            channelEntity.setChannelSession(null);
        }
    } 

    public MCIActionFlow runActionFlow(ChannelEntity channelEntity)
            						throws CTEException {
        // Trx type 3 goes to the session-less handler. Type 0 also gets the logon fallback, the
        // "create" event and the setup of the session context further down.
        if (channelEntity.getTrxType() == 3) {
            //for trx set no session , and itself create the action context
            //for each trx
            return handleNoSessionChannel(channelEntity);
        }
        // The registered handler is used here only as the target of the diagnostic messages.
        ChannelRequestHandler channelHandler = MultiChannelRegistry
                .getChannelRequestHandler(channelEntity.getChannelType());

        String sessionId = (String) channelEntity
                .getRequestValue("dse_sessionId");
        boolean usingStateMachine = true;
        String operationName = (String) channelEntity
                .getRequestValue("dse_operationName");

        // no operation given: fall back to the configured logon action flow
        if((operationName == null||operationName.trim().length()==0)
            	&&channelEntity.getTrxType() == 0 ){
            String netType = (String) channelEntity.getRequestValue("netType");
            if( netType == null || netType.trim().length()==0) 
                netType = "";
            try{
                operationName = (String) Configs.getSettings().getValueAt(
                                    new StringBuffer("sessionCfg.logonActionFlow").append(netType).toString());
    
            }catch(Exception e){
                operationName = (String) Configs.getSettings().getValueAt(
                                        new StringBuffer("sessionCfg.logonOperation").append(netType).toString());
            }
        }
        // This check applies to every trx type. A request with no operation, where no logon
        // fallback applied, stops here.
        if (operationName == null || operationName.trim().length() == 0) {
            throw new CTEException(
                    "action flow is null,please provide in trx request. ");
        }
	        
        HttpServletRequest requestObj = (HttpServletRequest) channelEntity.getChannelRequest();
        // The session id from the request is exposed to the view as a request attribute, even when
        // it is null.
        requestObj.setAttribute("dse_sessionId", (String) channelEntity
                .getRequestValue("dse_sessionId"));
        //next page id and the request type that is stored in the new data collection
        String pageId = "0", conseqInf = "";
        MCIActionFlow actionFlow = null;
        // get next request's page Id
        pageId = (String) channelEntity.getRequestValue("dse_pageId");
        // Without a dse_pageId in the request, the page id is the next one issued for the session.
        // That is the same value preHandlerChannleRequest checked.
        if (pageId == null)
            pageId = RequestValidationServices.getNextPageId(sessionId);

        conseqInf = (String) channelEntity.getRequestValue("dse_nextEventName");

        // The state-machine path is taken only when a non-blank dse_nextEventName is present.
        if (conseqInf == null || conseqInf.trim().length() == 0) {
            usingStateMachine = false;
        }
        String stateMachineId = (String) channelEntity.getRequestValue("dse_processorId");
        // A blank processor id is normalised to null, so the later checks only need to test for
        // null.
        if (stateMachineId == null || stateMachineId.trim().length() == 0)
            stateMachineId = null;

        KeyedCollection requestKColl = getDataCollFromChannelEntity(channelEntity);

        Context dataContext = null;

        try {
            // An expired session is rejected before any flow is read. The exception passes through
            // the first catch without being wrapped.
            if (MultiChannelSessionManager.getSession(sessionId).getExpired()) {
                Trace
                        .trace(CTPKey.COMPID, "H", "E", "",
                                new StringBuffer("The session ").append(
                                        sessionId).append(" has expired!")
                                        .toString());
                throw new CTESessionEstablishedException(new StringBuffer(
                        "The session ").append(sessionId).append(
                        " has expired!").toString());
            }

            CTEConstance.addMCMessage(channelHandler,
                    new StringBuffer("CTEActionFlow.readObject(").append(
                            operationName).append(").").toString());

            // The plain path first discards every state machine in the session, so a plain
            // operation never resumes an earlier machine.
            if (usingStateMachine) {
                actionFlow = CTEStateMachine.readObject(operationName);
            } else {
                StateMachineManager.removeAllStateMachinesInSession(sessionId);
                actionFlow = MCIActionFlow.readObject(operationName);
            }
            Class clazz = actionFlowClass;
            if (clazz == null) {
                try {
                    clazz = Class.forName("com.obmerex.cte.base.CTEActionFlow");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                actionFlowClass = clazz;
            }
            // The context comes from one of three sources. A CTEActionFlow uses its own context. A
            // given processor id reuses that state machine's stored context. In every other case
            // the session's machines are removed and a new context is read. This last case
            // includes a state machine started without a processor id.
            if (clazz.isAssignableFrom(actionFlow.getClass())) {
                dataContext = ((CTEActionFlow) actionFlow).getContext();
            } else if (stateMachineId != null) {
                dataContext = StateMachineManager.getMachineContext(
                        sessionId, stateMachineId);                
            } else {
                StateMachineManager.removeAllStateMachinesInSession(sessionId);
                dataContext = Context.readObject(actionFlow
                        .getActionFlowContext());
            }
	          channelEntity.setActionFlowContext( dataContext );
            // Only trx type 0 registers the descriptor at this point. Every successful
            // updateContext registers it again further down.
            if( channelEntity.getTrxType() == 0 )
                CTEConstance.registObjectDescriptor("operation", actionFlow
                    .getName(), actionFlow.toString(), sessionId);
        } catch (CTESessionEstablishedException e) {
            throw e;
        } catch (CTEObjectNotFoundException e) {
            Trace.trace(CTPKey.COMPID, "H", "E", "", new StringBuffer(
                    "The session ").append(sessionId).append(" has expired!")
                    .toString());
            throw new CTESessionEstablishedException();
        } catch (Exception ex) {
            // Any other failure while reading the flow or its context is reported with the
            // operation name attached.
            throw new CTEException(new StringBuffer("Cannot create operation ")
                    .append(operationName).append(
                            ". It may not correspond to any defined "
                                    + "operation or stateMachine. ").append(
                            ex.getMessage()).toString());

        }

        //	register pending request into distributed Request
        if (!RequestValidationServices.addPendingRequest(sessionId, pageId, actionFlow, channelEntity)) {
            // The context is detached before throwing. clear therefore takes its no-context
            // branch, which starts aging from the dse_callingPageId request attribute instead of
            // closing a context.
            channelEntity.setActionFlowContext(null);
            CTEInvalidRequestException ex = new CTEInvalidRequestException(new StringBuffer("Request session = ").append(sessionId)
                    .append(", callingPageId = ").append(pageId).append("was submit twice withing limit time in pending!").toString());
            ex.setCode("Pending");
            requestObj.setAttribute("dse_htmlException", ex);
            throw ex;
        }
        
        // get html sessionCcontext 
        CTEConstance.addMCMessage(channelHandler, "chainActionContext.");
        // The context is chained to the session context before the required fields are added, so
        // they land on a context that can already see session data.
        chainActionContext(dataContext, sessionId);

        //add required data(sessionId, pageId, replyPage...) to dataContext
        CTEConstance.addMCMessage(channelHandler, "addRequiredDataToActionCtx.");
        addRequiredDataToActionCtx(dataContext, requestKColl, operationName);
        // The parsed page id is also copied onto the session context, with a fallback of 0.
        addConseqInfoToSessionCtx(sessionId, requestKColl);

        // update context
        if (!actionFlow.updateContext(channelEntity, "html", dataContext)) {
            CTEConstance.addMCMessage(channelHandler, "mciActionFlow.updateContext=false.");
            dataContext.setValueAt("dse_ErrorFlag", new Boolean(true));
            requestObj.setAttribute("dse_operCtx", dataContext);
           
        } else {
            
            CTEConstance.registObjectDescriptor("operation", actionFlow
                    .getName(), actionFlow.toString(), sessionId);
            // The context is published before execution. The attribute holds the pre-execute
            // instance, even when a non-CTE flow returns a different context.
            requestObj.setAttribute("dse_operCtx", dataContext);

            //           execute the action flow
            CTEConstance.addMCMessage(channelHandler, "CTEActionFlow.execute.");
            Class clazz = actionFlowClass;
            if( clazz == null ) {
                try {
                    clazz = Class.forName("com.obmerex.cte.base.CTEActionFlow");
                }
                catch(ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                actionFlowClass = clazz;
            }
            if (clazz.isAssignableFrom(actionFlow.getClass())) {
                try {
                    ((CTEActionFlow)actionFlow).execute();
                }catch(CTEException ce) {
                    throw ce;
                }catch( Exception e ) {
                    throw new CTEException(CTEConstance.getThrowableStackMsg(e));
                }
            } else {
                // A state machine started without an existing processor id gets its own operation
                // name as dse_processorId.
                if (usingStateMachine && stateMachineId == null) {
                    dataContext.setValueAt("dse_processorId", operationName);
                }
                try {
                    dataContext = (Context)actionFlow.execute(dataContext);
                }catch(CTEException ce){
                    throw ce;
                }catch( Exception e ) {
                    throw new CTEException(CTEConstance.getThrowableStackMsg(e));
                }

            }

            // Only trx type 0, and only after a successful execute, fires the session "create"
            // event and fills the session-level fields.
            if( channelEntity.getTrxType() == 0 ) {
                // if is a new session, fire the create event
                CTEEventListener.fireEvent( sessionId, "create" );
    
                // if is a new session, add some data into the ctx
                CTEConstance.addMCMessage(channelHandler, "addRequiredDataToSessionCtx.");
                addRequiredDataToSessionCtx( sessionId, requestObj );
            }
        }

        try {
            // Channels that use cookies get a null timestamp, and all others get the current time
            // in milliseconds. If the session has disappeared by now, this is traced and skipped.
            if (MultiChannelRegistry
                    .usingCookie(channelEntity.getChannelType())) {
                MultiChannelSessionManager.setTimeStampForSession(sessionId,
                        null);
            } else {
                MultiChannelSessionManager.setTimeStampForSession(sessionId,
                        new Long(System.currentTimeMillis()));
            }
        } catch (CTEObjectNotFoundException x) {
            Trace
                    .trace(CTPKey.COMPID, "H", "E", "",
                            "No session when updating timestamp...moving on ");
        }
        
        // The flow is returned even when updateContext failed. Callers can tell that case apart
        // only from dse_ErrorFlag.
        return actionFlow;
    } 

    public void clear(ChannelEntity channelEntity) throws CTEException {
        // release the action flow context
        try {
            // When runActionFlow attached a context, the page id on it is advanced before store.
            // The stored result therefore carries the page id for the next request.
            Context dataContext = channelEntity.getActionFlowContext();
            ChannelRequestHandler channelHandler = MultiChannelRegistry
                    .getChannelRequestHandler(channelEntity.getChannelType());
            if (dataContext != null) {
                // advance the page id for the next request
                String sessionId = (String) channelEntity
                        .getActionFlowContext().getValueAt("dse_sessionId");
                String nextPageId = RequestValidationServices
                        .getNextPageId(sessionId);
                channelEntity.getActionFlowContext().setValueAt("dse_pageId",
                        nextPageId);

                // Only a CSReqServlet adaptor is asked to store the result.
                if (channelEntity.getChannelAdaptor() != null
                        && channelEntity.getChannelAdaptor() instanceof CSReqServlet) {
                    CTEConstance.addMCMessage(channelHandler, "store.");
                    ((CSReqServlet) channelEntity.getChannelAdaptor()).store(channelEntity);
                }

                // pay attention to the order
                // update register information before action context closing
                RequestValidationServices.beginAgingRequest(dataContext);

                // The context is closed only after beginAgingRequest has read it. It is then
                // detached so the entity no longer references it.
                dataContext.close();
                dataContext = null;
                channelEntity.setActionFlowContext(null);
            } else {
                try {
                    // Without a context, aging is started from the session id and the
                    // dse_callingPageId request attribute. Any failure here is ignored.
                    RequestValidationServices.beginAgingRequest(
                            getSessionId(channelEntity), (String) ((HttpServletRequest) channelEntity
                                    .getChannelRequest())
                                    .getAttribute("dse_callingPageId"));
                } catch (Exception ee) {
                    // don't care
                }
            }
        } catch (CTEException ee) {
            throw ee;
        } finally {
            // The parent class's clear runs even when this method throws.
            super.clear(channelEntity);
        }
    } 

    public void preHandlerChannleRequest(ChannelEntity channelEntity)
            					throws CTEException {
        Object sessionObj = null;
        HttpServletRequest requestObj = (HttpServletRequest) channelEntity
                .getChannelRequest();

        String sessionId = (String) channelEntity
                .getRequestValue("dse_sessionId");
        String currentPageId = (String) channelEntity
                .getRequestValue("dse_pageId");
        // A missing page id is replaced by the next one issued for the session. It is also stored
        // as the dse_pageId request attribute.
        if (currentPageId == null) {
            currentPageId = RequestValidationServices
                    .getNextPageId(sessionId);
            ((HttpServletRequest) channelEntity.getChannelRequest())
                    .setAttribute("dse_pageId", currentPageId);
        }

        // A page id still pending for the session is rejected with code "Pending". The exception
        // is placed on the request as dse_htmlException before it is thrown, so the view can show
        // it.
        if (RequestValidationServices.isRequestPending(sessionId,
                currentPageId)) {
            CTEInvalidRequestException ex = new CTEInvalidRequestException(
                    new StringBuffer("Request session = ").append(sessionId)
                            .append(", callingPageId = ").append(currentPageId)
                            .append(
                                    "was submit twice withing limit time in pending!")
                            .toString());
            ex.setCode("Pending");

            requestObj.setAttribute("dse_htmlException", ex);
            throw ex;
        }
        // A page id in its aging window is rejected the same way, with code "Aging". The pending
        // check runs first, so a page id in both states is reported as "Pending".
        if (RequestValidationServices.isRequestAging(sessionId,
                currentPageId)) {
            CTEInvalidRequestException ex = new CTEInvalidRequestException(
                    new StringBuffer("session = ").append(sessionId).append(
                            ", callingPageId = ").append(currentPageId).append(
                            "was submit twice withing limit time in aging!")
                            .toString());
            ex.setCode("Aging");

            HttpServletRequest request = (HttpServletRequest) channelEntity
                    .getChannelRequest();
            request.setAttribute("dse_htmlException", ex);
            throw ex;
        }
    }
}
