/*
 * Sends a transaction's message text through a pooled MQ connection. persistentFrom reads the
 * timeout from the service's configuration node, then lets the base class process the same node.
 * submitTransaction finds the pool in the root context, borrows a connection by resource ID,
 * sends, stores the message ID on the TransactionInfo and returns the connection.
 */
package com.obmerex.cte.services.mq;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;
import com.ibm.mq.MQMessage;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TransactionSwitchService extends Service {
	int timeOut = 1000;

	public TransactionSwitchService() {

	}

	public TransactionSwitchService(String name) throws IOException {
		super(name);
	}

	/**
	 * Reads the timeOut attribute; falls back to 15000 when it is missing or invalid.
	 * @param aNode org.w3c.dom.Node
	 */
	public Object persistentFrom(Node aNode) throws CTEException {
		NamedNodeMap attrMap = aNode.getAttributes();
		try {
			// A missing attribute throws from getNodeValue on null and a non-number throws
			// NumberFormatException; both end in the catch.
			timeOut = new Integer(attrMap.getNamedItem("timeOut").getNodeValue().trim()).intValue();
		} catch (Exception e) {
			timeOut = 15000;
		}
		super.persistentFrom(aNode);
		return null;
	}

	public void submitTransaction(TransactionInfo tranInfo) throws TranFailException {
		MQConnectionPool pool = (MQConnectionPool) CTEConstance
				.getServiceInRootCtx("MQConnectionPool");
		MQConnectionImp connection = null;
		try {			
			connection = pool.getMQConnection(tranInfo.resourceID);
			MQMessage message = new MQMessage();
			message.persistence = tranInfo.msgPersitent;
			message.expiry = tranInfo.msgExpirty;
			message.priority = tranInfo.msgPriority;
			// getBytes encodes with the platform default charset.
			message.write(tranInfo.message.getBytes());
			byte[] messageID = connection.send(message);
			tranInfo.messageID = messageID;
			
		} catch (TranFailException ee) {
			throw ee;
		} catch (Exception e) {
			// On any other failure the connection is returned before wrapping the error.
			pool.releaseMQConnection(connection);
			throw new TranFailException("TransactionSwitchService002", 
					"TransactionSwitchService.submitTransaction()", e.getMessage(),
					CTEConstance.getExceptionStackMsg(e));
		}
		
		// Release errors after a successful send are only traced, so the caller still sees
		// success.
		try {
			pool.releaseMQConnection(connection);
		} catch (Exception ee) {
			Trace.trace("->JDBC", "H", "E", Configs.getTID(), ee);
		}
	}
}
