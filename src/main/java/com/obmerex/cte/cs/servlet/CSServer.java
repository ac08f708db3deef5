package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.CSSessionTimeoutEvent;
import com.obmerex.cte.base.session.CSSessionTimeoutListener;
import com.obmerex.cte.base.session.MultiChannelSessionThread;

import org.w3c.dom.Node;

/**
 * Client/server service that runs the session management thread and dispatches
 * timeout events to the registered listeners.
 */
public class CSServer extends Service
{
  /**
   * Stays -1 until persistentFrom parses a value.
   */
  private long inactivityClientTimeout = -1;

  /**
   * Milliseconds between session checks; 60000 is one minute.
   */
  private long timeBetweenSessionCheck = 60000;

  /** 0 once the server is initiated */
  private int serverStatus = -1;

  private MultiChannelSessionThread sessionManager = null;

  private CSSessionTimeoutListener aSessionTimeoutListener = null;

  private StatemachineTimeoutListener aStatemachineTimeoutListener = null;

  /**
   * adds a timeout listener
   */
  public void addCSSessionTimeoutListener(CSSessionTimeoutListener listener)
  {
    // Only one listener is kept. A later call replaces the earlier one, and null removes it.
    aSessionTimeoutListener = listener;
  }

  /**
   * adds a timeout listener
   */
  public void addStatemachineTimeoutListener(StatemachineTimeoutListener listener)
  {
    // Only one listener is kept. A later call replaces the earlier one, and null removes it.
    aStatemachineTimeoutListener = listener;
  }

  /**
   * fires a session timeout event
   * 
   * @see com.obmerex.cte.base.session.CSSessionTimeoutEvent
   */
  public void fireCSSessionTimeoutEvent(CSSessionTimeoutEvent evt)
  {
    // With no listener registered, the event is dropped.
    if (aSessionTimeoutListener != null)
      aSessionTimeoutListener.handleCSSessionTimeoutEvent(evt);
  }

  /**
   * fires a statemachine timeout event
   * 
   * @see StatemachineTimeoutEvent
   */
  public void fireStatemachineTimeoutEvent(StatemachineTimeoutEvent evt)
  {
    if (aStatemachineTimeoutListener != null)
      aStatemachineTimeoutListener.handleStatemachineTimeoutListener(evt);
  }

  /**
   * @return the inactivity client timeout
   */
  public long getInactivityClientTimeout()
  {
    return inactivityClientTimeout;
  }

  /**
   * @return the server status
   */
  private int getServerStatus()
  {
    return serverStatus;
  }

  /**
   * create an object from an XML node
   * 
   * @param aNode
   *            the XML node
   * @return the object persisted from the node
   */
  public Object persistentFrom(Node aNode) throws CTEException
  {
    getNodeAttributeValue(aNode, "id");
    // read the inactivityClientTimeout
    String sessionTimeOut = getNodeAttributeValue(aNode, "inactivityClientTimeout");
    // read the timeBetweenSessionCheck
    String sessionCheck = getNodeAttributeValue(aNode, "timeBetweenSessionCheck");
    try
    {
      // Both values are parsed in one try block, so if inactivityClientTimeout fails to parse,
      // timeBetweenSessionCheck keeps its default too. Integer.parseInt rejects null and anything
      // outside int range, even though the fields are long.
      inactivityClientTimeout = Integer.parseInt(sessionTimeOut);
      timeBetweenSessionCheck = Integer.parseInt(sessionCheck);
    } catch (Exception e)
    {
      // keep the default values
    }
    return super.persistentFrom(aNode);
  }

  /**
   * Initiates the server. this method starts the session manager thread.
   */
  public void initiateServer()
  {
    // if the server is already initiated then flag an error
    if (getServerStatus() == 0)
    {
      String msg = "Error: Server was already initiated";
      String tid = Configs.getTID();
      Trace.trace(CTPKey.COMPID, "M", "T", tid, msg);
      System.out.println("Server was already initiated");
      return;
    }
    // set up the server
    String msg = "Information: Initiating server...";
    String tid = Configs.getTID();
    Trace.trace(CTPKey.COMPID, "M", "T", tid, msg);

    // The interval is read only here, so changing it after the server is initiated does not affect
    // the running thread.
    sessionManager = new MultiChannelSessionThread(timeBetweenSessionCheck);
    sessionManager.start();
    msg = "Information: Initiated session management thread";
    tid = Configs.getTID();
    Trace.trace(CTPKey.COMPID, "M", "T", tid, msg);

    // The status is set only after the thread has started, so if starting throws, the status stays
    // -1 and a later call tries again.
    setServerStatus(0);
    msg = "Information: Server initiated";
    tid = Configs.getTID();
    Trace.trace(CTPKey.COMPID, "M", "T", tid, msg);
  }

  /**
   * @return if the server is started
   */
  public boolean isServerStart()
  {
    if (getServerStatus() == 0)
    {
      return true;
    } else
    {
      return false;
    }
  }

  /**
   * Set the serverStatus.
   * 
   * @param serverStatus
   *            The serverStatus to set
   */
  private void setServerStatus(int serverStatus)
  {
    this.serverStatus = serverStatus;
  }

  /**
   * terminates the server. This will stop the <CODE>MultiChannelSessionThread</CODE>.
   */
  public void terminate() throws CTEException
  {
    if (sessionManager != null)
    {
      // serverStatus is not reset here, so after terminate isServerStart still returns true and
      // initiateServer will not start a new thread.
      sessionManager.stopThread();
      sessionManager = null;
    }
  }

  /**
   * Get the textual representation of <CODE>this</CODE> object.
   * 
   * @return a string ,representing the textual representation of <CODE>this</CODE>
   *         object
   */
  public String toString()
  {
    return super.toString();
  }

  /**
   * Get the value of the time between session check attribute represents milliseconds.
   * 
   * @return a long, semantics are round time between session check
   */
  public long getTimeBetweenSessionCheck()
  {
    return timeBetweenSessionCheck;
  }
}
