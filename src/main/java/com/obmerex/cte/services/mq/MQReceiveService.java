/*
 * Reads a reply message for a transaction from MQ. It borrows a connection from the service
 * registered as "MQConnectionPool", receives the message matching tranInfo.messageID, and stores
 * its bytes as a string in tranInfo.message. The wait time is either the configured value or one
 * passed in by the caller. The connection goes back to the pool through releaseMQConnection after
 * a read or after an exception.
 */
package com.obmerex.cte.services.mq;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.TranFailException;
import com.ibm.mq.MQMessage;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Receives a transaction message over a pooled MQ connection.
 */
public class MQReceiveService extends Service {

	/**
	 * Holds this value only until persistentFrom runs; after that it is the timeOut attribute, or
	 * 15*1000 = 15000 when the attribute is missing or not an integer.
	 */
	int timeOut = 1000;
	public MQReceiveService() {
		super();
	}
	public MQReceiveService(String name) throws IOException {
		super(name);
	}
	/**
	 * Get its timeout from node xml.
	 * @return java.lang.Object
	 * @param aNode org.w3c.dom.Node
	 */
	public Object persistentFrom(Node aNode) throws CTEException {
		NamedNodeMap attrMap = aNode.getAttributes();
		try{
    		// getNamedItem returns null when there is no timeOut attribute, and the
    		// NullPointerException falls into the same fallback as a bad number.
    		timeOut =  new Integer(attrMap.getNamedItem("timeOut").getNodeValue().trim()).intValue();
		}catch(Exception e){
			timeOut = 15*1000;
		}
		
		super.persistentFrom(aNode);
		return null;
	}
	/**
	 * Receives the reply for tranInfo.messageID using the configured timeout.
	 * @param tranInfo TransactionInfo
	 */ 
	public void receiveTransactionMessage(TransactionInfo tranInfo) throws TranFailException{
		// The pool is looked up again on every call, so this service needs that pool registered in
		// the root context under exactly this name.
		MQConnectionPool mqPoolService =
					(MQConnectionPool) CTEConstance.getServiceInRootCtx("MQConnectionPool");
		String resourceID = tranInfo.resourceID;
		// get connection
		MQConnectionImp connection = null;
		try {
			connection = mqPoolService.getMQConnection(resourceID);
		} catch (TranFailException ee) {
			throw ee;
		} catch (Exception e) {
			
		}
		try {
			MQMessage message = (MQMessage) connection.receive(tranInfo.messageID,this.timeOut);
			int len = message.getMessageLength();
			// A message of length zero or less counts as no message available.
			if (len <= 0) {
				mqPoolService.releaseMQConnection(connection);
				throw new TranFailException("MQReceiveService001","MQReceiveService.receiveTransactionMessage(TransactionInfo)","No Message avalable!","");
			}
			// buffer for mq message
			byte[] buf = new byte[len];
			// read from the buffer;
			message.readFully(buf);
			// new String(buf) decodes the bytes with the platform default charset.
			tranInfo.message = new String(buf);
			mqPoolService.releaseMQConnection(connection);
			return; 
		} catch (Exception e) {
			mqPoolService.releaseMQConnection(connection);
			throw new TranFailException("MQReceiveService002","MQReceiveService.receiveTransactionMessage(TransactionInfo)",e.getMessage(),CTEConstance.getExceptionStackMsg(e));
		} catch(Throwable ee){
			throw new TranFailException("MQReceiveService002","MQReceiveService.receiveTransactionMessage(TransactionInfo)",ee.getMessage(),CTEConstance.getThrowableStackMsg(ee));
		}
		
	}

	/**
	 * Same steps as the method above, except that the wait passed to receive comes from the
	 * timeOut argument instead of the configured field.
	 */
	public void receiveTransactionMessage(TransactionInfo tranInfo ,long timeOut) throws TranFailException{
		MQConnectionPool mqPoolService =
					(MQConnectionPool) CTEConstance.getServiceInRootCtx("MQConnectionPool");
		String resourceID = tranInfo.resourceID;
		// get connection
		MQConnectionImp connection = null;
		try {
			connection = mqPoolService.getMQConnection(resourceID);
		} catch (TranFailException ee) {
			throw ee;
		} catch (Exception e) {
			
		}
		try {
			MQMessage message = (MQMessage) connection.receive(tranInfo.messageID,timeOut);
			int len = message.getMessageLength();
			if (len <= 0) {
				mqPoolService.releaseMQConnection(connection);
				throw new TranFailException("MQReceiveService001","MQReceiveService.receiveTransactionMessage(TransactionInfo)","No Message avalable!","");
			}
			// buffer for mq message
			byte[] buf = new byte[len];
			// read from the buffer;
			message.readFully(buf);
			tranInfo.message = new String(buf);
			mqPoolService.releaseMQConnection(connection);
			return; 
		} catch (Exception e) {
			mqPoolService.releaseMQConnection(connection);
			throw new TranFailException("MQReceiveService002","MQReceiveService.receiveTransactionMessage(TransactionInfo)",e.getMessage(),CTEConstance.getExceptionStackMsg(e));
		} catch(Throwable e){
			throw new TranFailException("MQReceiveService002","MQReceiveService.receiveTransactionMessage(TransactionInfo)",e.getMessage(),CTEConstance.getThrowableStackMsg(e));
		}
		
	}
	

}
