/*
 * Runs an API action flow for a channel request and hands the result to the response handler.
 * handleChannelRequest picks a path by the entity's transaction type. Type 0 builds and registers
 * a new session context before running the flow. Types 1 and 2 run the flow chained to the
 * existing session context, and type 2 then removes the session entry. In each path the flow named
 * by opName is loaded, its context is filled by unformatting the request data with the flow's
 * ReqFmt format (DES-decrypted first when a Key value is found), and the flow is run in session.
 */
package com.obmerex.cte.cs.api;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.SecureField;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.cs.html.HtmlChannelRequestHandler;
import com.obmerex.mci.base.MCIActionFlow;
import com.obmerex.mci.base.ServerFlow;
import com.obmerex.util.crypt.Base64;
import com.obmerex.util.crypt.Des;

/**
 * 处理API接口请求
 */
public class APIChannelRequestHandler extends HtmlChannelRequestHandler {

  /**
   * One instance serves every request this handler runs; it writes either the formatted reply or
   * the error text to the HTTP response.
   */
  APIChannelResponseHandler responseHandler = new APIChannelResponseHandler();

  /**
   * Runs a flow inside an existing session: the session context is looked up by the entity's
   * session id and later becomes the parent of the flow's context.
   */
  private ServerFlow activeChannelRequest(ChannelEntity channelEntity) throws Exception {
    String sessionId = getSessionId(channelEntity);
    Context context = MultiChannelSessionManager.getCurrentContextForSession(sessionId);

    String opName = (String) channelEntity.getRequestValue("opName"); //操作流名
    String reqData = (String)channelEntity.getRequestValue("reqData");

    MCIActionFlow mciActionFlow = MCIActionFlow.readObject(opName);
    Context actionCtx = Context.readObject(mciActionFlow.getActionFlowContext());

    channelEntity.setActionFlowContext(actionCtx);

		FormatElement fmtElement = mciActionFlow.getFormat("ReqFmt");

//	从会话上下文取报文解密用的密钥
	String key = null ;
	// A missing Key entry, or any failure reading it, leaves key null, so the request data is then
	// taken as plain text.
	try{
		key = (String) context.getValueAt("Key");
	}catch(Exception ee){
		key = null;
	}
	byte[] reqSrc = null ;
 	// Decryption runs only when a key exists and reqData holds non-blank text; the text is
 	// Base64-decoded to bytes and then DES-decrypted with that key.
 	if(key != null && reqData != null && reqData.trim().length() != 0){
 		Des des = new Des();
		Base64 base64 = new Base64();
		//reqData为报文base64编码 、 DES加密 后的值
		reqSrc = des.decrypt(key, base64.decode(reqData.getBytes()));
 	}

 	// Decrypted text (trimmed) takes precedence over the raw text; with no ReqFmt format nothing
 	// is unformatted and the flow runs on its context as loaded.
 	if(reqSrc != null && fmtElement != null) {
		 fmtElement.unformat(new String(reqSrc).trim(),actionCtx);
	 }

 	else if(reqData != null && reqData.trim().length() != 0 && fmtElement != null) {
		 fmtElement.unformat(reqData,actionCtx);
	 }


    // Chain only when the loaded context has no parent, so a context that already has one keeps
    // it.
    if (actionCtx.getParent() == null) {
      actionCtx.chainTo(context);
    }
    mciActionFlow.runInSession(actionCtx);

    return mciActionFlow;
  }

   /**
    * Starts a new session and runs the flow in it. The session context definition is picked by the
    * channel number read from the request parameter named by setting CTPKey.systemId. For example,
    * "01" selects setting sessionCfg.sessionContext01, and a blank value selects
    * sessionCfg.sessionContext.
    */
   private ServerFlow activeChannelSessionRequest(ChannelEntity channelEntity) throws Exception {
	    String sessionId = getSessionId(channelEntity);
	    String opName = (String) channelEntity.getRequestValue("opName");
	    MCIActionFlow operation = MCIActionFlow.readObject(opName);
	    Context context = Context.readObject(operation.getActionFlowContext());
	    channelEntity.setActionFlowContext(context);
	    SecureField secField = null;
	    String netType = (String)channelEntity.getRequestValue((String) Configs.getSettings().getValueAt("CTPKey.systemId"));  //渠道号
		if (netType == null || netType.trim().length() == 0)
		  netType = "";
		Context sessionCtx = Context.readObject((String)Configs.getSettings().getValueAt("sessionCfg.sessionContext"+netType));
		// The new context is registered under the session id before any values are written into
		// it.
		MultiChannelSessionManager.addSession(sessionId, null, sessionCtx);
		sessionCtx.setValueAt((String) Configs.getSettings().getValueAt("CTPKey.sessionId"),sessionId);
 //取出表单参数
        String reqData = (String) channelEntity.getRequestValue("data.reqData");
		FormatElement fmtElement = operation.getFormat("ReqFmt");
    //add session context element
	try {
	    sessionCtx.setValueAt("dse_sessionId",sessionId);
	} catch (CTEObjectNotFoundException ce) {
	    DataElement aDataEle= new DataElement();
	    aDataEle.setName("dse_sessionId");
	    aDataEle.setValue(sessionId);
	    sessionCtx.addElement(aDataEle);
		}
	try {
	    sessionCtx.setValueAt("dse_callingPageId","");
	} catch (CTEObjectNotFoundException ce) {
	    DataElement aDataEle= new DataElement();
	    aDataEle.setName("dse_callingPageId");
	    aDataEle.setValue("");
	    sessionCtx.addElement(aDataEle);
	}

	String key = null;
	// Unlike the session-less path, the key is read from the flow context, and reqData came from
	// the data.reqData parameter.
	try{ key = (String) context.getValueAt("Key"); }catch(Exception ee){}
	byte[] reqSrc = null;
	if(key != null && reqData != null && reqData.trim().length() != 0) {
		Des des = new Des();
		Base64 base64 = new Base64();
		//reqData为报文base64编码 、 DES加密 后的值
		reqSrc = des.decrypt(key, base64.decode(reqData.getBytes()));
 	}

 	if(reqSrc != null && fmtElement != null) {
		 fmtElement.unformat(new String(reqSrc).trim(),context);
	 }

 	else if(reqData != null && reqData.trim().length() != 0 && fmtElement != null) {
		 fmtElement.unformat(reqData,context);
	 }

    // The new session context becomes the parent of the flow context unless it already has one.
    if (context.getParent() == null) {
      context.chainTo(sessionCtx);
    }
    operation.runInSession(context);

    return operation;

  }

  /**
   * Runs a flow in an existing session and writes its reply; any exception, including one from
   * writing the reply, is sent as an error response.
   */
  private void handleRequest(ChannelEntity channelEntity) {
    CTEConstance.onlineCountPlus();

    MCIActionFlow operation = null;
    try {
      operation = (MCIActionFlow) activeChannelRequest(channelEntity);
      responseHandler.processReply(channelEntity, operation);
      clear(channelEntity);
    }catch(Exception mcie){
      if( operation != null )
      {
        // operation is set only after the flow has run, so a failure while loading or running the
        // flow skips clean-up; clean-up errors are ignored so the original exception is the one
        // reported.
        try{ clear(channelEntity); }catch(Exception exp){};
      }
      responseHandler.handleException(channelEntity, mcie);
    }
   // Reached after both success and a caught exception, which keeps the online count balanced.
   CTEConstance.onlineCountReduce();
  }

  /**
   * 执行交易带会话，并处理返回响应
   */
  private void handleSessionRequest(ChannelEntity channelEntity){
    CTEConstance.onlineCountPlus();
    // On success the logon count stays raised for the new session; it is lowered only when the
    // request fails.
    CTEConstance.logonCountPlus();
    ServerFlow serverActionFlow = null;
    try {
      serverActionFlow = activeChannelSessionRequest(channelEntity);
    responseHandler.processReply(channelEntity,(MCIActionFlow)serverActionFlow);
    clear(channelEntity);
    }catch(Exception mcie){
    if( serverActionFlow != null )
      {
       try{
        clear(channelEntity);
       }catch(Exception exp){};
      }
    CTEConstance.logonCountReduce();
    responseHandler.handleException(channelEntity,mcie);
    }
    CTEConstance.onlineCountReduce();
  }

  public MCIActionFlow runActionFlow(ChannelEntity channelEntity)throws CTEException {
		  return null;
  }
  public void handleChannelRequest(ChannelEntity channelEntity)  {
  	// Type 0 creates a session, type 1 runs in an existing one, and type 2 does the same and then
  	// removes the session entry; any other type writes no response.
  	if (channelEntity.getTrxType() == 0)  //带会话交易
  		handleSessionRequest(channelEntity);
    else if (channelEntity.getTrxType() == 1)
		handleRequest(channelEntity);
    else if (channelEntity.getTrxType() == 2) {  //签退交易,执行后删除会话
		handleRequest(channelEntity);
		// Removal happens after the reply is written, whether or not the flow succeeded, because
		// handleRequest catches flow errors itself.
		SessionPersistentManager.removeSessionEntry(getSessionId(channelEntity));
    }

  }
}
