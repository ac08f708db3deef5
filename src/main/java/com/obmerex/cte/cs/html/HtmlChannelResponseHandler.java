/*
 * Renders transaction replies and errors back to a servlet-based HTML channel.
 * handleChannelResponse finds the operation context and gives the reply to a ChannelResponseBean
 * chosen by the RESType request value; if none is registered, processReplay_old streams a JPEG
 * chart, writes XML text, or dispatches to a JSP. Failures go to handleResponseException, which
 * prefers the bean's error handling and otherwise falls back to processException_old and then
 * handleException/handleError, which fill an HTML message template. When the transaction type is
 * 0, pruneSession runs after each response and removes the session if the context holds a
 * CTEException.
 */
package com.obmerex.cte.cs.html;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.base.session.CTECreateSessionException;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.cte.clientserver.CTEChannelResponseHandler;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.clientserver.ChannelResponseBean;
import com.obmerex.cte.clientserver.MultiChannelRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public class HtmlChannelResponseHandler extends CTEChannelResponseHandler {
	/**
	 * Dispatches to the page through the servlet context: an include when the pageInclude request
	 * value is "true" (any case), otherwise a forward. Any failure, including a forward after the
	 * response was committed, goes to handleResponseException.
	 */
	protected void forward(String page, ChannelEntity channelEntity) {
		try {
			HttpServletRequest httpRequest = (HttpServletRequest) channelEntity
					.getChannelRequest();
			HttpServletResponse httpResponse = (HttpServletResponse) channelEntity
					.getChannelResponse();
			HttpServlet servlet = (HttpServlet) channelEntity
					.getChannelAdaptor();
			ServletContext application = servlet.getServletConfig()
					.getServletContext();

			RequestDispatcher dispatcher = application
					.getRequestDispatcher(page);

			String include = "false";
			include = (String) channelEntity.getRequestValue("pageInclude");

			if (include != null && "true".equalsIgnoreCase(include)) {
				dispatcher.include(httpRequest, httpResponse);
			} else {
				dispatcher.forward(httpRequest, httpResponse);
			}
		} catch (Exception ex) {
			handleResponseException(channelEntity, ex);
		}
	}

	/**
	 * Same dispatch as forward, but failures go straight to handleException. processException_old
	 * uses this method; if it used handleResponseException, a failing error page could re-enter
	 * processException_old.
	 */
	protected void forward1(String page, ChannelEntity channelEntity) {
		try {
			HttpServletRequest httpRequest = (HttpServletRequest) channelEntity
					.getChannelRequest();
			HttpServletResponse httpResponse = (HttpServletResponse) channelEntity
					.getChannelResponse();
			HttpServlet servlet = (HttpServlet) channelEntity
					.getChannelAdaptor();
			ServletContext application = servlet.getServletConfig()
					.getServletContext();
			RequestDispatcher dispatcher = application
					.getRequestDispatcher(page);

			String include = "false";
			include = (String) channelEntity.getRequestValue("pageInclude");

			if (include != null && "true".equalsIgnoreCase(include)) {
				dispatcher.include(httpRequest, httpResponse);
			} else {
				dispatcher.forward(httpRequest, httpResponse);
			}
		} catch (Exception ex) {
			handleException(channelEntity, ex);
		}
	}

	/**
	 * 根据会话是否仍然存在生成返回链接或登录页地址，再输出错误信息。
	 */
	protected void handleException(ChannelEntity channelEntity, Exception ex) {
		Context sctx = null;
		String sid = null;
		HttpServletRequest httpServletRequest = (HttpServletRequest) channelEntity
				.getChannelRequest();
		// An invalid or expired session id makes the lookup throw or return nothing, so sctx stays
		// null and the session is treated as gone.
		sid = (String) channelEntity.getRequestValue("dse_sessionId");
		if (sid != null && sid.trim().length() != 0) {
			try {
				sctx = MultiChannelSessionManager.getCurrentContextForSession(sid);
			} catch (Exception ee) {}
		}
		String url = "";
		// A live session gets a history-back link. Otherwise the login URL is the context path
		// plus HTMLClient.homePage, or logon.jsp if the lookup throws. For example, context path
		// "/app" gives "/app/logon.jsp".
		if (sid != null && sctx != null) {
			url = "<p><a href='javascript:history.back(-1);'>返回</a></p>";
		} else {
			String homePage = "logon.jsp";
			try {
				homePage = (String) Configs.getSettings().getValueAt(
						"HTMLClient.homePage");
			} catch (Exception ee) {
			}
			url = httpServletRequest.getContextPath() + "/" + homePage;
		}
		// handleError picks its wording by whether url contains ".jsp", so the two url forms above
		// also choose between the timeout text and the plain error text.
		handleError(channelEntity, ex, url);
	}

	/**
	 * 系统处理过程出错后的错误信息，处理代码本身的问题
	 */
	protected void handleError(ChannelEntity channelEntity, Exception ex,
			String url) {
		TranFailException etf = null;
		boolean __logon = false;// 是否登录错误

		// Every input becomes a TranFailException. One passed in is used as is. Other exceptions
		// are wrapped as Sys001 with their message and stack text, and CTECreateSessionException
		// also sets the login-failure flag. A null exception becomes Sys002.
		if (ex != null) {
			if (ex instanceof TranFailException) {
				etf = (TranFailException) ex;
			} else {
				if (ex instanceof CTECreateSessionException) {
					__logon = true;
				}
				etf = new TranFailException("Sys001",
						"HtmlChannelResponseHandler.handleError",
						ex.getMessage(),
						CTEConstance.getExceptionStackMsg(ex), "");
			}
		} else {
			etf = new TranFailException("Sys002",
					"HtmlChannelResponseHandler.handleError", "系统未知错误", "",
					"");
		}

		// If the template file cannot be read, the page text is a "no file ... found." note. It
		// has no placeholders, so it is written out unchanged.
		String fileName = CTEConstance.genFilePath("ctphtm.msg");
		String msg = CTEConstance.getASCIIFileContent(fileName);

		if (msg == null) {
			msg = new StringBuffer("no file ").append(fileName).append(
					"found.").toString();
		}
		// 处理第一个定义点
		int idx = msg.indexOf("<$1>");
		if (idx != -1) {
			String newStr = new StringBuffer("错误编码：").append(escapeHtml(etf.getErrorCode()))
					.append("<br>").toString();
			if (__logon) {
				newStr = new StringBuffer(newStr).append(
						"错误信息：登录系统失败,请<a href='").append(url).append(
						"' target='_top'>重新尝试！</a></td><br>").toString();
			} else if (url.indexOf(".jsp") != -1) {
				newStr = new StringBuffer(newStr).append(
						"错误信息：您的会话已经超时,需要<a href='").append(url).append(
						"'  target='_top'>重新登录！</a></td><br>").toString();
			} else {
				// A blank display message is replaced with a generic busy/duplicate-submit notice.
				// The back link from handleException is then placed in its own table cell after
				// the message.
				String bddwInfo = etf.getDisplayMessage();
				if (bddwInfo == null || bddwInfo.trim().length() == 0) {
					bddwInfo = "交易系统忙或交易请求重复提交，请稍候再试！";
				}
				newStr = new StringBuffer(newStr).append(
						"错误信息：").append(escapeHtml(bddwInfo)).append("</td><br>")
						.toString();
				newStr = new StringBuffer(newStr).append(
						"<td width='64' valign='bottom'>").toString();
				newStr = new StringBuffer(newStr).append(url).toString();
				newStr = new StringBuffer(newStr).append(
						" </td></tr><tr> <br>").toString();
			}
			msg = new StringBuffer(msg.substring(0, idx)).append(newStr)
					.append(msg.substring(idx + 4)).toString();
		}
		// 处理第二个定义点
		idx = msg.indexOf("<$2>");
		if (idx != -1) {
			String newStr = new StringBuffer("出错位置：").append(
					escapeHtml(etf.getErrorLocation())).append("<br>").toString();
			newStr = new StringBuffer(newStr).append(
					"出错内容：").append(escapeHtml(etf.getErrorMsg())).append("<br>").toString();
			newStr = new StringBuffer(newStr).append(
					"出错堆栈：").append(escapeHtml(etf.getErrorStackMsg())).append("<br>")
					.toString();

			msg = new StringBuffer(msg.substring(0, idx)).append(newStr)
					.append(msg.substring(idx + 4)).toString();
		}
		handle(channelEntity, msg);
	}

	/**
	 * 将文本中的HTML/XML特殊字符转换为字符实体
	 */
	static String escapeHtml(String text) {
		// Null is returned as null rather than as an empty string. The extra 16 capacity leaves
		// room for a few entities. For example, "a<b" becomes "a&lt;b".
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 将信息输出到客户浏览器，没有应答对象时输出到标准错误流
	 */
	protected void handle(ChannelEntity channelEntity, String message) {

		// Without a response object, which happens outside a servlet call, the message goes only
		// to standard error.
		HttpServletResponse httpResponse = (HttpServletResponse) channelEntity
				.getChannelResponse();

		if (httpResponse != null) {
			// setContentType uses the per-system charset, but the call on the next line replaces
			// that header, so the charset from getCharSet(true) is the one sent.
			setContentType(channelEntity);
			httpResponse.setContentType(new StringBuffer("text/html; charset=")
					.append(CTEConstance.getCharSet(true)).toString());
			try {
				// The writer is closed after one message, so nothing else can be written to this
				// response. Write failures are ignored.
				PrintWriter out = httpResponse.getWriter();
				out.println(message);
				out.close();
			} catch (IOException ex) {
			}
		} else {
			PrintStream ps = System.err;
			ps.println("HtmlChannelResponseHandler:handleException():");
			ps.println(new StringBuffer("Exception message: ").append(message)
					.toString());
			ps.println("Exception stack trace:");
		}
	}

	/**
	 * 异常处理函数，优先交给ChannelResponseBean处理，否则按旧方式处理；
	 */
	public void handleResponseException(ChannelEntity channelEntity,
			Exception ex) {
		// Errors thrown by the bean or by the old path are not reported themselves.
		// handleException then reports the original exception ex instead.
		try {
			ChannelResponseBean res = getChannelResponseBean(channelEntity);
			if (res != null) {
				res.processErrorResponse(channelEntity, ex);
			} else {
				processException_old(channelEntity, ex);
			}
		} catch (Exception e) {
			handleException(channelEntity, ex);
		}
	}

	/**
	 * 输出XML错误信息，或转发到会话配置的错误页面
	 */
	public void processException_old(ChannelEntity channelEntity, Exception ex) {
		// 取得http参数
		HttpServletRequest httpRequest = (HttpServletRequest) channelEntity
				.getChannelRequest();
		HttpServletResponse httpResponse = (HttpServletResponse) channelEntity
				.getChannelResponse();

		// The exception is exposed as request attribute dse_exception so that the error page
		// reached through forward1 can show it.
		httpRequest.setAttribute("dse_exception", ex);
		try {
			String xmlRequest = (String) channelEntity
					.getRequestValue("xmlRequest");
			// XML clients get an <error> element with the escaped exception message instead of a
			// page. For a null exception the body is empty.
			if (xmlRequest != null && xmlRequest.equalsIgnoreCase("true")) {
				String responseMsg = "";
				if (ex != null) {
					responseMsg = new StringBuffer("<error>ErrorMessage:\n").append(escapeHtml(ex.getMessage())).append("</error>").toString();
				}
				if (responseMsg == null)
					responseMsg = "";
				setContentType(channelEntity);
				CTEConstance.printDebugeMsg(responseMsg);
				PrintWriter out = httpResponse.getWriter();
				out.println(responseMsg);
				out.flush();
				out.close();
				return;
			}
			// 从会话中取得Context
			Context context = null;
			String sid = null;
			// The session id comes from the dse_operCtx context when one is attached to the
			// request, otherwise from the dse_sessionId request attribute.
			context = (Context) httpRequest
					.getAttribute("dse_operCtx");
			if (context != null)
				sid = (String) context.getValueAt("dse_sessionId");
			else
				sid = (String) httpRequest
						.getAttribute("dse_sessionId");
			if (sid != null) {
				Context sctx = MultiChannelSessionManager
						.getCurrentContextForSession(sid);
				DataField field = (DataField) sctx
						.getElementAt("dse_jspBasePath");

				// systemId is read from the session context under the key named by
				// CTPKey.systemId, falling back to the request value under that key. It selects a
				// per-system error page setting.
				String systemId = "";
				try {
					systemId = (String) sctx.getValueAt((String) Configs
							.getSettings().getValueAt("CTPKey.systemId"));
				} catch (Exception ee) {
					systemId = (String) channelEntity
							.getRequestValue((String) Configs.getSettings()
									.getValueAt("CTPKey.systemId"));
				}

				if (systemId == null) {
					systemId = "";
				}
				// Error page = session JSP base path + setting "sessionCfg.errorPage" + systemId.
				// For example, base "/jsp/" with systemId "01" reads key "sessionCfg.errorPage01";
				// a value of "err.jsp" gives "/jsp/err.jsp".
				String imageName = new StringBuffer().append(field.getValue()).append((String) Configs.getSettings().getValueAt(new StringBuffer("sessionCfg.errorPage").append(systemId).toString())).toString();

				forward1(imageName, channelEntity);
			} else {
				// 会话已经结束
				handleException(channelEntity, ex);
			}
		} catch (Exception e) {
			// Any exception while finding the session or the error page falls back to the
			// template-based message built for the original exception.
			handleException(channelEntity, ex);
		}
	}

	/**
	 * 输出交易应答，出错时按异常处理，并在需要时清理会话
	 */
	public void handleChannelResponse(ChannelEntity channelEntity) {
		// 取得http参数
		HttpServletRequest httpRequest = (HttpServletRequest) channelEntity
				.getChannelRequest();
		try {
			Context context = channelEntity.getActionFlowContext();
			// The action-flow context is preferred; the request attribute covers requests where it
			// is not attached to the channel entity.
			if (context == null) {
				context = (Context) httpRequest
						.getAttribute("dse_operCtx");
			}
			// With no context, the exception stored in dse_typeException (possibly null) is
			// reported. A null can end as the Sys002 unknown-error message.
			if (context == null) {
				// 没有取到上下文环境
				CTEException ex = (CTEException) httpRequest
						.getAttribute("dse_typeException");
				this.handleResponseException(channelEntity, ex);
				return;
			}
			// The context is stored back on the request so that JSPs and processException_old find
			// it under dse_operCtx.
			httpRequest.setAttribute("dse_operCtx", context);

			ChannelResponseBean res = getChannelResponseBean(channelEntity);
			if (res != null) {
				res.processResponse(channelEntity);
			} else {
				processReplay_old(channelEntity);
			}
		} catch (Exception ex) {
			this.handleResponseException(channelEntity, ex);
		} finally {
			// Being in finally, pruning for transaction type 0 happens after success and failure
			// alike, once output is finished.
			if (channelEntity.getTrxType() == 0) {
				this.pruneSession(channelEntity);
			}
		}
	}

	/**
	 * 根据应答页面输出图形、XML应答，或转发到对应的JSP页面
	 */
	private void processReplay_old(ChannelEntity channelEntity)
			throws CTEException, Exception {
		// 取得http参数
		HttpServletRequest httpRequest = (HttpServletRequest) channelEntity
				.getChannelRequest();
		HttpServletResponse httpResponse = (HttpServletResponse) channelEntity
				.getChannelResponse();

		Context context = channelEntity.getActionFlowContext();
		if(context == null)
        {
        	context = (Context) httpRequest.getAttribute("dse_operCtx");	
        }
		String replyPageStr = null;

		// dse_replyPage is used first. If it is missing or blank, dse_errorPage is tried, so a
		// failed step that set only an error page is still routed.
		try {
			replyPageStr = (String) context
					.getValueAt("dse_replyPage");
		} catch (CTEException e) {
		}

		if (replyPageStr == null || replyPageStr.trim().length() == 0) {
			try {
				replyPageStr = (String) context
						.getValueAt("dse_errorPage");
			} catch (CTEException e) {
			}
		}
		// 处理图形回应，格式为 image:质量,图形数据名,宽,高
		if (replyPageStr != null
				&& replyPageStr.trim().toLowerCase().startsWith("image:")) {
			// The rest is split at three commas into quality, context field name, width and
			// height. For example, "image:0.8,chart1,400,300" writes the chart stored in "chart1"
			// as a JPEG at quality 0.8 and 400x300. A missing comma makes substring throw, and
			// handleChannelResponse turns that into the error path.
			replyPageStr = replyPageStr.trim().substring(6);
			int idx = replyPageStr.indexOf(",");
			String qStr = replyPageStr.substring(0, idx);
			replyPageStr = replyPageStr.substring(idx + 1);
			idx = replyPageStr.indexOf(",");
			String iStr = replyPageStr.substring(0, idx);
			replyPageStr = replyPageStr.substring(idx + 1);
			idx = replyPageStr.indexOf(",");
			String wStr = replyPageStr.substring(0, idx);
			String hStr = replyPageStr.substring(idx + 1);
			OutputStream op = httpResponse.getOutputStream();
			JFreeChart chart = (JFreeChart) context.getValueAt(iStr);
			ChartUtilities.writeChartAsJPEG(op, Float.parseFloat(qStr), chart,
					Integer.parseInt(wStr), Integer.parseInt(hStr));
			op.flush();
			op.close();
			return;
		}

		// 处理XML应答
		String xmlRequest = (String) channelEntity.getRequestValue("xmlRequest");
		if (xmlRequest != null && xmlRequest.equalsIgnoreCase("true")) {
			String responseMsg = null;
			try {
				// For XML replies the reply page is not a page: it names the context field whose
				// value is the XML text to send.
				responseMsg = (String) context.getValueAt(replyPageStr);
			} catch (Exception e) {
				responseMsg = "<error>ErrorMessage:not define reply page</error>";
			}
			if (responseMsg == null)
				responseMsg = "";
			// An empty reply is replaced by the code and display message of the CTEException held
			// in the context, or by a fixed "no response text" error.
			if (responseMsg.trim().length() == 0) {
				TranFailException ett = (TranFailException) context
						.getValueAt("CTEException");
				if (ett != null) {
					responseMsg = new StringBuffer("<error>ErrorCode:").append(
							escapeHtml(ett.getErrorCode())).append("\nErrorMessage:")
							.append(escapeHtml(ett.getDisplayMessage())).append("</error>")
							.toString();
				} else {
					responseMsg = "<error>ErrorMessage:no response text</error>";
				}
			}
			setContentType(channelEntity);
			CTEConstance.printDebugeMsg(responseMsg);
			PrintWriter out = httpResponse.getWriter();
			out.println(responseMsg);
			out.flush();
			out.close();
			return;
		}

		// 判断是否为无session请求
		boolean isNoSessionReq = false;
		try {
			String isNoSessionReqStr = (String) ((HttpServletRequest) channelEntity
					.getChannelRequest())
					.getAttribute("dse_NoSessionReq");
			if (isNoSessionReqStr != null
					&& "true".equals(isNoSessionReqStr)) {
				isNoSessionReq = true;
			}
		} catch (Exception ex) {
			isNoSessionReq = false;
		}

		String path = null;
		// Requests marked dse_NoSessionReq resolve the page against HTMLClient.filePath. A missing
		// setting is appended as the text "null" by String.valueOf.
		if (isNoSessionReq) {
			String basePath = (String) Configs.getSettings().getValueAt(
					"HTMLClient.filePath");
			path = new StringBuffer(String.valueOf(basePath)).append(replyPageStr).toString();
			if (path == null || path.trim().length() == 0) {
				path = (String) Configs.getSettings().getValueAt(
						"HTMLClient.homePage");
				path = new StringBuffer(String.valueOf(basePath)).append(path).toString();
			}
		} else {
			// 从当前会话中取得JSP基础路径
			String sid = (String) context
					.getValueAt("dse_sessionId");
			Context sctx = MultiChannelSessionManager
					.getCurrentContextForSession(sid);

			DataField field = (DataField) sctx
					.getElementAt("dse_jspBasePath");
			path = new StringBuffer(String.valueOf((String) field.getValue())).append(
					replyPageStr).toString();
			if (path == null || path.trim().length() == 0) {
				path = (String) Configs.getSettings().getValueAt(
						"HTMLClient.homePage");
				// 返回失败页面
				String systemId = "";
				try {
				systemId = (String)sctx.getValueAt((String) Configs
						.getSettings().getValueAt("CTPKey.systemId"));
				} catch (Exception ee){}
				
				path = (String) Configs.getSettings().getValueAt("sessionCfg.errorPage"+systemId);
				if (path == null || path.trim().length() == 0) {
					path = (String) Configs.getSettings().getValueAt(
							"HTMLClient.homePage");
					path = new StringBuffer(String.valueOf((String) field.getValue()))
							.append(path).toString();
				}
			}
		}
		forward(path, channelEntity);

	}

	/**
	 * 会话如果不再需要，必须立刻清理掉！
	 */
	private void pruneSession(ChannelEntity channelEntity) {
        /**
         * 交易出错时自动删除会话
         */
        if(channelEntity.getActionFlowContext() != null)
        try{
        	// Pruning happens only when the transaction left a CTEException in its context. A
        	// successful transaction of type 0 keeps its session.
        	Object oe = channelEntity.getActionFlowContext().getValueAt("CTEException");
        	if(oe != null)
        	{
	            String sid = (String)channelEntity.getActionFlowContext().getValueAt("dse_sessionId");
				// The flow context is unchained first; then the session context is pruned and
				// removed from both the in-memory and persistent managers. Lookup, prune and
				// in-memory removal failures are each swallowed, so the later steps still run.
				channelEntity.getActionFlowContext().unchain();
				Context sctx = null;
		        if(sid != null)
		        {
		            try
		            {
		                sctx = MultiChannelSessionManager.getCurrentContextForSession(sid);
		            }
		            catch(Exception e){}			
		            
		            if(sctx != null)
		            try{
		            	sctx.prune();
		            }catch(Exception e){}
		
		            try
		            {
		                MultiChannelSessionManager.removeSession(sid);
		            }
		            catch(Exception e){}
		            
		            // Persistent removal runs even when the in-memory session context could not be
		            // found.
		            new SessionPersistentManager().removeSession(sid);
		        }
        	}
        }catch(Exception e){}		
	}

	/*
	 * 设置客户浏览器的 ContentType
	 */
	protected void setContentType(ChannelEntity channelEntity) {
		HttpServletResponse httpResponse = (HttpServletResponse) channelEntity
				.getChannelResponse();
		String systemId = "";
		try {
			// Any failure here, including a missing action-flow context, leaves systemId empty,
			// and the default charset is used.
			systemId = (String) channelEntity.getActionFlowContext().getValueAt(
					(String) Configs.getSettings().getValueAt("CTPKey.systemId"));
		} catch (Exception ee) {
			systemId = "";
		}
		String contentTypeCharSet = CTEConstance.getCharSet(systemId, true);
		httpResponse.setContentType(new StringBuffer("text/html; charset=")
				.append(contentTypeCharSet).toString());
	}

	/**
	 * 取得某个交易的ChannelResponseBean
	 */
	public ChannelResponseBean getChannelResponseBean(
			ChannelEntity channelEntity) {

		// A blank or missing RESType falls back to "jspPage". The registry is keyed by channel
		// type and RESType, and a null result sends callers to the old reply and error paths.
		String RESType = (String) channelEntity.getRequestValue("RESType");
		if (RESType == null || RESType.trim().length() == 0) {
			RESType = "jspPage";
		}
		ChannelResponseBean res = MultiChannelRegistry
				.getChannelResponseBean(channelEntity.getChannelType(), RESType);
		return res;

	}

}
