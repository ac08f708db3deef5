/*
 * Request/reply messaging over one pooled queue-manager connection, using the queue names and
 * options from an MQResource. establishConnection must run before send, receive or
 * closeConnection, because it opens both queues. A caller sends a request, keeps the returned
 * message id and passes it to receive, which waits for the reply whose correlation id matches.
 */
package com.obmerex.cte.services.mq;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;

/**
 * 一个MQ资源上的连接: 在池中队列管理器连接上打开资源的发送队列和应答队列;
 * send放请求消息(应答队列为资源的replyToQ)并返回消息ID, receive按相关ID(=请求消息ID)取应答
 */
public class MQConnectionImp {

    private QManagerConnection qmConnection;
    private MQResource resource;
    private MQQueue sendQueue;
    private MQQueue replyQueue;
    private int timeout;

    public MQConnectionImp(QManagerConnection qmConnection, MQResource resource) {
        this.qmConnection = qmConnection;
        this.resource = resource;
    }

    public void establishConnection() throws MQException {
        MQQueueManager qmanager = qmConnection.getQManager();
        sendQueue = qmanager.accessQueue(resource.sendToQ, resource.sendToQOpenOptions);
        replyQueue = qmanager.accessQueue(resource.replyToQ, resource.replyToQOpenOptions);
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public QManagerConnection getQManagerConnection() {
        return qmConnection;
    }

    public void closeConnection() throws MQException {
        sendQueue.close();
        replyQueue.close();
    }

    /**
     * @return 请求消息的消息ID
     */
    public byte[] send(MQMessage message) throws MQException {
        // Stamps the reply queue so the responder knows where to answer.
        message.replyToQueueName = resource.replyToQ;
        MQPutMessageOptions pmo = new MQPutMessageOptions();
        pmo.options = resource.putMessageOptions;
        sendQueue.put(message, pmo);
        // With the default put option MQPMO_NEW_MSG_ID, the queue manager fills in this id during
        // put.
        return message.messageId;
    }

    /**
     * 取相关ID为messageId的应答, 最多等待timeout毫秒(不大于0时用资源的超时)
     */
    public Object receive(byte[] messageId, long timeout) throws MQException {
        MQMessage message = new MQMessage();
        message.correlationId = messageId;
        MQGetMessageOptions gmo = new MQGetMessageOptions();
        gmo.options = resource.getMessageOptions;
        gmo.matchOptions = CMQC.MQMO_MATCH_CORREL_ID;
        // A non-positive timeout falls back to the value from setTimeout, which is 0 if that was
        // never called. If no matching message arrives in time, get throws MQException.
        gmo.waitInterval = (int) (timeout > 0 ? timeout : this.timeout);
        replyQueue.get(message, gmo);
        return message;
    }
}
