/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq.allclient), class com.ibm.mq.MQPutMessageOptions.
 */
package com.ibm.mq;

public class MQPutMessageOptions {
	public int options;
}
