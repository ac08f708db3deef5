/*
 * Wraps one MQ queue manager handle with an in-use flag; the flag's getter and setter are
 * synchronized so threads checking and marking the connection see a consistent value.
 */
package com.obmerex.cte.services.mq;

import com.ibm.mq.MQQueueManager;

public class QManagerConnection {

    private MQQueueManager qmanager = null;
    private boolean isInUse = false;

    public synchronized boolean getIsInUse() {
        return isInUse;
    }

    public MQQueueManager getQManager() {
        return qmanager;
    }

    public synchronized void setIsInUse(boolean inUse) {
        isInUse = inUse;
    }

    public void setMQQueueManager(MQQueueManager qm) {
        this.qmanager = qm;
    }

}
