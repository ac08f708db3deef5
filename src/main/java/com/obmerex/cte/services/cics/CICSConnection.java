/*
 * Calls a CICS program synchronously through a CICS Transaction Gateway, opening the gateway on
 * first use and keeping it until closed. Requests and replies travel in a fixed-size COMMAREA.
 * Shared counters in CTEConstance track open gateways and connections marked in use. A pool can
 * clone a configured connection; a clone copies the settings but starts with no gateway and not in
 * use.
 */
package com.obmerex.cte.services.cics;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.ibm.ctg.client.ECIRequest;
import com.ibm.ctg.client.JavaGateway;

import org.w3c.dom.Node;

/**
 * CICSResource池中的一个连接: 经CICS Transaction Gateway(ECI)调用CICS程序.
 * 属性: url, port(网关), server(CICS区域), program, commareaLength
 */
public class CICSConnection extends Service {

  String url;
  int port = 2006;
  String server;
  String program;
  int commareaLength = 1024;

  private JavaGateway gateway;
  private boolean inUse = false;

  public Object persistentFrom(Node aNode) throws CTEException {
    super.persistentFrom(aNode);
    url = getNodeAttributeValue(aNode, "url");
    server = getNodeAttributeValue(aNode, "server");
    program = getNodeAttributeValue(aNode, "program");
    if (getNodeAttributeValue(aNode, "port") != null)
      port = Integer.parseInt(getNodeAttributeValue(aNode, "port").trim());
    if (getNodeAttributeValue(aNode, "commareaLength") != null)
      commareaLength = Integer.parseInt(getNodeAttributeValue(aNode, "commareaLength").trim());
    return null;
  }

  /**
   * 发送COMMAREA调用程序, 返回程序写回的COMMAREA内容
   */
  public String sendAndReceive(String msg, long timeout) throws Exception {
    if (gateway == null) {
      gateway = new JavaGateway(url, port);
      // Counted only when a gateway is actually created; ccClose decrements the count.
      CTEConstance.cicsConnectionNum++;
    }
    byte[] commarea = new byte[commareaLength];
    byte[] data = msg.getBytes();
    // The message is cut to commareaLength bytes; the rest of the area stays zero-filled.
    System.arraycopy(data, 0, commarea, 0, Math.min(data.length, commareaLength));
    ECIRequest request = new ECIRequest(ECIRequest.ECI_SYNC, server, null, null, program, null,
        commarea, commareaLength, ECIRequest.ECI_NO_EXTEND, 0);
    // The timeout is given in milliseconds and passed to ECI in whole seconds, truncated, so 2500
    // ms becomes 2.
    request.setECITimeout((short) (timeout / 1000));
    int rc = gateway.flow(request);
    if (rc != ECIRequest.ECI_NO_ERROR)
      throw new CTEException("CICS call failed", "CICSConnection.sendAndReceive()",
          "program " + program + " on " + server + ", ECI return code " + rc);
    int len = 0;
    // The reply ends at the first zero byte or at the end of the area, e.g. "OK" followed by zeros
    // gives "OK".
    while (len < commareaLength && request.Commarea[len] != 0)
      len++;
    return new String(request.Commarea, 0, len);
  }

  public boolean isOffline() {
    return gateway == null;
  }

  public boolean isFree() {
    return !inUse;
  }

  public synchronized void setInUse(boolean inUse) {
    // The shared in-use counter moves only on a real change of state, so repeated calls with the
    // same flag do not skew it.
    if (this.inUse != inUse)
      CTEConstance.inUsedcicsConnectionNum += inUse ? 1 : -1;
    this.inUse = inUse;
  }

  public void ccClose() {
    if (gateway != null) {
      try {
        gateway.close();
      } catch (Exception e) {
        Trace.trace(CICSResource.COMPID, "H", "W", getName(), "close gateway: " + e);
      }
      // Clearing the gateway lets the next sendAndReceive reopen it and keeps a second ccClose
      // from decrementing the count again.
      gateway = null;
      CTEConstance.cicsConnectionNum--;
    }
  }

  public CICSConnection cloneCICSConnection() {
    CICSConnection c = new CICSConnection();
    c.setName(getName());
    c.url = url;
    c.port = port;
    c.server = server;
    c.program = program;
    c.commareaLength = commareaLength;
    return c;
  }

  public void terminate() {
    ccClose();
  }
}
