package com.obmerex.cte.cs.xml;

import com.obmerex.cte.base.CTEActionFlow;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEObjectExistException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;
import com.obmerex.cte.cs.servlet.CSReqServlet;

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
public class SimpleXmlRequestServlet extends CSReqServlet {

    /**
     * Prefix that marks every trace line written by this servlet.
     */
    String tag = "[C:XML]";
    /**
     * Loaded once when the class loads, so a missing "tranmap" bundle fails class initialization.
     * The bundle must define "tranFieldName".
     */
    private static ResourceBundle resResources = ResourceBundle.getBundle("tranmap");
    /**
     * Request the data from request.
     * 
     * @param req HttpServletRequest
     * @return StringBuffer
     * @throws Exception
     */
    public StringBuffer getRequestData(HttpServletRequest req) throws Exception {
        req.getContentLength();
        StringBuffer msg = new StringBuffer();
        String line = null;
        BufferedReader in = req.getReader();
        // readLine drops line terminators, so the lines are joined with no separator and any
        // newlines inside values are lost.
        while ((line = in.readLine()) != null) {
            msg.append(line);
        }
        return msg;
    }
    /**
     * Translate the StringBuffer to a KeyedCollection
     * 
     * @param msg StringBuffer
     * @return KeyedCollection
     * @throws Exception
     */
    public KeyedCollection parseRequestData(StringBuffer msg) throws Exception {
        return parseXML(msg.toString());
    }
    /**
     * Parse the XML to KeyedCollection
     * 
     * @param message
     * @return KeyedCollection
     * @throws Exception
     */
    private KeyedCollection parseXML(String message) throws Exception {

        int endPos = 0; //the end position tag of the message
        int startIndex = 0; //the start position tag of the real message
        int endIndex = 0; //the end position tag of the real message
        KeyedCollection kColl = new KeyedCollection();
        // Flat scan: each "<" opens a field named up to the next ">", and its value runs to the
        // next "</". For example "<a>1</a><b>2</b>" gives a=1 and b=2. A "<" with no later ">"
        // makes substring throw outside the try.
        for (int startPos = 0; startPos <= message.length(); startPos++) {
            if (message.startsWith("<", startPos) == true) {
                startIndex = message.indexOf(">", startPos);
                endIndex = message.indexOf("</", startIndex);
                endPos = message.indexOf(">", endIndex);
                DataElement df = new DataElement();
                String dfName = message.substring(startPos + 1, startIndex);
                df.setName(dfName);
                // When no "</" follows, substring throws and the value becomes "".
                try {
                    df.setValue(message.substring(startIndex + 1, endIndex));
                } catch (Exception e) {
                    df.setValue("");
                }

                kColl.addElement(df);
                // Jumps to the closing ">"; the loop's increment then steps past it.
                startPos = endPos;
            }
        }
        return kColl;
    }

    /* (no javadoc comments)
     * @see javax.servlet.http.HttpServlet#service(HttpServletRequest, HttpServletResponse)
     */
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // Every HTTP method is routed to doPost.
        this.doPost(request, response);
    }

    /* (non Java-doc)
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        try {
            CTEActionFlow operation = null;
            String repStr = null;
            try {
                //read in request StringBuffer request
                StringBuffer msg = getRequestData(request);

                //get the transcode from request field named tranFieldName
                String tranFieldName = resResources.getString("tranFieldName");
                // The transaction code is taken from the raw text, before any unformatting.
                String tranCode = getTranCode(tranFieldName, msg.toString());

                // The code names the action flow to load. That flow must define the formats
                // "XMLReqFmt" and "XMLRepFmt".
                operation = (CTEActionFlow) CTEActionFlow.readObject(tranCode);

                FormatElement reqFmt = (FormatElement) operation.getFormat("XMLReqFmt");

                //unformat request StringBuffer into CTE Context
                reqFmt.unformat(msg.toString(), operation);

                //时间戳
                trace(operation, "Begin");

                //Excecute the created CTE operation object
                operation.execute();

                FormatElement format = (FormatElement) operation.getFormat("XMLRepFmt");

                trace(operation, "End");
                // The reply is formatted only after execute and the "End" trace have finished.
                repStr = (String) format.format(operation);
            } catch (Exception ee) {
                // Rethrown so that the finally block releases the flow first and the outer catch
                // then logs the failure.
                throw ee;
            } finally {
                // If readObject failed, operation is null; the resulting exception is swallowed.
                // Each release step has its own try, so close still runs when unchain fails.
                try {
                    operation.unchain();
                } catch (Exception e) {
                }
                try {
                    operation.close();
                } catch (Exception e) {
                }
            }
            // The reply is written only on success. On any failure nothing is written and the
            // message goes to standard output.
            response.setContentType("text/html; charset=" + CTEConstance.getCharSet(true));
            PrintWriter out = response.getWriter();
            out.println(repStr);
            out.flush();
            out.close();
        } catch (Exception ee) {
            System.out.println("Fail:" + ee.getMessage());
        }
    }

    /**
     * get transaction code from message, according to field name which is the xml tag name
     * of the field
     * 
     * @param tranFieldName
     * @param message
     * @return 
     */
    private String getTranCode(String tranFieldName, String message) {
        // Only the first occurrence of the tag is used. For example, with field name "tc",
        // "<tc>S1</tc>" gives startIndex 4, endIndex 6 and the code "S1".
        String begTag = "<" + tranFieldName + ">";
        String endTag = "</" + tranFieldName + ">";
        String tranCode = "";
        //param is xml format
        if (message.startsWith("<")) {
            int startIndex = message.indexOf(begTag) + begTag.length();
            int endIndex = message.indexOf(endTag, startIndex);
            // Throws when the closing tag is absent.
            tranCode = message.substring(startIndex, endIndex);
        }

        return tranCode;
    }

    /**
     * Writes a timestamped trace line with the operation's context.
     * 
     * @param operation
     * @param msgTitle
     * @throws CTEObjectExistException
     * @throws CTEBizRuleException
     */
    private void trace(CTEActionFlow operation, String msgTitle)
        throws CTEObjectExistException, CTEBizRuleException {
        // Keeps only the milliseconds within the current second (0–999). For example, 1234567 ms
        // gives 567. The value is not zero-padded, so 5 ms prints as "5".
        long t = System.currentTimeMillis();
        t = t % 1000;
        FormatElement element = null;
        String frmtName = "pdemofmt";
        String fmtMsg = "";
        try {
            // If the "pdemofmt" format cannot be read, the trace falls back to dumping the whole
            // keyed collection.
            element = (FormatElement) FormatElement.readObject(frmtName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (element != null) {
            try {
                fmtMsg = String.valueOf(element.format(operation.getContext()));
                Trace.trace(
                    tag,
                    "M",
                    "I",
                    Configs.getTID(),
                    ":"
                        + CTEConstance.getCurrentTime("yyyyMMdd HH:mm:ss ")
                        + t
                        + ":"
                        + msgTitle
                        + " "
                        + fmtMsg);
            } catch (CTEObjectNotFoundException e1) {
                // When formatting fails, the stack trace is printed and no trace line is written.
                e1.printStackTrace();
            }

        } else {
            Trace.trace(
                tag,
                "M",
                "I",
                Configs.getTID(),
                ":"
                    + CTEConstance.getCurrentTime("yyyyMMdd HH:mm:ss ")
                    + t
                    + ":"
                    + msgTitle
                    + " "
                    + operation.getContext().getKeyedCollection().toString());
        }
    }
}
