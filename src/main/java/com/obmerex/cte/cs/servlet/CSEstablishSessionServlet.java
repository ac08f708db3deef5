/*
 * Creates the session for an incoming request. It builds a channel entity from the request and
 * attaches either a container HttpSession or a standalone CTEMultiChannelSession, chosen by
 * whether the request's netType uses cookies. It then passes the entity to the handler registered
 * for its channel type. Failures are routed to the inherited handleException, and each request's
 * elapsed time is recorded through CTEConstance in a finally block.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.CTEMultiChannelSession;
import com.obmerex.cte.base.session.CTESessionEstablishedException;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.cte.clientserver.CTECSRemoteActionFlowException;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.clientserver.ChannelRequestHandler;
import com.obmerex.cte.clientserver.MultiChannelRegistry;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CSEstablishSessionServlet extends CSReqServlet {
	/**
	 * When SessionPersistentManager reports cookie use, getSession(true) creates a container
	 * session or reuses an existing one, and a new HttpSessionHandler is stored on it under the
	 * attribute SessionHandler. Otherwise a CTEMultiChannelSession unrelated to the container is
	 * attached. In both cases the session id is traced in front of the creation message.
	 */
	public void preProcessChannelRequest(ChannelEntity channelEntity) throws CTESessionEstablishedException
    {
        HttpServletRequest httpservletrequest = (HttpServletRequest)channelEntity.getChannelRequest();
        if(SessionPersistentManager.usingCookies(null, (String)channelEntity.getRequestValue("netType")))
        {
            HttpSessionHandler sessionHandler = new HttpSessionHandler();
            
            CTEConstance.addMCMessage(httpservletrequest, "httpservletrequest.getSession(true).");
            HttpSession httpsession = httpservletrequest.getSession(true);
            httpsession.setAttribute("SessionHandler", sessionHandler);
            channelEntity.setChannelSession(httpsession);
            String s = "Create session - using cookies=true";
            String s1 = Configs.getTID();
            Trace.trace(CTPKey.COMPID, "M", "T", s1, (new StringBuffer(String.valueOf(String.valueOf(httpsession.getId())))).append(": ").append(s).toString());
        } else
        {
        	
        	CTEConstance.addMCMessage(httpservletrequest, " new CTEChannelSession().");
            CTEMultiChannelSession channelSession = new CTEMultiChannelSession();
            channelEntity.setChannelSession(channelSession);
            String s2 = "Create session - using cookies=false";
            String s3 = Configs.getTID();
            Trace.trace(CTPKey.COMPID, "M", "T", s3, (new StringBuffer(String.valueOf(String.valueOf(channelSession.getSessionId())))).append(": ").append(s2).toString());
        }
    }

    /**
     * preProcessChannelRequest runs before the registry lookup, so the handler receives an entity
     * that already carries its session.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException
        {
    	    isChannelStarted(request);
    		request.setAttribute("MCID", "Sservlet");
    		
    		// Start time for the elapsed-time figure reported in the finally block, which runs on
    		// success and on failure alike.
    		long mccurrent = System.currentTimeMillis();

            CTEConstance.addMCMessage(request, "登录交易请求[CSEstablishSessionServlet] start.");

            String s = "Begin process session request ... ";
            String s1 = Configs.getTID();
            Trace.trace(CTPKey.COMPID, "M", "T", s1, s);
            CTEConstance.addMCMessage(request, "createChannelEntity.");
            ChannelEntity channelEntity = null;
            ChannelRequestHandler channelRequestHandler ;
            try
            {
                channelEntity = createChannelEntity(request, response, 0);
                CTEConstance.addMCMessage(request, "preProcessChannelRequest.<<");
                preProcessChannelRequest(channelEntity);
                CTEConstance.addMCMessage(request, ">>getChannelRequestHandler.");
                channelRequestHandler = MultiChannelRegistry.getChannelRequestHandler(channelEntity.getChannelType());
                CTEConstance.addMCMessage(request, "processSessionRequest.<<");
                channelRequestHandler.handleChannelRequest(channelEntity);
                String s2 = "Session process end ! ";
                String s3 = Configs.getTID();
                Trace.trace(CTPKey.COMPID, "M", "T", s3, s2);
                CTEConstance.addMCMessage(request, ">>processSessionRequest end .");
            }
            catch(Exception exception)
            {
            	// If createChannelEntity itself throws, channelEntity is still null when it is
            	// passed to handleException.
            	CTEConstance.addMCMessage(request, "handleException1,"+exception.toString());
                handleException(channelEntity, exception);
            }
            catch(Throwable throwable)
            {
            	CTEConstance.addMCMessage(request, "handleException2,"+throwable.toString());
                // Errors and other throwables that are not Exceptions are wrapped, with their
                // toString as the message, so they reach handleException the same way ordinary
                // exceptions do.
                CTECSRemoteActionFlowException cteCSRemoteActionFlowException = new CTECSRemoteActionFlowException(throwable.toString());
                handleException(channelEntity, cteCSRemoteActionFlowException);
            }
            finally
            {
            	CTEConstance.mcMCRequest(request, System.currentTimeMillis() - mccurrent);
            }
        }

}
