/*
 * Starts the engine when the servlet initialises and resets the shared Context when the servlet is
 * destroyed. Settings are loaded first. The root context's CTEListener is then registered for both
 * session and state-machine timeouts before the server starts.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEEventListener;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.Trace;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * 启动CTE引擎: 装载settings(init-param settings,WEB-INF下的路径)和根上下文(init-param rootContext),
 * 将根上下文的CTEListener交给CSServer并启动会话检查;opLimitedEnable为true时装载限制交易列表
 */
public class CTEInitServlet extends HttpServlet {

	public void init() throws ServletException {
		try {
			Configs.reset(getServletContext().getRealPath("/WEB-INF/" + getInitParameter("settings")));
			Context root = Context.readObject(getInitParameter("rootContext"));
			CTEEventListener listener = (CTEEventListener) root.getService("CTEListener");
			CSServer server = Context.getCSServer();
			server.addCSSessionTimeoutListener(listener);
			server.addStatemachineTimeoutListener(listener);
			server.initiateServer();
			String limited = null;
			try {
				// A missing or unreadable opLimitedEnable leaves the limited-operation list
				// unloaded rather than failing startup.
				limited = (String) Configs.getSettings().getValueAt("opLimitedEnable");
			} catch (Exception e) {
			}
			if ("true".equals(limited))
				CTEConstance.loadSystemInfo();
		} catch (Exception e) {
			Trace.trace(e);
			// Any other startup failure is printed and rethrown as ServletException, so the
			// container keeps the servlet out of service.
			throw new ServletException(e.getMessage(), e);
		}
	}

	public void destroy() {
		try {
			Context.reset();
		} catch (Exception e) {
			Trace.trace(e);
		}
	}
}
