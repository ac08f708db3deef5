package com.obmerex.cte.services.mq;

import com.obmerex.cte.base.TranFailException;

/**
 * Every connection taken from getMQConnection is expected back through releaseMQConnection.
 */
public interface MQConnectionPool {
    /**
     * Returns an established connection for the given MQ resource.
     */
    public abstract MQConnectionImp getMQConnection(String resourceID) throws TranFailException;

    /**
     * Releases a connection obtained from getMQConnection.
     */
    public abstract void releaseMQConnection(MQConnectionImp p_mqc);
}
