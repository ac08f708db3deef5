/*
 * Writes binary replies to a Java client through the HTTP response. Each reply is a series of
 * UTF-8 buffers sent with CSIOProcessor after the content type and content length are set. After
 * an operation the reply is an "OK" status, the reply format name and the formatted data. After a
 * logon (transaction type 0) it is "OK", the process TID and the session id. On failure it is an
 * "exception" or "SessException" status and a stack-trace message. A failure while writing a
 * normal reply falls back to the exception reply, and a failure there is only traced.
 */
package com.obmerex.cte.cs.java;

import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.CTESessionEstablishedException;
import com.obmerex.cte.clientserver.CTEChannelResponseHandler;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.clientserver.MultiChannelSession;
import com.obmerex.cte.cs.servlet.CSIOProcessor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class provides a common framework for an operation handler
 */
public class JavaChannelResponseHandler extends CTEChannelResponseHandler {

    /**
     * Returns null when there is no session or the session is of another type; processSessionReply
     * replaces that null with "-1".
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

/**
 * write a basic failure message.
 * @param obj
 */
    private void handleException(Exception obj) {
        Trace.trace(CTPKey.COMPID,"M","E", null, "Exception in server operation " + "Exception: " + obj);
    }

    public void handleResponseException(ChannelEntity chEnt, Exception exception) {
        String dseMsgs = "exception";
        // The status lets the client tell a failure in establishing the session, which sends
        // "SessException", from any other failure, which sends "exception".
        if(exception instanceof CTESessionEstablishedException){
            dseMsgs = "SessException";
        }
        String contentType = "application/octet-plain";
        HttpServletResponse resp = (HttpServletResponse) chEnt.getChannelResponse();
        try {
            resp.setContentType(contentType);
            DataOutputStream dos = new DataOutputStream(resp.getOutputStream());
            CSIOProcessor ioProcessor = new CSIOProcessor(dos);
            String message = "Exception in server operation: ";
            byte[] dseMsgsBytes = ioProcessor.getUTF8Buf(dseMsgs);
            ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
            PrintWriter writer = new PrintWriter(byteArr, true);
            // The writer autoflushes on println, so byteArr holds the whole stack trace once
            // printStackTrace returns, and the trace is sent as part of the message text.
            exception.printStackTrace(writer);
            byte[] messageBytes = ioProcessor.getUTF8Buf(message + byteArr.toString());
            // Each buffer is counted with 4 extra bytes. For example, a 9-byte status and a
            // 100-byte message give 4+9+4+100 = 117.
            int contentLength = 4 + dseMsgsBytes.length + 4 + messageBytes.length;
            resp.setContentLength(contentLength);
            ioProcessor.sendBytes(dseMsgsBytes);
            ioProcessor.sendBytes(messageBytes);
            ioProcessor.endSend();

            String msg =
                  "Sending exception to client:  "
                + exception.toString() + "  "
                + "contentLength: "+contentLength
                ;

            Trace.trace(CTPKey.COMPID,"M","E",null,getSessionId(chEnt)+": "+msg);
        } catch (Exception e) {
            handleException(e);
        }
    }

    public void handleChannelResponse(ChannelEntity chEnt) {
        // A logon has no action flow context to format, so it is answered with the session reply
        // instead.
        if (chEnt.getTrxType() == 0) { // Java logon: "OK", TID, session id
            processSessionReply(chEnt);
            return;
        }
        String contentType = "application/octet-plain";
        HttpServletResponse resp = (HttpServletResponse)chEnt.getChannelResponse();
        try {
            resp.setContentType(contentType);
            DataOutputStream dos = new DataOutputStream(resp.getOutputStream());

            // When the action flow context holds no csReplyFormat, the literal "null" is sent as
            // both the format name and the data.
            FormatElement formatElement = chEnt.getActionFlowContext().getFormat("csReplyFormat");
            String formatName = "null";
            String msg = "null";
            if(formatElement != null){
                formatName = formatElement.getName();
                msg = (String)formatElement.format(chEnt.getActionFlowContext());
            }
            CSIOProcessor ioProcessor = new CSIOProcessor(dos);
            byte[] dseMsgsBytes = ioProcessor.getUTF8Buf("OK");
            byte[] formatNameBytes = ioProcessor.getUTF8Buf(formatName);
            byte[] msgBytes = ioProcessor.getUTF8Buf(msg);
            // There are three buffers, each counted with 4 extra bytes. For example, "OK" as 2
            // bytes, a 10-byte format name and 50 bytes of data give 4+2+4+10+4+50 = 74.
            int contentLength = 4 + dseMsgsBytes.length + 4 + formatNameBytes.length + 4 + msgBytes.length;
            resp.setContentLength(contentLength);
            ioProcessor.sendBytes(dseMsgsBytes);
            ioProcessor.sendBytes(formatNameBytes);
            ioProcessor.sendBytes(msgBytes);
            ioProcessor.endSend();

            String tmpMsg =
                  "Sending operation results to client:  "
                + msg + "  "
                + "contentLength: "+(new Integer(contentLength)).toString()
                ;

            Trace.trace(CTPKey.COMPID,"M","T",null,getSessionId(chEnt)+": "+tmpMsg);
        } catch (Exception exception) {
            // Any failure here, including one thrown while formatting the reply, is handed to the
            // exception reply on the same response.
            handleResponseException(chEnt, exception);
        }
    }

    public void processSessionReply(com.obmerex.cte.clientserver.ChannelEntity chEnt) {
        String dseMsgs = "OK";
        long tsOnSession = -1;

        try {
            String sessionId;
            sessionId = getSessionId(chEnt);
            // "-1" stands in for a missing session id, so the logon reply still carries three
            // buffers.
            if(sessionId==null)
                sessionId = "-1";

            HttpServletResponse resp = (HttpServletResponse)chEnt.getChannelResponse();

            String contentType = "application/octet-plain";
            resp.setContentType(contentType);
            DataOutputStream dos = new DataOutputStream(resp.getOutputStream());

            String processId = Configs.getTID();
            // Configs.getTID() may return null, so the literal "null" is sent in its place so that
            // getUTF8Buf always gets a string.
            if (processId == null) processId = "null";
            CSIOProcessor ioProcessor = new CSIOProcessor(dos);
            byte dseMsgsBytes[] = ioProcessor.getUTF8Buf("OK");
            byte processIdBytes[] = ioProcessor.getUTF8Buf(processId);
            byte sessionIdBytes[] = ioProcessor.getUTF8Buf(sessionId);

            int contentLength = 4 + dseMsgsBytes.length + 4 + processIdBytes.length + 4 + sessionIdBytes.length;
            resp.setContentLength(contentLength);
            ioProcessor.sendBytes(dseMsgsBytes);
            ioProcessor.sendBytes(processIdBytes);
            ioProcessor.sendBytes(sessionIdBytes);
            ioProcessor.endSend();

            String msg =
                  "Sending the session reply to client: "
                + sessionId + "  "
                + "contentLength: "+contentLength
                ;

            Trace.trace(CTPKey.COMPID,"M","T",null,getSessionId(chEnt)+": "+msg);
            // Of the three replies, only the session reply flushes and closes the data stream
            // itself after endSend.
            dos.flush();
            dos.close();
        } catch (Exception exception) {
            handleResponseException(chEnt, exception);
        }
    }
}
