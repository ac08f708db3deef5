/*
 * Stand-in for IBM MQ classes for Java (com.ibm.mq.allclient), interface com.ibm.mq.constants.CMQC:
 * only the constants the project and the other stand-in classes use, with IBM's values.
 */
package com.ibm.mq.constants;

public interface CMQC {
	int MQOO_INPUT_AS_Q_DEF = 1;
	int MQOO_OUTPUT = 16;
	int MQPMO_NEW_MSG_ID = 64;
	int MQGMO_WAIT = 1;
	int MQMO_MATCH_CORREL_ID = 2;
	int MQCC_FAILED = 2;
	int MQRC_CONNECTION_BROKEN = 2009;
	int MQRC_HCONN_ERROR = 2018;
	int MQRC_NO_MSG_AVAILABLE = 2033;
	int MQRC_NOT_OPEN_FOR_INPUT = 2037;
	int MQRC_NOT_OPEN_FOR_OUTPUT = 2039;
}
