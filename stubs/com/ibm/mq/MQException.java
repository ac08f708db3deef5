/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq.allclient), class com.ibm.mq.MQException:
 * completion and reason code of a failed MQ call.
 */
package com.ibm.mq;

import com.ibm.mq.constants.CMQC;

public class MQException extends Exception implements CMQC {
	public int completionCode;
	public int reasonCode;

	/**
	 * Ignores source, unlike real MQException.
	 */
	public MQException(int completionCode, int reasonCode, Object source) {
		super("MQJE001: Completion Code '" + completionCode + "', Reason '" + reasonCode + "'.");
		this.completionCode = completionCode;
		this.reasonCode = reasonCode;
	}
}
