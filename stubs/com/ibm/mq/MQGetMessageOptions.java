/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq.allclient), class com.ibm.mq.MQGetMessageOptions.
 */
package com.ibm.mq;

public class MQGetMessageOptions {
	public int options;
	/** milliseconds to wait with MQGMO_WAIT */
	public int waitInterval;
	/**
	 * Starts at 0; the real default matches message and correlation id.
	 */
	public int matchOptions;
}
