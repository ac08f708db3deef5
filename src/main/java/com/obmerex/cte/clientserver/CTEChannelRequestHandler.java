/*
 * Runs one channel request through a fixed sequence. The steps are pre-processing, session
 * creation for trxType 0, the action flow, response rendering, closing the flow context, and
 * session pruning for trxType 2. The handlers for the request's channel type come from
 * MultiChannelRegistry, which must already hold that type. The pre-processing, session creation
 * and action flow hooks are empty here, and pruneChannelSession only lowers the logon count.
 * Failures go to the channel's response handler and to the trace log, and are not passed on to the
 * caller.
 */
package com.obmerex.cte.clientserver;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.CTECreateSessionException;
import com.obmerex.cte.cs.html.RequestValidationServices;
import com.obmerex.mci.base.MCIActionFlow;

import javax.servlet.http.HttpSession;

public class CTEChannelRequestHandler implements ChannelRequestHandler  {
/**
 * Hands e to the response handler of the entity's channel type. If looking that handler up throws,
 * or the handler throws, it falls back to the one-argument overload, which logs e rather than the
 * second failure.
 */
protected void handleException(ChannelEntity channelEntity,Exception e) {
	  try {
		  Trace.trace(CTPKey.COMPID, "H", "E", null, "Fatal error in server exception: "+CTEConstance.getThrowableStackMsg(e));	    
	      ChannelResponseHandler channelresponsehandler =MultiChannelRegistry.getChannelResponseHandler(channelEntity.getChannelType()); 	     
	      channelresponsehandler.handleResponseException(channelEntity,e);  
	    }
	    catch (Exception e2){
	            handleException(e);
	    }
	   
	}
	/**
	 * Last-resort reporting when no response could be sent: the stack text goes to the trace under
	 * the current TID and also to standard error.
	 */
	protected void handleException(Exception e) {
	  String message =new StringBuffer()
			  .append("Fatal Server Exception in the presentation handler: ")
			  .append(" No response sent to server.")
			  .append("Exception:")
			  .append(CTEConstance.getThrowableStackMsg(e)).toString();
	  String tid=Configs.getTID();
	  Trace.trace(CTPKey.COMPID, "H", "E", tid, message);
	  System.err.println(message);    
	}
	public KeyedCollection getDataCollFromChannelEntity(ChannelEntity channelentity) {
		return channelentity.getRequestBizData();
	    
	}
	/**
	 * 处理用户的请求，然后执行相应的ActionFlow。
	 * @param channelEntity
	 */
	public void handleChannelRequest(ChannelEntity channelEntity)
		throws CTEException {

		// needPruneSession records whether a close request still needs pruning after the inner
		// finally. unlockUser turns false once the inner catch has already shown the error through
		// the response handler, so the outer catch does not report it a second time.
		boolean needPruneSession = true;
		boolean unlockUser = true;
		try{
			// Every call raises the online count here and lowers it again in the outer finally,
			// whatever the outcome.
			CTEConstance.onlineCountPlus();

			// Either lookup throws CTERegisteredHandlerException when the type has no such
			// handler; being outside the inner try, that goes straight to the outer catch.
			ChannelRequestHandler channelrequesthandler = MultiChannelRegistry.getChannelRequestHandler(channelEntity.getChannelType());
			ChannelResponseHandler channelresponsehandler = MultiChannelRegistry.getChannelResponseHandler(channelEntity.getChannelType());
	        CTEConstance.addMCMessage(channelrequesthandler,"preHandlerChannleRequest.");
			preHandlerChannleRequest(channelEntity);
			try {
				// trxType 0: request that opens a new session
				if (channelEntity.getTrxType()==0){
					CTEConstance.logonCountPlus();
					CTEConstance.addMCMessage(channelrequesthandler,"creatChannelSession.<<");
					creatChannelSession(channelEntity);
				}
				CTEConstance.addMCMessage(channelrequesthandler,"runActionFlow.<<");
				runActionFlow(channelEntity);
				CTEConstance.addMCMessage(channelrequesthandler,">>runActionFlow end.");
				// For a new session that produced a flow context, a next page id is derived from
				// the context's dse_sessionId and stored as dse_pageId before the response is
				// rendered.
				if (channelEntity.getTrxType()==0 && channelEntity.getActionFlowContext()!=null){ // the Java logon runs no flow
                    String tmpPageId = RequestValidationServices.getNextPageId((String)channelEntity.getActionFlowContext().getValueAt("dse_sessionId"));
                    addFieldTo(channelEntity.getActionFlowContext(), "dse_pageId", tmpPageId);
				}
				
				
					CTEConstance.addMCMessage(channelrequesthandler,"channelResponseHandler.handleChannelResponse.<<");
				    channelresponsehandler.handleChannelResponse(channelEntity);	
			
				
			} catch (Exception e1) {
				// The client sees the error first. For trxType 0 any failure is then rethrown as
				// CTECreateSessionException, so the outer catch prunes the half-made session.
				channelresponsehandler.handleResponseException(channelEntity,e1);
				CTECreateSessionException csexp = null;
				if (e1 instanceof CTECreateSessionException) {
					csexp = (CTECreateSessionException) e1;						
				} else if (channelEntity.getTrxType()==0){
					csexp = new CTECreateSessionException(e1.getMessage());
				}
				unlockUser = false;
				if (csexp!=null)
					throw (Exception) csexp;
				else
					throw e1;
			}  finally {
				CTEConstance.addMCMessage(channelrequesthandler,"clear <<.");
				// Runs on both success and failure, and closes the flow context before any
				// pruning.
				clear(channelEntity);
				// trxType 2: request that closes the session
				if (channelEntity.getTrxType()==2) {
		        	CTEConstance.addMCMessage(channelrequesthandler,"pruneChannelSession.<<");
					// Pruning here and then clearing needPruneSession stops the outer finally from
					// pruning a second time.
					pruneChannelSession(channelEntity);
					needPruneSession = false;
				}
			}

		}catch(Throwable tw){
			//如果建立Session失败，一定需要关闭Session
			if (channelEntity.getTrxType()==0)
			pruneChannelSession(channelEntity);
			// Non-CTE throwables, including Errors, are wrapped together with their stack text, so
			// the handler below always receives an Exception.
			if (!(tw instanceof CTEException))
				tw = new com.obmerex.cte.base.CTEException(CTEConstance.getThrowableStackMsg(tw));
			Exception eee = null;
			try {
				eee = (Exception) tw;
			}catch (Exception tmp) {
				eee = new Exception(tw.getMessage());	
			}
			// Nothing is rethrown here, so handleChannelRequest returns normally even after a
			// failure.
			if (unlockUser)
				handleException(channelEntity,eee);

		}
		finally {
			CTEConstance.onlineCountReduce();
			// Prunes a close request only when the inner finally did not reach its own pruning,
			// for example when clear threw.
			if ((needPruneSession)&&(channelEntity.getTrxType()==2))
			pruneChannelSession(channelEntity);
		}
	}

	public void creatChannelSession(ChannelEntity channelentity) throws CTEException {
	}

	public void pruneChannelSession(ChannelEntity channelentity) throws CTEException {
      // Lowers the logon count raised for trxType 0 requests; it is also called for failed opens
      // and for close requests.
      CTEConstance.logonCountReduce();	
	}
	public MCIActionFlow runActionFlow(ChannelEntity channelentity) throws CTEException {
		return null;
	}
	/**
	 * Closes the action flow context of the entity, if any.
	 */
	public void clear(ChannelEntity channelentity) throws CTEException {
	  if (channelentity.getActionFlowContext()!=null)
				channelentity.getActionFlowContext().close();
	}
	/**
	 * 在调用ActionFlow之前，对ChannelEntity进行进一步的处理。
	 * @param channelEntity
	 */
	public void preHandlerChannleRequest(ChannelEntity channelEntity)
		throws CTEException {
	}
/**
 * Adds the field to the context; falls back to setting its value when it cannot be added.
 */
protected void addFieldTo(Context context, String fieldKey, Object fieldValue) {
	    try {
	      DataField f = new DataField();
	      f.setName(fieldKey);
	      f.setValue(fieldValue);
	      context.addElement(f);
	    } catch (Exception e) {
	      // A failure of this fallback is ignored, so the field can end up missing without any
	      // sign.
	      try {
	        context.setValueAt(fieldKey,fieldValue);
	      } catch (Exception e1) {
	      }
	    }
}
	protected String getSessionId(ChannelEntity channelEntity) {
		// Yields the id of an HttpSession or of a MultiChannelSession; any other session object,
		// or no session, gives null.
		String sessionId = null;
		if (channelEntity.getChannelSession() instanceof HttpSession)
			sessionId = ((HttpSession) channelEntity.getChannelSession()).getId();
        else if (channelEntity.getChannelSession() instanceof MultiChannelSession) {
			sessionId = ((MultiChannelSession) channelEntity.getChannelSession()).getSessionId();	
        }
		return sessionId;
	}
}
