/*
 * Connection pool for one queue manager, using connection settings inherited from QManagerDef.
 * getQManagerConnection hands out the first connection not marked in use, or opens a new client
 * connection while fewer than maxCons exist. Both methods are synchronized, so two callers never
 * receive the same connection. A global counter in CTEConstance goes up for each new connection
 * and down on removal.
 */
package com.obmerex.cte.services.mq;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.TranFailException;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 一个队列管理器的连接池: 空闲连接复用, 不足时新建, 最多maxCons个
 */
public class QManagerConnectionManager extends QManagerDef {

    int maxCons = 10;

    private Vector connections = new Vector();

    public synchronized QManagerConnection getQManagerConnection() throws MQException, TranFailException {
        for (int i = 0; i < connections.size(); i++) {
            QManagerConnection con = (QManagerConnection) connections.elementAt(i);
            if (!con.getIsInUse()) {
                con.setIsInUse(true);
                return con;
            }
        }
        // With the default of 10, a request made while all ten connections are busy fails with
        // TranFailException.
        if (connections.size() >= maxCons) {
            throw new TranFailException(
                "ECCMQConnectionPool005",
                "QManagerConnectionManager.getQManagerConnection()",
                "No free connection to QManager [" + qmanagerName + "], maxConnections " + maxCons,
                "");
        }
        Hashtable props = new Hashtable();
        props.put("hostname", hostName);
        props.put("port", Integer.valueOf(port));
        props.put("channel", channelName);
        props.put("CCSID", Integer.valueOf(charSet));
        props.put("transport", "MQSeries Client");
        QManagerConnection con = new QManagerConnection();
        con.setMQQueueManager(new MQQueueManager(qmanagerName, props));
        con.setIsInUse(true);
        connections.addElement(con);
        CTEConstance.mqConnectionNumPlus();
        return con;
    }

    public synchronized void removeQManagerConnection(QManagerConnection con) {
        // The counter and the disconnect run only if the connection was in this pool, so removing
        // it twice lowers the count once; disconnect errors are ignored.
        if (connections.removeElement(con)) {
            CTEConstance.mqConnectionNumReduce();
            try {
                con.getQManager().disconnect();
            } catch (Exception e) {
            }
        }
    }
}
