/*
 * Reads an XML request body into flat name/value elements, picks an operation and a reply format
 * by the transaction code found among them, and writes back the formatted reply. parseRequestData
 * reads the body and hands it to parseXML. doPost then looks up the operation and format names in
 * the tranmap bundle, copies each parsed element into the operation's context, runs the operation
 * with that context and prints the formatted reply. The context is closed after a successful run,
 * and unchained and closed after a failure.
 */
package com.obmerex.cte.cs.xml;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.cs.servlet.CSReqServlet;
import com.obmerex.mci.base.MCIActionFlow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Server side servlet request handler
 */
public class XmlRequestServlet extends CSReqServlet {

  /**
   * Supplies the name of the field that holds the transaction code, and the keys "op" and "fmt"
   * followed by that code; a missing key makes getString throw, which doPost's outer catch
   * reports.
   */
  private static ResourceBundle resResources =
      ResourceBundle.getBundle("tranmap");

  public KeyedCollection parseRequestData(HttpServletRequest req)
      throws Exception {

    KeyedCollection kcRequest;
    req.getContentLength();
    StringBuffer msg = new StringBuffer();
    String line = null;
    BufferedReader in = req.getReader();
    // readLine drops line terminators, so a body sent over several lines is joined with nothing
    // between the lines.
    while ((line = in.readLine()) != null) {
      msg.append(line);
    }
    kcRequest = parseXML(msg.toString());

    return kcRequest;
  }

  /**
   * get the field defined in XML
   */
  private KeyedCollection parseXML(String message) throws Exception {

    int startPos = 0; //the start position tag of the message
    int endPos = 0; //the end position tag of the message
    int startIndex = 0; //the start position tag of the real message
    int endIndex = 0; //the end position tag of the real message
    KeyedCollection kColl = new KeyedCollection();
    // Scans for each '<', takes the text up to the next '>' as the name and the text up to the
    // next "</" as the value; for example "<a>1</a><b>2</b>" yields a=1 and b=2.
    for (startPos = 0; startPos <= message.length(); startPos++) {
      if (message.startsWith("<", startPos) == true) {
        startIndex = message.indexOf(">", startPos);
        endIndex = message.indexOf("</", startIndex);
        endPos = message.indexOf(">", endIndex);
        DataElement df = new DataElement();
        String dfName = message.substring(startPos + 1, startIndex);
        df.setName(dfName);
        try {
          // When no "</" follows, endIndex is -1 and substring throws, so the element is still
          // added, with an empty value.
          df.setValue(message.substring(startIndex + 1, endIndex));
        }
        catch (Exception e) {
          df.setValue("");
        }

        kColl.addElement(df);
        // Jumps to the '>' that closes the end tag; the loop increment then moves past it to look
        // for the next element.
        startPos = endPos;
      }
    }
    return kColl;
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
      KeyedCollection reqData = parseRequestData(request);
      String tranFieldName = resResources.getString("tranFieldName");
      // With a code of 1001 the lookups below use the keys "op1001" and "fmt1001".
      String tranCode = (String) reqData.getValueAt(tranFieldName);
      String opName = resResources.getString("op" + tranCode);
      String repFormat = resResources.getString("fmt" + tranCode);
      MCIActionFlow operation = null;
      String repStr = null;
      Context opCtx = null;
      try {
        operation = MCIActionFlow.readObject(opName);
        opCtx = Context.readObject(operation.getActionFlowContext());

        int cnt = reqData.getElementCount();
        for (int i = 0; i < cnt; i++) {
          DataElement tmpData = (DataElement) reqData.getElementAt(i);
          try {
            // Fields the context already defines are overwritten; for a name it lacks, setValueAt
            // throws CTEObjectNotFoundException and the parsed element itself is added.
            opCtx.setValueAt(tmpData.getName(), tmpData.getValue());
          }
          catch (CTEObjectNotFoundException ex) {
            opCtx.addElement(tmpData);
          }
        }

        operation.execute(opCtx);
        FormatElement format = (FormatElement) FormatElement.readObject(
            repFormat);
        repStr = (String) format.format(opCtx);
        opCtx.close();
      }
      catch (Exception ee) {
        // Unchain and close each have their own catch, so a failure in one does not skip the
        // other, and the original error is then rethrown.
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
      // Failures are only printed to standard output; nothing is written to the response, because
      // the writer is used only after a reply string was built.
      System.out.println("Fail:" + ee.getMessage());
    }
  }

}
