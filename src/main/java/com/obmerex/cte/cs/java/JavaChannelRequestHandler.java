/*
 * Runs a server action flow for a Java client request, while session creation is delegated to the
 * HTML request handler. For a non-logon request, runActionFlow loads the named action flow and its
 * context and chains that context to a parent. It then unformats the client's data into the
 * context, runs the flow in the session, restores the flow's formats for the reply and stamps the
 * session time. A transaction type of 0 marks a logon, which runs nothing and returns null.
 */
package com.obmerex.cte.cs.java;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.clientserver.CTEChannelRequestHandler;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.clientserver.MultiChannelSession;
import com.obmerex.cte.cs.html.HtmlChannelRequestHandler;
import com.obmerex.mci.base.MCIActionFlow;

import javax.servlet.http.HttpSession;

/**
 * This class provides a common framework for an operation handler
 */
public class JavaChannelRequestHandler extends CTEChannelRequestHandler {

    public void creatChannelSession(ChannelEntity chEnt) throws CTEException {
        new HtmlChannelRequestHandler().creatChannelSession(chEnt);
    }

    public MCIActionFlow runActionFlow(ChannelEntity chEnt) throws CTEException {
        if (chEnt.getTrxType() == 0)
            return null; // Java logon: no operation, the session reply answers it
        MCIActionFlow action;
        String sessionId = getSessionId(chEnt);
        // These keys are the ones the Java channel entity filled. For the parent context name and
        // request format name, the literal string "null" is what marks a value as absent.
        String ActionFlowName = (String) chEnt.getRequestValue("operationName");
        String parentContextName = (String) chEnt.getRequestValue("parentContextName");
        String clientToServerData = (String) chEnt.getRequestValue("formattedData");
        String requestFmtName = (String) chEnt.getRequestValue("requestFormatName");


        String msg =
                "Data from client: " +
                " " + ActionFlowName + ";" +
                parentContextName + ";" +
                clientToServerData + ";" +
                requestFmtName + ";";
        String tid = Configs.getTID();
        Trace.trace(CTPKey.COMPID, "M", "T", tid,getSessionId(chEnt)+": "+msg);
        MCIActionFlow serverActionFlow = MCIActionFlow.readObject(ActionFlowName);

        Context opCtx = Context.readObject(serverActionFlow.getActionFlowContext());
        action = serverActionFlow;

        chEnt.setActionFlowContext(opCtx);

// use the name of the parent context to chain the context
        if(opCtx.getParent() == null){

            // Only a context without a parent is chained. A named parent is looked up by context
            // name first, with lookup exceptions ignored, and then read as a stored object. The
            // string "null" chains to the session's current context instead.
            if(!parentContextName.equals("null")){
            	Context context = null;
            	try {
            		context = Context.getContextNamed(parentContextName);
            	} catch (Exception e) {}
            	if(context == null) {
            		// if context not found by name, try getting it by serializable object name
            		context = Context.readObject(parentContextName);
            	}
                opCtx.chainTo(context);
            } else {
// get the current context from the current session
                Context context = MultiChannelSessionManager.getCurrentContextForSession(sessionId);
                opCtx.chainTo(context);
            }
        }

        // The request format is resolved in this order: one already cached on the flow as
        // csRequestFormat, then one the flow holds under the requested name, then a stored format
        // read by that name. Once csRequestFormat is cached, later requests use it whatever format
        // name they send.
        if(requestFmtName.compareTo("null") != 0){
            FormatElement formatElement = null;
            formatElement = serverActionFlow.getFormat("csRequestFormat");
            if(formatElement == null)
                formatElement = serverActionFlow.getFormat(requestFmtName);
            if(formatElement == null)
                formatElement = FormatElement.readObject(requestFmtName);
            if(serverActionFlow.getFormat("csRequestFormat") == null) // the cached operation keeps it from an earlier request
                serverActionFlow.addFormatElement("csRequestFormat", formatElement);
            // Parses the client's formatted string into fields of the operation context before the
            // flow runs.
            formatElement.unformat(clientToServerData, opCtx);
        }

        // CTEExceptions pass through unchanged, and any other exception is wrapped in a
        // RuntimeException. In either case the session timestamp below is not updated.
        try {
            serverActionFlow.runInSession(opCtx);
        } catch (CTEException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        opCtx.setFormats(serverActionFlow.getFormats()); // execute dropped them; the reply needs csReplyFormat

          MultiChannelSessionManager.setTimeStampForSession(sessionId, new Long(System.currentTimeMillis()));
          return action;
    }

    /**
     * Reads the id from an HttpSession or a MultiChannelSession. No session, or any other session
     * type, gives null.
     */
    protected String getSessionId(ChannelEntity chEnt) {
        String sessionId = null;
        if (chEnt.getChannelSession() == null) {
            return sessionId;
        } else if(chEnt.getChannelSession() instanceof HttpSession) {
            sessionId = ((HttpSession)chEnt.getChannelSession()).getId();
        } else if(chEnt.getChannelSession() instanceof MultiChannelSession) {
            sessionId = ((MultiChannelSession) chEnt.getChannelSession()).getSessionId();
        }
        return sessionId;
    }

}
