/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq.allclient), class com.ibm.mq.MQMessage
 * (with the MQMD fields it inherits there): the message descriptor fields and the data buffer.
 */
package com.ibm.mq;

import java.io.EOFException;
import java.io.IOException;

public class MQMessage {
	public byte[] messageId = new byte[24];
	public byte[] correlationId = new byte[24];
	public String replyToQueueName = "";
	public int persistence;
	public int expiry = -1;
	public int priority = -1;

	byte[] data = new byte[0];
	private int pos;

	/**
	 * Appends at the end; the real class writes at the cursor, overwriting.
	 */
	public void write(byte[] b) throws IOException {
		byte[] d = new byte[data.length + b.length];
		System.arraycopy(data, 0, d, 0, data.length);
		System.arraycopy(b, 0, d, data.length, b.length);
		data = d;
	}

	public int getMessageLength() throws IOException {
		return data.length;
	}

	public void readFully(byte[] b) throws IOException {
		if (pos + b.length > data.length)
			throw new EOFException();
		System.arraycopy(data, pos, b, 0, b.length);
		pos += b.length;
	}

	/** copies descriptor and data of the given message into this one, ready to be read */
	void copyFrom(MQMessage m) {
		messageId = m.messageId;
		correlationId = m.correlationId;
		replyToQueueName = m.replyToQueueName;
		persistence = m.persistence;
		expiry = m.expiry;
		priority = m.priority;
		data = m.data;
		pos = 0;
	}
}
