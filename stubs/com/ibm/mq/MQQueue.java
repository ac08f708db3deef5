/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq.allclient), class com.ibm.mq.MQQueue:
 * put and get on an in-memory queue (get waits up to waitInterval with MQGMO_WAIT and can
 * match the correlation id; MQRC_NO_MSG_AVAILABLE when nothing comes).
 *
 * It also stands in for the host program behind the queue manager: a request put on a queue
 * named in the system property "mq.hostQueues" (comma list; e.g. -Dmq.hostQueues=REQ.Q) is
 * taken by the host, which puts its answer on the request's reply-to queue with the request's
 * message id as correlation id. The answer is "0|<code>|<request in upper case>": gateway code 0,
 * host code the number of empty '|'-separated fields of the request. Requests put on any other
 * queue stay there unanswered.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

import java.util.Arrays;
import java.util.Vector;

public class MQQueue {
	private static long lastId = System.currentTimeMillis();

	private final MQQueueManager qmgr;
	private final String name;
	private final int openOptions;
	private final Vector messages;

	MQQueue(MQQueueManager qmgr, String name, int openOptions) {
		this.qmgr = qmgr;
		this.name = name;
		this.openOptions = openOptions;
		this.messages = qmgr.messages(name);
	}

	public void put(MQMessage message, MQPutMessageOptions pmo) throws MQException {
		if ((openOptions & CMQC.MQOO_OUTPUT) == 0)
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NOT_OPEN_FOR_OUTPUT, this);
		if ((pmo.options & CMQC.MQPMO_NEW_MSG_ID) != 0 || Arrays.equals(message.messageId, new byte[24]))
			message.messageId = newId();
		MQMessage m = new MQMessage();
		m.copyFrom(message);
		if (hostServes() && m.replyToQueueName != null && m.replyToQueueName.trim().length() > 0)
			answer(m);
		else
			add(messages, m);
	}

	public void get(MQMessage message, MQGetMessageOptions gmo) throws MQException {
		if ((openOptions & CMQC.MQOO_INPUT_AS_Q_DEF) == 0)
			throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NOT_OPEN_FOR_INPUT, this);
		// MQMO_MATCH_MSG_ID is ignored here; the real get matches the message id too.
		boolean byCorrelId = (gmo.matchOptions & CMQC.MQMO_MATCH_CORREL_ID) != 0
			&& !Arrays.equals(message.correlationId, new byte[24]);
		// MQWI_UNLIMITED (-1) gives no wait here, where the real get waits without limit.
		long end = System.currentTimeMillis() + ((gmo.options & CMQC.MQGMO_WAIT) != 0 ? gmo.waitInterval : 0);
		synchronized (messages) {
			while (true) {
				for (int i = 0; i < messages.size(); i++) {
					MQMessage m = (MQMessage) messages.get(i);
					if (!byCorrelId || Arrays.equals(m.correlationId, message.correlationId)) {
						messages.remove(i);
						message.copyFrom(m);
						return;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NO_MSG_AVAILABLE, this);
				try {
					messages.wait(left);
				} catch (InterruptedException e) {
					throw new MQException(CMQC.MQCC_FAILED, CMQC.MQRC_NO_MSG_AVAILABLE, this);
				}
			}
		}
	}

	/**
	 * Does nothing; the real class closes the handle.
	 */
	public void close() throws MQException {
	}

	private static synchronized byte[] newId() {
		byte[] id = new byte[24];
		long n = ++lastId;
		for (int i = 0; i < 8; i++)
			id[23 - i] = (byte) (n >>> (8 * i));
		return id;
	}

	private static void add(Vector q, MQMessage m) {
		synchronized (q) {
			q.add(m);
			q.notifyAll();
		}
	}

	// ---- the host side ----

	private boolean hostServes() {
		return Arrays.asList(System.getProperty("mq.hostQueues", "").split(",")).contains(name);
	}

	private void answer(MQMessage request) {
		String text = new String(request.data);
		String[] fields = text.split("\\|", -1);
		int code = 0;
		for (int i = 0; i < fields.length; i++)
			if (fields[i].trim().length() == 0)
				code++;
		MQMessage reply = new MQMessage();
		reply.messageId = newId();
		reply.correlationId = request.messageId;
		reply.data = ("0|" + code + "|" + text.toUpperCase()).getBytes();
		add(qmgr.messages(request.replyToQueueName), reply);
	}
}
