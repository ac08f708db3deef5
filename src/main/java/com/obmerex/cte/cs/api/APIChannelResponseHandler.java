/*
 * Writes the HTTP reply for an API action flow. processReply sets returnCode in the flow context
 * to -1 with errorMsg when the context holds a CTEException value, or to 0 otherwise, and then
 * renders the flow's RepFmt format over that context; without a format the body is just OK or
 * ERROR. A failure while building or sending the reply falls back to handleException, which writes
 * ERROR followed by the exception text.
 */
package com.obmerex.cte.cs.api;

import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.cs.html.HtmlChannelResponseHandler;
import com.obmerex.mci.base.MCIActionFlow;
import com.obmerex.util.crypt.Base64;

import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public class APIChannelResponseHandler extends HtmlChannelResponseHandler {

  public void handleException(ChannelEntity channelEntity, Exception e) {
    HttpServletResponse response = (HttpServletResponse) channelEntity.getChannelResponse();
    try
    {
      // The body is ERROR joined with the exception's toString, so it includes the exception class
      // name; the content length is taken from the same string's default-charset bytes.
      String result = "ERROR" + e;
      response.setContentLength(result.getBytes().length);
      OutputStream out = response.getOutputStream();
      out.write(result.getBytes());
      out.flush();
    }catch (Exception ee)
    {
      // If the response cannot be written, the original exception, not the write failure, is
      // traced.
      Trace.trace("->API", "H", "E", "", e.toString());
    }
  }

  public void processReply(ChannelEntity channelEntity, MCIActionFlow operation) {

    try {
      HttpServletResponse response = (HttpServletResponse) channelEntity.getChannelResponse();

      TranFailException tranFailException = (TranFailException)channelEntity.getActionFlowContext().getValueAt("CTEException");
      if(tranFailException != null){
      	  channelEntity.getActionFlowContext().setValueAt("returnCode","-1");
          channelEntity.getActionFlowContext().setValueAt("errorMsg",tranFailException.getDisplayMessage());
      }else{
          channelEntity.getActionFlowContext().setValueAt("returnCode","0");
      }
      String result = null;


      FormatElement fmtElement = operation.getFormat("RepFmt");
      result = "OK";
      if(tranFailException != null){
    	  result = "ERROR";
      }
      // The format output replaces the OK or ERROR text, so the body then carries whatever the
      // format renders, such as the returnCode and errorMsg set above.
      if(fmtElement != null) {
      	result = (String) fmtElement.format(channelEntity.getActionFlowContext());
      }
	  Base64 base64 = new Base64();

      // The content length is computed from the same byte encoding that is written below.
      response.setContentLength(result.getBytes().length);
      OutputStream out = response.getOutputStream();
      // A write failure is ignored here and the stream is still flushed.
      try {
	        out.write(result.getBytes());
      } catch (Exception ecc) {
      }
      out.flush();
    } catch (Exception e) {
      handleException(channelEntity, e);
    }
  }
}
