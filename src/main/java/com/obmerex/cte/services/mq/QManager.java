/*
 * Holds an MQ queue manager handle alongside a name and in-use flag, exposing only the handle.
 */
package com.obmerex.cte.services.mq;

import com.ibm.mq.MQQueueManager;

public class QManager {

    private String qmanagerName = "";
    private MQQueueManager qmanager = null;
    private boolean isInUse = false;

    public MQQueueManager getQManager() {
        return qmanager;
    }

}
