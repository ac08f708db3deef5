/*
 * Carries one outgoing message and its MQ options into TransactionSwitchService.submitTransaction,
 * which reads these protected fields directly and writes the sent message ID back here.
 */
package com.obmerex.cte.services.mq;

public class TransactionInfo {
	protected String resourceID;
	protected String message;
	protected String result;
	protected byte[] messageID;
	/**
	 * These three values are copied as-is onto the MQMessage before sending.
	 */
	protected int msgExpirty = -1;
	protected int msgPersitent = 2;
	protected int msgPriority = -1;
	
	public String getMessage() {
		return message;
	}

	public byte[] getMessageID() {
		return messageID;
	}

	public String getResourceID() {
		return resourceID;
	}

	public String getResult() {
		return result;
	}

	public void setMessage(String newMessage) {
		message = newMessage;
	}

	public void setMessageID(byte[] newMessageID) {
		messageID = newMessageID;
	}

	public void setMsgExpirty(int msgExpirty) {
		this.msgExpirty = msgExpirty;
	}

	public void setMsgPersitent(int msgPersitent) {
		// Values above 2 are ignored, so the previous setting (default 2) stays.
		if(msgPersitent<=2)
			this.msgPersitent = msgPersitent;
	}

	public void setMsgPriority(int msgPriority) {
		this.msgPriority = msgPriority;
	}
	public void setResourceID(String newResourceID) {
		resourceID = newResourceID;
	}

	public void setResult(String newResult) {
		result = newResult;
	}
}
