/*
 * Mutable settings for one MQ resource: queue manager name, host, port, request and reply queues,
 * and the numeric options for opening queues and for putting and getting messages. The option and
 * timeout setters take strings and parse them as integers.
 */
package com.obmerex.cte.services.mq;

import com.ibm.mq.constants.CMQC;

/**
 * MQ资源定义: 所用队列管理器, 发送队列/应答队列及其打开选项, 放/取消息选项, 接收超时(ms)
 */
public class MQResource {

    String resourceID;
    String qmanagerName = "";
    String hostName;
    int port;
    String sendToQ;
    String replyToQ;
    int charSet;
    /**
     * By default the reply queue opens for input as defined on the queue and the request queue for
     * output. Each put gets a new message id, and each get waits.
     */
    int replyToQOpenOptions = CMQC.MQOO_INPUT_AS_Q_DEF;
    int sendToQOpenOptions = CMQC.MQOO_OUTPUT;
    int putMessageOptions = CMQC.MQPMO_NEW_MSG_ID;
    int getMessageOptions = CMQC.MQGMO_WAIT;
    /**
     * Receive timeout in milliseconds.
     */
    int timeOut = 15000;

    public String getQManagerName() {
        return qmanagerName;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public void setQManagerName(String qmanagerName) {
        this.qmanagerName = qmanagerName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSendToQ(String sendToQ) {
        this.sendToQ = sendToQ;
    }

    public void setReplyToQ(String replyToQ) {
        this.replyToQ = replyToQ;
    }

    public void setCharSet(int charSet) {
        this.charSet = charSet;
    }

    /**
     * Surrounding spaces are trimmed before parsing; a non-numeric value throws
     * NumberFormatException and leaves the old option in place.
     */
    public void setReplyToQOpenOptions(String options) {
        replyToQOpenOptions = Integer.parseInt(options.trim());
    }

    public void setSendToQOpenOptions(String options) {
        sendToQOpenOptions = Integer.parseInt(options.trim());
    }

    public void setPutMessageOptions(String options) {
        putMessageOptions = Integer.parseInt(options.trim());
    }

    public void setGetMessageOptions(String options) {
        getMessageOptions = Integer.parseInt(options.trim());
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = Integer.parseInt(timeOut.trim());
    }
}
