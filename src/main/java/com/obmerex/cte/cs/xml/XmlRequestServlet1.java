/*
 * Runs one fixed operation for every request: the raw body is unformatted into the operation's
 * context by its "XMLReqFmt" format, the operation runs, and its "XMLRepFmt" format builds the
 * reply string that is printed to the response. The context is closed after success, and unchained
 * and closed after a failure.
 */
package com.obmerex.cte.cs.xml;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.cs.servlet.CSReqServlet;
import com.obmerex.mci.base.MCIActionFlow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Server side servlet request handler
 */
public class XmlRequestServlet1 extends CSReqServlet {

  public String parseRequestData(HttpServletRequest req) throws Exception {
    req.getContentLength();
    StringBuffer msg = new StringBuffer();
    String line = null;
    BufferedReader in = req.getReader();
    // readLine drops line terminators, so the returned string has the lines joined with nothing
    // between them.
    while ((line = in.readLine()) != null) {
      msg.append(line);
    }
    return msg.toString();
  }  

  /* (no javadoc comments)
   * @see javax.servlet.http.HttpServlet#service(HttpServletRequest, HttpServletResponse)
   */
  protected void service(HttpServletRequest request,
                         HttpServletResponse response)
      throws ServletException, IOException {
    // Every HTTP method, not only POST, is routed to doPost.
    this.doPost(request, response);
  }

  /* (non Java-doc)
   * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
   */
  protected void doPost(HttpServletRequest request,
                        HttpServletResponse response)
      throws ServletException, IOException {
    try {
      MCIActionFlow operation = null;
      String repStr = null;
      Context opCtx = null;
      try {
        // The action flow name is fixed and does not depend on any request content.
        operation = MCIActionFlow.readObject("S300000");
        opCtx = Context.readObject(operation.getActionFlowContext());
        
        FormatElement reqFmt  = (FormatElement) operation.getFormat("XMLReqFmt");
        // The request format fills the context directly from the raw body, so field names come
        // from the format definition.
        reqFmt.unformat(parseRequestData(request),opCtx);
        
        operation.execute(opCtx);
        FormatElement format = (FormatElement) operation.getFormat("XMLRepFmt");
        repStr = (String) format.format(opCtx);
        opCtx.close();
      }
      catch (Exception ee) {
        // Each cleanup step has its own catch so one failing does not skip the other; the original
        // error is then rethrown.
        try {
          opCtx.unchain();
        }
        catch (Exception e) {
        }
        try {
          opCtx.close();
        }
        catch (Exception e) {
        }
        throw ee;
      }
      response.setContentType("text/html; charset=" +
                              CTEConstance.getCharSet(true));
      PrintWriter out = response.getWriter();
      out.println(repStr);
      out.flush();
      out.close();
    }
    catch (Exception ee) {
      System.out.println("Fail:" + ee.getMessage());
    }
  }

}
