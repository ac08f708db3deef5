/*
 * Receives a message from the message queue through mqReceiveService and stores it in the context.
 * The MessageID and resourceId values in the context identify the message to receive. The receive
 * time is logged to the hsmqsrv monitoring data, and the message is saved under the field named by
 * the packMsgSaveTo parameter. CTEException failures are stored as they are and other exceptions
 * are wrapped as ReceiveTranInfoAction001; both return -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.mq.MQReceiveService;
import com.obmerex.cte.services.mq.TransactionInfo;

/**
 *<p>Title: ReceiveTranInfoAction</p>
 *<p>Description: 接收MessageQueue中的消息Action</p>
 * 
 */
public class ReceiveTranInfoAction extends CTEAction
{

	public int execute(Context context) throws Exception
	{
		try{
			// Both return-code fields are cleared before receiving, so values left by earlier
			// steps are not read as this receive's result.
			context.setValueAt("GWRetCode",null);
			context.setValueAt("hostRetCode",null);
			MQReceiveService service = (MQReceiveService)context.getService("mqReceiveService");
			TransactionInfo tranInfo = new TransactionInfo();
			// MessageID must hold a byte array; a value of another type fails the cast and the
			// action returns -1.
			byte[] messageID = (byte[])context.getValueAt("MessageID");
			tranInfo.setMessageID(messageID);
			
			tranInfo.setResourceID((String)context.getValueAt("resourceId"));
			long curTime=System.currentTimeMillis();
			service.receiveTransactionMessage(tranInfo);
			long intvl=System.currentTimeMillis()-curTime;
			CTEConstance.appendMCData("hsmqsrv", "", context,
				"Receive通讯["+getName()+"]耗时："+String.valueOf(intvl)+"(ms)", String.valueOf(intvl));
			String dataName = (String)this.getParams().getValueAt("packMsgSaveTo");
			context.setValueAt(dataName, tranInfo.getMessage());
			return 0;
		}catch(CTEException e){
			context.setValueAt("CTEException", e);
			return -1;
		}catch(Exception e){
			context.setValueAt("CTEException", new TranFailException("ReceiveTranInfoAction001", "ReceiveTranInfoAction.execute()", 
					"receive data error！Exception "+e.getMessage(), 
					CTEConstance.getExceptionStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international")))); 
			return -1;
		}
	}
}
