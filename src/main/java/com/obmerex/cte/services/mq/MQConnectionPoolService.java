/*
 * Loads MQ resource and queue manager definitions from a service XML node, hands out open MQ
 * connections for a resource, and takes them back. persistentFrom fills two tables: resources
 * keyed by resourceID and queue manager definitions keyed by queue manager name. getMQConnection
 * finds a resource, then uses the resource's queue manager name to find the definition. It opens a
 * connection through that definition, and releaseMQConnection closes it and frees it again. A
 * shared in-use counter in CTEConstance goes up on each successful get and down on each successful
 * release. executeCommand and getServiceStatus serve the service monitor.
 */
package com.obmerex.cte.services.mq;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.ServiceMonitorInterface;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;
import com.ibm.mq.MQException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MQConnectionPoolService extends Service implements MQConnectionPool, ServiceMonitorInterface {
    // MQ resources keyed by resourceID
    private Hashtable mqResources;

    // queue manager definitions keyed by queue manager name
    private Hashtable qmanagers;

    /**
     * Both constructors start with empty tables, so a lookup before persistentFrom has run finds
     * no resource and fails with ECCMQConnectionPool001.
     */
    public MQConnectionPoolService() {
        mqResources = new Hashtable();
        qmanagers = new Hashtable();
    }

    /**
     * @param name
     */
    public MQConnectionPoolService(String name) throws IOException {
        super(name);
        mqResources = new Hashtable();
        qmanagers = new Hashtable();
    }

    /**
     * buid MQResource from xml node
     * @param aNode
     */
    private void addMQResource(Node aNode) {
        // Attributes may come in any order. The resource object is put into the table as soon as
        // resourceID is seen, and later attributes still reach the cached entry because it is the
        // same object. An element without resourceID is built but never cached. A repeated
        // resourceID replaces the earlier entry.
        MQResource mqResource = new MQResource();
        NamedNodeMap attrMap = aNode.getAttributes();
        int attrCount = attrMap.getLength();
        for (int i = 0; i < attrCount; i++) {
            Node attrNode = attrMap.item(i);
            String attrName = attrNode.getNodeName().trim();
            String attrValue = attrNode.getNodeValue();

            if (attrName.equals("resourceID")) {
                mqResource.setResourceID(attrValue);

                // cache it;
                mqResources.put(attrValue, mqResource);
            } else if (attrName.equals("QMgrName")) {
                mqResource.setQManagerName(attrValue);
            } else if (attrName.equals("hostName")) {
                mqResource.setHostName(attrValue);
            } else if (attrName.equals("port")) {
                // A non-numeric port or charSet throws NumberFormatException from new Integer,
                // which ends the whole persistentFrom call.
                mqResource.setPort(new Integer(attrValue));
            } else if (attrName.equals("sendToQ")) {
                mqResource.setSendToQ(attrValue);
            } else if (attrName.equals("replyToQ")) {
                mqResource.setReplyToQ(attrValue);
            } else if (attrName.equals("charSet")) {
                mqResource.setCharSet(new Integer(attrValue));
            } else if (attrName.equals("replyToQOpenOptions")) {
                mqResource.setReplyToQOpenOptions(attrValue);
            } else if (attrName.equals("sendToQOpenOptions")) {
                mqResource.setSendToQOpenOptions(attrValue);
            } else if (attrName.equals("PutMessageOptions")) {
                mqResource.setPutMessageOptions(attrValue);
            } else if (attrName.equals("GetMessageOptions")) {
                mqResource.setGetMessageOptions(attrValue);
            } else if (attrName.equals("timeout")) {
                mqResource.setTimeOut(attrValue);
            }
        }
    }

    /**
     * buid QManager from xml node
     * @param aNode
     */
    private void addQManager(Node aNode) {
        // The definition is cached only after all attributes are read, under the trimmed QMgrName,
        // so a QManager element needs that attribute. A repeated name replaces the earlier
        // definition. Attributes other than the six listed are ignored.
        QManagerConnectionManager qmanagerDef = new QManagerConnectionManager();
        NamedNodeMap attrMap = aNode.getAttributes();
        int len = attrMap.getLength();
        for (int i = 0; i < len; i++) {
            Node attrNode = attrMap.item(i);
            String nodeName = attrNode.getNodeName().trim();
            String nodeVale = attrNode.getNodeValue();

            if (nodeName.equals("QMgrName")) {
                qmanagerDef.qmanagerName = nodeVale;
            } else if (nodeName.equals("hostName")) {
                qmanagerDef.hostName = nodeVale;
            } else if (nodeName.equals("port")) {
                qmanagerDef.port = new Integer(nodeVale);
            } else if (nodeName.equals("channel")) {
                qmanagerDef.channelName = nodeVale;
            } else if (nodeName.equals("charSet")) {
                qmanagerDef.charSet = new Integer(nodeVale);
            } else if (nodeName.equals("maxConnections")) {
                qmanagerDef.maxCons = new Integer(nodeVale);
            }
        }
        // cache it;
        qmanagers.put(qmanagerDef.qmanagerName.trim(), qmanagerDef);
    }

    /**
     * Returns an established connection for the given resource;
     * "-1" selects any configured resource.
     * @param resourceID
     * @return MQConnectionImp
     */
    public MQConnectionImp getMQConnection(String resourceID) throws TranFailException {

        MQResource resource = null;
        // "-1" takes whichever key the Hashtable enumeration yields first. That order follows
        // hashing, not the order of the XML, so with several resources the choice is not fixed by
        // the file.
        if (resourceID.equals("-1")) {
            if (!mqResources.isEmpty()) {
                String key = (String) (mqResources.keys()).nextElement();
                resource = (MQResource) mqResources.get(key);
            }
        } else {
            resource = (MQResource) mqResources.get(resourceID.trim());
        }
        if (resource == null) {
            throw new TranFailException(
                "ECCMQConnectionPool001",
                "MQConnectionPool.getMQConnection(String)",
                "MQ Resource [" + resourceID + "]not found in file dsesrvce.xml",
                "");
        }
        // Resources and queue managers are linked only here, by trimmed name, so their order in
        // the XML does not matter. If no definition matches, qdf is null and the method falls
        // through to ECCMQConnectionPool002.
        QManagerConnectionManager qdf = (QManagerConnectionManager) qmanagers.get(resource.getQManagerName().trim());

        //---------------------------------------------------------------------------------
        // get connection
        //---------------------------------------------------------------------------------
        if (resource != null && qdf != null) {

            MQConnectionImp mqConnection = null;
            try {
                // The queue manager connection comes from the definition and is then opened with
                // the resource's settings. The in-use counter is raised only after
                // establishConnection and setTimeout have both succeeded.
                mqConnection = new MQConnectionImp(qdf.getQManagerConnection(), resource);
                mqConnection.establishConnection();
                mqConnection.setTimeout(resource.timeOut);
                
                CTEConstance.mqInUseNumPlus();
                return mqConnection;
            } catch (MQException mqe) {
                // For a broken connection, the cached queue manager connection is dropped so it is
                // not handed out again. This happens only if MQConnectionImp was already built; a
                // failure inside getQManagerConnection leaves nothing to remove.
                if (mqe.reasonCode == MQException.MQRC_CONNECTION_BROKEN) {
                    // delete this connection from cache;
                    if (mqConnection != null)
                        qdf.removeQManagerConnection(mqConnection.getQManagerConnection());
                    Trace.trace("->MQ", "H", "E", this.getName(), "MQConnection was brocken down: " + mqe.getMessage());
                    CTEConstance.sendMessageToMonitor(
                        " Wraning connection to QManager:[" + qdf.qmanagerName + "was broken down!");

                    throw new TranFailException(
                        "ECCMQConnectionPool003",
                        "MQConnectionPool.getMQConnection(String)",
                        mqe.getMessage(),
                        CTEConstance.getExceptionStackMsg(mqe));
                } else {
                    throw new TranFailException(
                        "ECCMQConnectionPool004",
                        "MQConnectionPool.getMQConnection(String)",
                        mqe.getMessage(),
                        CTEConstance.getExceptionStackMsg(mqe));
                }

            } catch (TranFailException ee) {
                // Rethrown as is, so the general Exception handler below does not wrap it again as
                // ECCMQConnectionPool004.
                throw ee;
            } catch (Exception e) {
                throw new TranFailException(
                    "ECCMQConnectionPool004",
                    "MQConnectionPool.getMQConnection(String)",
                    e.getMessage(),
                    CTEConstance.getExceptionStackMsg(e));
            }
        }

        throw new TranFailException(
            "ECCMQConnectionPool002",
            "MQConnectionPool.getMQConnection(String)",
            "MQ Resource [" + resourceID + "]not found in file dsesrvce.xml",
            "");

    }

    /* (non-Javadoc)
     * @see com.obmerex.cte.base.PersistentInterface#persistentFrom(org.w3c.dom.Node)
     */
    public Object persistentFrom(Node aNode) throws CTEException {

        // Only element children named MQResource or QManager are read; any other child is skipped.
        // The base class then reads the node for its own settings.
        NodeList childNodes = aNode.getChildNodes();
        int childNodeCount = childNodes.getLength();
        for (int i = 0; i < childNodeCount; i++) {
            Node nextNode = childNodes.item(i);
            if (CTEConstance.isElementNode(nextNode)) {
                if (nextNode != null && nextNode.getNodeName().trim().equals("MQResource")) {
                    this.addMQResource(nextNode);
                } else if (nextNode != null && nextNode.getNodeName().trim().equals("QManager")) {
                    this.addQManager(nextNode);
                }
            }
        }
        super.persistentFrom(aNode);
        return null;
    }

    /**
     * Closes the connection and marks its queue manager connection as free.
     * @param connection
     */
    public void releaseMQConnection(MQConnectionImp connection) {
        try {
            // The queue manager connection is fetched before closeConnection so it can still be
            // marked free afterwards. If closing throws, the in-use flag and the counter are left
            // unchanged. The failure is reported to the monitor and the trace instead of being
            // thrown to the caller.
            QManagerConnection mqConnection = connection.getQManagerConnection();
            connection.closeConnection();

            mqConnection.setIsInUse(false);
            CTEConstance.mqInUseNumReduce();
            
        } catch (Exception e) {

            CTEConstance.sendMessageToMonitor(
                "Warnning: can't free the MQConnection!\n" + "Exception: " + e.getMessage());
            Trace.trace("Warnning: can't free the MQConnection!\n" + "Exception: " + e.getMessage());
        }
    }

    /* (non-Javadoc)
     * @see com.obmerex.cte.base.ServiceMonitorInterface#executeCommand(java.util.Hashtable)
     */
    public String executeCommand(Hashtable hParams) {
        String ctrl;

        try {
            // A missing cmd makes ctrl null, and the NullPointerException becomes "fail". An
            // unknown command, and also "release", change nothing and still return "OK".
            ctrl = (String) hParams.get("cmd");
            if (!ctrl.equalsIgnoreCase("release")) {
                if (ctrl.equalsIgnoreCase("enable"))
                    this.setEnable(true);
                else if (ctrl.equalsIgnoreCase("disable"))
                    this.setEnable(false);
                else if (ctrl.equalsIgnoreCase("reset")) {
                    // For example, maxConnections " 10 " is trimmed and parsed to 10, then set on
                    // every queue manager definition. If the key is missing, String.valueOf gives
                    // "null", parsing fails, and the result is "fail".
                    Integer maxCons = new Integer(String.valueOf(hParams.get("maxConnections")).trim());
                    for (Enumeration en = qmanagers.elements(); en.hasMoreElements();) {
                        ((QManagerConnectionManager) en.nextElement()).maxCons = maxCons;
                    }
                }
            }
            return "OK";
        } catch (Exception e) {
            return "fail";
        }
    }

    /* (non-Javadoc)
     * @see com.obmerex.cte.base.ServiceMonitorInterface#getServiceStatus()
     */
    public Vector getServiceStatus() {
        Vector ve = new Vector();
        // Returns null only when both tables are empty. If only resources exist, the vector holds
        // just the count "0".
        if (this.mqResources.isEmpty() && qmanagers.isEmpty())
            return null;

        int count = 0;
        if (!qmanagers.isEmpty()) {
            // Only the first definition that the enumeration yields is reported. Each field adds
            // four entries: key, display label, value, and a yes/no flag. maxConnections is the
            // only one flagged yes, and it is the field that the reset command changes.
            QManagerConnectionManager qdf = (QManagerConnectionManager) qmanagers.elements().nextElement();
            ve.add("Channel");
            ve.add("通道名称");
            ve.add(qdf.channelName);
            ve.add("no");
            ve.add("hostName");
            ve.add("主机地址");
            ve.add(qdf.hostName);
            ve.add("no");
            ve.add("port");
            ve.add("监听端口号");
            ve.add(String.valueOf(qdf.port));
            ve.add("no");
            ve.add("charSet");
            ve.add("字符集");
            ve.add(String.valueOf(qdf.charSet));
            ve.add("no");
            ve.add("maxConnections");
            ve.add("最大连接数");
            ve.add(String.valueOf(qdf.maxCons));
            ve.add("yes");
            count += 5;
        }
        // The group count goes in front: one queue manager gives "5" followed by 20 entries, 21 in
        // all.
        ve.add(0, String.valueOf(count));
        return ve;
    }
}
