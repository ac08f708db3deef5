package com.obmerex.cte.cs.html;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.mci.base.ServerFlow;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides utility functions to the servlet.
 * There are is a set of static functions in the class.
 *
 */
public class RequestValidationServices {

  /**
   * Keys have the form sessionId + "." + pageId and are shared by all sessions.
   */
  private static Hashtable pendingRequestTable = new Hashtable();
  /**
   * Milliseconds. Zero turns duplicate aging off, and a missing or unparsable setting leaves it at
   * zero.
   */
  private static long ageLimit = 0;

  static {
// The minimum time that the server will not respond to duplicate requests for,
// the 'age limit for duplicate requests'.
// To turn off duplicate request warnings, set this property to zero.
// This can be set with the 'HTMLClient.minRequestResubmitTime' setting.
    try {
        String ms = (String)Configs.getSettings().getValueAt("HTMLClient.minRequestResubmitTime");
        ageLimit = Long.parseLong(ms);
    } catch (Exception e) {}
  }



  /**
   * Write a DataField into the Context
   *
   * @param context  context to add element to
   * @param fieldName  the name to use for the new element
   * @param value  the data value of the new element name
   * @exception Exception if the field can not be added
   **/
  public static void addFieldTo(Context context, String fieldName, Object value) throws Exception
  {
      DataField datafield = new DataField();
      datafield.setName(fieldName);
      datafield.setValue(value);
      context.addElement(datafield);
  }


  /**
   * Record a pending request to respond to any duplicate request later.
   * Add it to the pending request table.
   *
   * @param sessionId  The current session ID.
   * @param pageId  the page ID of the request.
   * @param dseServerOperation  The server operation class processing the request.
   * @param chEnt The channel entity associated with this request.
   * @return   true if the request was not already pending
   **/
  public static boolean addPendingRequest(String sessionId, String pageId, ServerFlow dseServerOperation, ChannelEntity chEnt)  {
// if this _is_ a duplicate, unique stays false.
    boolean unique = false;
    // Example: session "S1", page "7" gives key "S1.7". A null session id gives "null.7".
    String requestTableKey = sessionId + "." + pageId;
    HtmlRequestData dupHandlerObj=null;
    // The check and the put share one lock, so two identical concurrent submissions cannot both be
    // treated as unique.
    synchronized (pendingRequestTable) {
    Object o = pendingRequestTable.get(requestTableKey);
    if (o == null) {
// it is not a duplicate, set unique and add to table
      unique = true;
      dupHandlerObj = new HtmlRequestData();
      pendingRequestTable.put(requestTableKey, dupHandlerObj);
    }
    }
// Add the calling page ID to the request so duplicate checks can be done
// without the calling page ID being sent as an additional URL parameter
    try {
// use standard servlet attributes to save the last page ID,
// use the channel entity channel request as an HttpServletRequest object.
      HttpServletRequest req = (HttpServletRequest)chEnt.getChannelRequest();
      // Set for duplicates too, so later duplicate checks know the calling page.
      req.setAttribute("dse_callingPageId", pageId);
    } catch (Exception e) {
    }

    return unique;
  }


    public static void beginAgingRequest(Context context) throws CTEException {
      String sessionId = (String)context.getValueAt("dse_sessionId");
      String callingPageId = (String) context.getValueAt("dse_callingPageId");
      beginAgingRequest(sessionId, callingPageId);
    }


  /**
   * Set the 'time of operation completion' to the current time-stamp so that the
   * request can 'age'.
   *
   * @param sessionId  The session make the request
   * @param callingPageId  the page ID of the request
   * @exception CTEException  declared for callers
   **/
  public static void beginAgingRequest(String sessionId, String callingPageId) throws CTEException {

    String requestTableKey = sessionId + "." + callingPageId;
    HtmlRequestData dupHandlerObj = (HtmlRequestData)pendingRequestTable.get(requestTableKey);
    // With no age limit the entry is dropped at once, so the same page can be submitted again
    // right away.
    if (ageLimit==0) {
// we don't care about duplicates.  Remove the pending request now.
      deletePendingRequest(sessionId, callingPageId);
    } else {
      // The completion time starts the aging window. The entry stays until it is older than
      // ageLimit.
      if (dupHandlerObj != null)
        dupHandlerObj.operCompleteTime = new Date(System.currentTimeMillis());
    }

  }


  /**
   * Remove pending request entry from the table.
   *
   * @param sessionId Session ID, used to form part of the cache key
   * @param pageId Page ID, used to form part of the cache key
   * @return whether the request was actually removed or not
   **/
  protected static boolean deletePendingRequest(String sessionId, String pageId)
  {
    boolean deleted = false;

    String requestTableKey = sessionId + "." + pageId;
    HtmlRequestData dupHandlerObj = (HtmlRequestData)pendingRequestTable.remove(requestTableKey);
    if (dupHandlerObj != null)
        deleted = true;
    return deleted;
  }


  /**
   * This method gets the next page number for the current session.  It
   * should only be called when there are no duplicates of the last page -
   * usually at the end of an operation.
   *  First time : dse_pageId is copied into dse_lastPageIdProcessed.
   *  Next time :  dse_lastPageIdProcessed is incremented
   * <P>The sessionID is used to get the current context.</P>

   * @param sessionId  the Session ID associated with the current context
   * @return  the next pageID
   **/
  public static String getNextPageId(String sessionId) {
      // Example: dse_lastPageIdProcessed "5" gives "6". If that field is absent and dse_pageId is
      // "3", the field is added as "3" and then set to "4". If both are absent, the result is "1".
      // Failing to get the session context returns "0".
      int nextPageId  = 0;
// get the current context from the current session
      try {
          Context context = MultiChannelSessionManager.getCurrentContextForSession(sessionId);
// get the pageId and increment.
          try {
              nextPageId = Integer.valueOf((String)context.getValueAt("dse_lastPageIdProcessed")).intValue();
          } catch (Exception e) {
// extract the page ID from the current context
              try {
                  nextPageId = Integer.valueOf((String)context.getValueAt("dse_pageId")).intValue();
              } catch (Exception e2) {}
                 addFieldTo(context, "dse_lastPageIdProcessed", String.valueOf(nextPageId));
          }
          nextPageId += 1;
          context.setValueAt("dse_lastPageIdProcessed", String.valueOf(nextPageId));
      } catch (Exception e) {}
      return String.valueOf(nextPageId);
  }


  /**
   * Was a request in the pending request table, and one the same as this request?
   *
   * @param sessionId The Session ID is the first part of the cache key
   * @param pageId  The Page ID is the second part of the cache key
   * @return  whether this is a duplicate
   **/
  public static boolean isRequestAging(String sessionId, String pageId) {
      boolean dupAged = false;
      // Expired entries are purged first, so only entries inside the window can match.
      removeExpiredRequests();
      String requestTableKey = sessionId + "." + pageId;
      HtmlRequestData dupHandlerObj = (HtmlRequestData)pendingRequestTable.get(requestTableKey);
      if (dupHandlerObj != null) {
          // the operation completed, check if it completed within the age limit
          if ((dupHandlerObj.operCompleteTime != null) && (dupHandlerObj.operCompleteTime.getTime() > System.currentTimeMillis() - ageLimit))
              dupAged = true;
      }
      return dupAged;
  }

  /**
   * Was a request in the pending request table, and one the same as this request?
   *
   * @param sessionId The Session ID is the first part of the cache key
   * @param pageId  The Page ID is the second part of the cache key
   * @return  whether this is a duplicate
   **/
  public static boolean isRequestPending(String sessionId, String pageId) {
      boolean pendingOrAged = false;
      String requestTableKey = sessionId + "." + pageId;
      HtmlRequestData dupHandlerObj = (HtmlRequestData)pendingRequestTable.get(requestTableKey);

// Remove expired entries
      try {
          // A missing entry throws NullPointerException here, which is ignored. The entry then
          // counts as not pending.
          if ((dupHandlerObj.operCompleteTime != null) && (dupHandlerObj.operCompleteTime.getTime() < System.currentTimeMillis() - ageLimit)) {
              pendingRequestTable.remove(requestTableKey);
              dupHandlerObj = null;
          }
      } catch (Exception e) {}

      if (dupHandlerObj != null) {
// the request is pending while its operation has not completed
          if (dupHandlerObj.operCompleteTime == null)
              pendingOrAged = true;
      }
      return pendingOrAged;
  }


  /**
   * Remove expired requests from the table.
   **/
  private static void removeExpiredRequests() {
// expire old requests
      Hashtable localHT = pendingRequestTable;  // hold table copy.
      try {
          // Iterates over a copy so removals do not disturb the enumeration. Each entry is re-read
          // from the live table, and one already removed throws inside the ignored catch.
          localHT = (Hashtable) pendingRequestTable.clone();
      } catch (Exception e) { }

      Enumeration oldRequests = localHT.keys();
      while (oldRequests.hasMoreElements()) {
          try {
              String requestKey = (String)oldRequests.nextElement();
              HtmlRequestData dupHandlerObj = (HtmlRequestData) pendingRequestTable.get(requestKey);
              if (dupHandlerObj.operCompleteTime != null) {
                  Date expiredDate = new Date(System.currentTimeMillis() - ageLimit);
                  if (dupHandlerObj.operCompleteTime.before(expiredDate))
                      pendingRequestTable.remove(requestKey);
              }
          } catch (Exception e) { }
      }
  }


    /**
     * Set the minimum time until a request no longer caught by the duplicate request handler
     *
     * @param newAgeLimit time in milliseconds that lets duplicate requests through to be handled normally
     */
    public static void setAgeLimit(int newAgeLimit) {
        // beginAgingRequest reads the value at call time, so setting zero stops aging for
        // operations that finish later.
        ageLimit = newAgeLimit;
    }

}
