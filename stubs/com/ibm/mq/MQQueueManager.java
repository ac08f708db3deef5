/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq.allclient), class com.ibm.mq.MQQueueManager:
 * a connection to an in-process queue manager whose queues are held in memory (no network,
 * no server; the connection properties are not used).
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.util.Hashtable;
import java.util.Vector;

public class MQQueueManager {
	/** the messages of every queue, keyed by "queue manager/queue" */
	private static final Hashtable queues = new Hashtable();

	private final String name;
	private boolean connected = true;

	/**
	 * Properties are ignored and nothing connects; the real class connects or throws MQException.
	 */
	public MQQueueManager(String queueManagerName, Hashtable properties) throws MQException {
		name = queueManagerName;
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
		if (!connected)
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_HCONN_ERROR, this);
		return new MQQueue(this, queueName, openOptions);
	}

	public void disconnect() throws MQException {
		connected = false;
	}

	Vector messages(String queueName) {
		synchronized (queues) {
			Vector q = (Vector) queues.get(name + "/" + queueName);
			if (q == null) {
				q = new Vector();
				queues.put(name + "/" + queueName, q);
			}
			return q;
		}
	}
}
