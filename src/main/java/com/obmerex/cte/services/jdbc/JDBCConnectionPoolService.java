/*
 * Keeps a table of ConnectionManager pools keyed by resource ID, built from the JDBCResource child
 * elements of the service's configuration node. persistentFrom fills the table and publishes this
 * instance as CTEConstance.JDBCPool. Callers then take connections with getConnection, which hands
 * them out with auto-commit off, and give each back through releaseConnection under the same
 * resource name; releaseConnection rolls back uncommitted work before returning the connection to
 * its pool. reset and terminate reset every pool and empty the table, and terminate also clears
 * the global reference. getServiceStatus and executeCommand report on and control whichever pool
 * the table enumerates first.
 */
package com.obmerex.cte.services.jdbc;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.ServiceMonitorInterface;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.util.database.ConnectionManager;

import java.io.IOException;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.jdbc.driver.OracleConnection;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JDBCConnectionPoolService extends Service
    implements JDBCConnectionPool, ServiceMonitorInterface {

  // 数据库资源列表
  private Hashtable JDBCResources = new Hashtable();

  public JDBCConnectionPoolService() {
    super();
  }

  public JDBCConnectionPoolService(String aServiceName) throws IOException {
    super(aServiceName);
  }

  /**
   * 向jdbcResources添加 ConnectionManager对象
   *
   */
  private void addJDBCResource(DBResource aResource) {
    // Limits are set on the manager after construction, straight from the parsed DBResource
    // fields, before it becomes visible in the table.
    ConnectionManager cm =
        new ConnectionManager(
            aResource.driverName,
            aResource.dbURL,
            aResource.dbUserName,
            aResource.dbPassword);
    cm.setIdleTimeOut(aResource.idleTimeOut);
    cm.setConnectionTimeOut(aResource.connectionTimeOut);
    cm.setMaxDBCon(aResource.maxConnection);
    cm.setCheckInterval(aResource.getCheckInterval());
    cm.setValidationSQL(aResource.getValidationSql());
    JDBCResources.put(aResource.resourceName, cm);
  }

  /**
   * @see ServiceMonitorInterface#reset()
   */
  public void reset() {
    // 关闭所有连接池的连接
    if (JDBCResources == null || JDBCResources.isEmpty())
      return;
    // Each pool is reset on its own, and an exception from one is swallowed so the remaining pools
    // are still reset.
    Enumeration e = JDBCResources.keys();
    while (e.hasMoreElements()) {
      try {
        ConnectionManager cm = (ConnectionManager) JDBCResources.get(e.nextElement());
        cm.reset();
      }
      catch (Exception e1) {
      }
    }
    try {
      // Once the table is empty, getConnection reports every resource as not found until
      // persistentFrom runs again.
      JDBCResources.clear();
    }
    catch (Exception e1) {
    }
  }

  /**
   * 从连接池获取定义的数据源连接对象
   *
   * @param aResourceName 数据源名
   * @return Connection
   * @throws TranFailException
   */
  public Connection getConnection(String aResourceName) throws TranFailException {
    // A disabled service (see the "disable" command in executeCommand) refuses every request
    // before the table is consulted.
    if (!this.isEnable())
      throw new TranFailException(
          "JDBCConnectionPoolService001",
          "JDBCConnectionConnectionPoolService.getConnection(String)",
          "该服务不可用",
          null);
    ConnectionManager cm = (ConnectionManager) JDBCResources.get(aResourceName);
    if (cm != null) {
      try {
        Connection connect = cm.getConnection();
        // Connections leave the pool in manual-commit mode, so the caller must commit;
        // releaseConnection rolls back whatever is left uncommitted.
        connect.setAutoCommit(false); 
        return connect;
      }
      catch (Exception e) {
        // A failure from the pool or from setAutoCommit is rethrown with the same code 001 as the
        // disabled case, carrying the original message and stack text.
        throw new TranFailException(
            "JDBCConnectionPoolService001",
            "JDBCConnectionConnectionPoolService.getConnection(String)",
            e.getMessage(),
            CTEConstance.getExceptionStackMsg(e));
      }
    }
    // Reached only when no pool is registered under the given name.
    throw new TranFailException(
        "JDBCConnectionPoolService002",
        "JDBCConnectionConnectionPoolService.getConnection(String)",
        "JDBC Resource[" + aResourceName + "] not found!",
        "");
  }

  /**
   * Returns null for an unknown ID instead of throwing.
   */
  public ConnectionManager getConnectionManager(String aResourceId) {
    ConnectionManager cm = (ConnectionManager) JDBCResources.get(aResourceId);
    return cm;
  }

  /**
   * 从配置节点读取服务定义信息
   *
   */
  public Object persistentFrom(Node aNode) throws CTEException {

    // The parent reads its own service settings from the node before the resources are parsed.
    super.persistentFrom(aNode);

    //DBResource 数据源对象
    DBResource dbResource;
    Node nextNode, aNextNode;
    NodeList childNodes, subNodesList;
    // 获取子节点列表
    childNodes = aNode.getChildNodes();
    //子节点个数
    int j = childNodes.getLength();
    // Only element children named JDBCResource are read; text nodes and other elements are
    // skipped.
    for (int k = 0; k < j; k++) {
      nextNode = childNodes.item(k);
      //判断节点类型
      if (CTEConstance.isElementNode(nextNode)) {
        // 是否是数据源
        if (nextNode != null
            && nextNode.getNodeName().trim().equals("JDBCResource")) {
          // 读DB Resource的属性(String name="",String value="")
          NamedNodeMap childAttrMap = nextNode.getAttributes();
          int len;
          //属性值，节点
          String attrValue;
          Node attrNode;
          //属性个数
          len = childAttrMap.getLength();
          //定义数据源对象
          dbResource = new DBResource();
          // Attributes are matched by exact name and unknown ones are ignored; the numeric ones go
          // through new Integer, so a non-numeric value throws NumberFormatException out of this
          // method.
          for (int i = 0; i < len; i++) {
            attrNode = childAttrMap.item(i);
            //获得属性名,属性值
            String attrName = attrNode.getNodeName().trim();
            attrValue = attrNode.getNodeValue();

            if (attrName.equals("resourceID"))
              dbResource.resourceName = attrValue;
            else if (attrName.equals("driverName"))
              dbResource.driverName = attrValue;
            else if (attrName.equals("dbURL"))
              dbResource.dbURL = attrValue;
            else if (attrName.equals("dbUserName"))
              dbResource.dbUserName = attrValue;
            else if (attrName.equals("dbPassword"))
              dbResource.dbPassword = attrValue;
            else if (attrName.equals("maxConnection"))
              dbResource.maxConnection = new Integer(attrValue);
            else if (attrName.equals("idleTimeOut"))
              dbResource.idleTimeOut = new Integer(attrValue);
            else if (attrName.equals("connectionTimeOut"))
              dbResource.connectionTimeOut = new Integer(attrValue);
            else if (attrName.equals("validationSQL"))
              dbResource.setValidationSql(attrValue);
            else if (attrName.equals("checkInterval"))
              dbResource.setCheckInterval(new Integer(attrValue));
          }
          // A JDBCResource element without a resourceID attribute is dropped without a pool being
          // built.
          if (dbResource.resourceName != null)
            addJDBCResource(dbResource);
        }
      }
    }

    // This instance is published as the process-wide pool even when no resource was read.
    CTEConstance.JDBCPool = this;
    return null;
  }

  /**
   * 释放与数据资源的，数据库连接
   *
   * @param aResourceName String 数据资源名
   * @param aConnection Connection 数据库连接
   */
  public void releaseConnection(String aResourceName, Connection aConnection) {
    // Open statements on Oracle connections are closed first; failures here and in rollback are
    // only printed to stderr, so the connection still reaches the pool.
    try {
      if (aConnection instanceof OracleConnection)
    	  ((OracleConnection) aConnection).close_statements();
            
    }
    catch (Throwable t) {
      System.err.println("close_statements(),Exception:" + t.getMessage());
    }
    try {
      // Undoes work the caller did not commit, since getConnection switched auto-commit off.
      aConnection.rollback();
    }
    catch (Throwable t) {
      System.err.println("rollback(),Exception:" + t.getMessage());
    }

    // The name must match the one used in getConnection so the connection returns to the pool that
    // issued it.
    ConnectionManager cm = (ConnectionManager) JDBCResources.get(aResourceName);
    cm.releaseConnection(aConnection);
  }

  /* (non-Javadoc)
   * @see ServiceMonitorInterface#getServiceStatus()
   */
  public Vector getServiceStatus() {

    // The result is a flat list of four-item records (key, label, value, editable flag) with the
    // record count "3" inserted at index 0, e.g. ["3", "poolDeep", label, "10", "yes", "maxConn",
    // ...]; null means no pool is configured.
    Vector ve = new Vector();
    if (JDBCResources.isEmpty())
      return null;
    Object key = JDBCResources.keys().nextElement();
    ConnectionManager cm = (ConnectionManager) JDBCResources.get(key);

    // poolDeep, the configured maximum, is marked "yes" because the "reset" command in
    // executeCommand can change it; the other two values are marked "no".
    ve.add("poolDeep");
    ve.add("缓冲池深度");
    ve.add(String.valueOf(new Integer(cm.getMaxDBCon())));
    ve.add("yes");

    ve.add("maxConn");
    ve.add("最大连接数");
    ve.add(String.valueOf(new Integer(cm.maxConnections)));
    ve.add("no");

    ve.add("currUseNum");
    ve.add("当前占用数");
    ve.add(String.valueOf(new Integer(cm.inUseConnections)));
    ve.add("no");
    ve.insertElementAt("3", 0);
    return ve;
  }

  /**
   * The "cmd" entry selects the action: release resets the first-enumerated pool, enable and
   * disable set the flag checked by getConnection, and reset sets that pool's maximum from the
   * "poolDeep" parameter; any other command returns "fail" and the known ones return "OK".
   */
  public String executeCommand(Hashtable hParams) {
    ConnectionManager cm =
        (ConnectionManager) JDBCResources.get(JDBCResources.keys().nextElement());
    Enumeration enu = hParams.keys();
    String ctrl = (String) hParams.get("cmd");
    if (ctrl.equalsIgnoreCase("release")) {
      //复位数据源
      cm.reset();
    }
    else if (ctrl.equalsIgnoreCase("enable")) {
      this.setEnable(true);
    }
    else if (ctrl.equalsIgnoreCase("disable")) {
      this.setEnable(false);
    }
    else if (ctrl.equalsIgnoreCase("reset")) {
      cm.setMaxDBCon((String) hParams.get("poolDeep"));
    }
    else
      return "fail";
    return "OK";
  }

  /**
   * Works on the instance published in CTEConstance.JDBCPool rather than on this one, resetting
   * each of its pools with errors ignored and then emptying its table.
   */
  public void terminate() throws CTEException {

    // 关闭所有连接池的连接
    JDBCConnectionPoolService cps = (JDBCConnectionPoolService) CTEConstance.JDBCPool;
    if (cps != null && cps.JDBCResources != null && !cps.JDBCResources.isEmpty()) {

      Enumeration e = cps.JDBCResources.keys();
      while (e.hasMoreElements()) {
        try {
          ConnectionManager cm =
              (ConnectionManager) cps.JDBCResources.get(e.nextElement());
          cm.reset();
        }
        catch (Exception ex) {
          // ignore
        }
      }

      try {
        cps.JDBCResources.clear();
      }
      catch (Exception e1) {
        // ignore
      }
    }
    // Cleared even when no pool was published or its table was empty, so later lookups of
    // CTEConstance.JDBCPool see no pool.
    CTEConstance.JDBCPool = null;
  }
}
