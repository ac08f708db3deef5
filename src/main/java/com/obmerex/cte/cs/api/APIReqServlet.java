/*
 * Receives API requests over HTTP, manages the session around each one and passes it to the
 * request handler. The RequstFlag parameter picks the path. 0 opens a new session, runs it as
 * transaction type 0 and stores it. 1 restores the session named by dse_sessionId, runs it as type
 * 2 and logs off. Any other value, including none, restores the session, runs it as type 1 and
 * stores it again. Exceptions and other throwables become an ERROR reply, and the elapsed time is
 * recorded in the finally block for every request.
 */
package com.obmerex.cte.cs.api;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.CTEMultiChannelSession;
import com.obmerex.cte.base.session.CTESessionEstablishedException;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.cte.clientserver.CTECSRemoteActionFlowException;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.cs.servlet.CSReqServlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 对API接口请求进行拦截
 */
public class APIReqServlet extends CSReqServlet {

  /**
   * Created with the servlet and reused for all requests; service rebuilds it if it is null.
   */
  private APIChannelRequestHandler requestHandler = null;

  public APIReqServlet() {
    requestHandler = new APIChannelRequestHandler();
  }

  protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
    isChannelStarted(request);
    request.setAttribute("MCID","APIservlet");

    long curTime = System.currentTimeMillis();
    CTEConstance.addMCMessage(request, "API交易请求[APIReqServlet] start.");
    ChannelEntity channelEntity = null;
    CTEConstance.addMCMessage(request, "createChannelEntity.");

    try {
      String flag = request.getParameter("RequstFlag");
      int trxType = -1;
      // Flag 1 maps to transaction type 2, so the handler also removes the session entry; an
      // unrecognized flag such as 5 falls to type 1.
      if(flag!=null && flag.equals("0")) {
        trxType = 0;
      } else if(flag!=null && flag.equals("1")) {
        trxType = 2;
      } else {
        trxType = 1;
      }
      channelEntity = createChannelEntity(request, response, trxType);
      if (requestHandler == null)
         requestHandler = new APIChannelRequestHandler();
      if(flag!=null && flag.equals("0")) {
        //用户登录交易
        CTEConstance.addMCMessage(request, "processLogonRequest.");
        // Logon only attaches a new session object to the entity; the handler, running type 0,
        // then builds and registers the session context.
        processLogonRequest(channelEntity);
        //处理登录
        CTEConstance.addMCMessage(request, "processSessionRequest.");
        requestHandler.handleChannelRequest(channelEntity);
        CTEConstance.addMCMessage(request, "store.");
        // The session is stored only after the handler has run, so values the flow set are kept
        // for later requests.
        store(channelEntity);
      } else if(flag!=null && flag.equals("1")) {
        // The session id comes from the dse_sessionId parameter and is attached before the session
        // entry is restored.
        String sessionId = (String)channelEntity.getRequestValue("dse_sessionId");
        CTEMultiChannelSession channelSession =  new CTEMultiChannelSession(sessionId);
        channelEntity.setChannelSession(channelSession);
        CTEConstance.addMCMessage(request, "restoreSessionEntry.");

        restoreSessionEntry(channelEntity);
        //处理交易
        CTEConstance.addMCMessage(request, "processRequest.");
        requestHandler.handleChannelRequest(channelEntity);
        CTEConstance.addMCMessage(request, "processLogoffRequest.");
        // Logoff runs even if the flow failed, since the handler catches flow errors itself; this
        // path does not store the session.
        processLogoffRequest(channelEntity);
      } else {
        String sessionId = (String)channelEntity.getRequestValue("dse_sessionId");
        CTEMultiChannelSession channelSession =  new CTEMultiChannelSession(sessionId);
        channelEntity.setChannelSession(channelSession);
        CTEConstance.addMCMessage(request, "restoreSessionEntry.");

        restoreSessionEntry(channelEntity);
        //处理交易
        CTEConstance.addMCMessage(request, "processRequest.");
        requestHandler.handleChannelRequest(channelEntity);
        CTEConstance.addMCMessage(request, "store.");
        store(channelEntity);
      }
    }catch(Exception exception) {
      CTEConstance.addMCMessage(request, "handleException1,"+exception.toString());
      handleException(channelEntity, exception);
    } catch(Throwable throwable) {
      CTEConstance.addMCMessage(request, "handleException2,"+throwable.toString());
      CTECSRemoteActionFlowException remoteActionFlowException = new CTECSRemoteActionFlowException(throwable.toString());
      handleException(channelEntity, remoteActionFlowException);
    } finally{
      CTEConstance.mcMCRequest(request, System.currentTimeMillis()-curTime);
    }
  }

  /**
   * 处理异常请求
   * @param channelEntity
   * @param e
   */
  public void handleException(ChannelEntity channelEntity, Exception e) {
    HttpServletResponse response = (HttpServletResponse) channelEntity.getChannelResponse();
    try {
      // Unlike the response handler, this uses getMessage, so the body has no exception class name
      // and reads ERRORnull when the message is null.
      String result = "ERROR" + e.getMessage();
      response.setContentLength(result.getBytes().length);
      OutputStream out = response.getOutputStream();
      out.write(result.getBytes());
      out.flush();
   }catch (Exception ee){
      // Here the write failure itself is traced, not the exception being reported.
      Trace.trace("->API", "H", "E", "", ee.toString());
  }
  }
  /**
   * 销毁用户Session
   */
 public void processLogoffRequest(ChannelEntity channelEntity) throws CTESessionEstablishedException,Exception{
     try {
        SessionPersistentManager mgr = new SessionPersistentManager();
        String sessId = (String)channelEntity.getRequestValue("dse_sessionId");
        // The logon counter is lowered before removal is tried and stays lowered even if removal
        // fails.
        CTEConstance.logonCount--;
        try {
          mgr.removeSession(sessId);
        }
        catch(Exception ee) {
          // Both catches only trace, so a failed removal does not reach the caller.
          Trace.trace("->API", "H", "E", "", "Failed to remove the session context in user signoff! " + ee.getMessage());
        }
    } catch (Exception e) {
          Trace.trace("->API", "H", "E", "", "Failed to remove the session! Exception: " +e.getMessage());
   }
  }
  /**
   * 用户登录交易，获取SessionId
   */
 public void processLogonRequest(ChannelEntity channelEntity) throws CTESessionEstablishedException,Exception{
     String sessionId = null;
     // The new session object supplies the session id and is attached to the entity for the
     // request handling that follows.
     CTEMultiChannelSession mciSession = new com.obmerex.cte.base.session.CTEMultiChannelSession();
     sessionId = mciSession.getSessionId().toString();
     channelEntity.setChannelSession(mciSession);
 }
}
