/*
 * Borrows a pooled CICSConnection, runs one request through it and hands the connection back to
 * the pool.
 */
package com.obmerex.cte.services.cics;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;

/**
 * CICS访问服务: 从名为cicsResourceName的CICSResource池取连接, 发送请求并返回应答;
 * 通讯失败返回null
 */
public class CICSAccessService extends Service {

  public String sendAndReceive(String cicsResourceName, String msg, long timeout, Context context) {
    CICSResource pool = null;
    CICSConnection connection = null;
    try {
      pool = (CICSResource) context.getService(cicsResourceName);
      connection = pool.getPoolService();
      if (connection == null) {
        Trace.trace(CICSResource.COMPID, "H", "E", getName(), "no free connection in " + cicsResourceName);
        return null;
      }
      return connection.sendAndReceive(msg, timeout);
    } catch (Exception e) {
      // On failure the gateway is closed before release, so the next call on this connection opens
      // a fresh gateway.
      Trace.trace(CICSResource.COMPID, "H", "E", getName(), CTEConstance.getExceptionStackMsg(e));
      if (connection != null)
        connection.ccClose();
      return null;
    } finally {
      // Release happens in finally, including on the error path, but only when a connection was
      // obtained.
      if (connection != null)
        pool.releasePoolService(connection);
    }
  }
}
