/*
 * Builds and inspects the query strings that carry a request between the portal and an
 * application. getAppFullPath joins a context path, a handler servlet and the window mode with a
 * URL-encoded service URL. getFullPortalReqUrl copies the four PORTAL_REQ_PARAMS values from an
 * incoming request, using their defaults where a value is absent. The two is-methods read the
 * service and window-mode parameters back out of a request.
 */
package com.obmerex.ctp.portal.util;

import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

public class PortalUtil {

	/**
	 * 门户默认操作请求servlet
	 */
	private static final String DEFULT_REQ_PROCESSOR = "Portal";

	/**
	 * 门户与应用交互用变量-从那个门户request 上层servlet过来
	 */
	public static final String PORTAL_SERVICE = "portalService";

	/**
	 * 门户与应用交互用变量-应用以哪种模式打开窗口显示
	 */
	public static final String PORTAL_WINDOW_MODE = "portalWindowMode";
	
	/**
	 * 门户与应用交互用变量-主绘话的constId名称
	 */
	public static final String PORTAL_MAIN_SESSION_NAME = "SYSSessionID";	

	/**
	 * 窗口打开模式，sub方式
	 */
	public static final String PORTAL_WINDOW_MODE_SUB = "sub";
	
	/**
	 * 窗口打开模式，main方式
	 */
	public static final String PORTAL_WINDOW_MODE_MAIN = "main";
	
	/**
	 * 窗口打开模式,尝试获取cookies，用户登陆用的
	 */
	public static final String CREATE_COOKIES = "createCookies";
	

	/**
	 * Each row pairs a parameter name with the default used by getPortalReqParamStr when the
	 * request value is missing or blank; the row order fixes the order of the query string.
	 */
	public static final String[][] PORTAL_REQ_PARAMS = {
		{CREATE_COOKIES, "false" },
		{ PortalUtil.PORTAL_SERVICE, ""},
		{ PortalUtil.PORTAL_WINDOW_MODE, PORTAL_WINDOW_MODE_SUB},
		{ PortalUtil.PORTAL_MAIN_SESSION_NAME, ""},
	};

	/**
	 * 获得Portal的完整请求URL，包括IP和Port以及具体的操作Servlet。<br>
	 * @param contextPath
	 * @param reqProcessor
	 * @param service
	 * @return
	 */
	public static String getAppFullPath(String contextPath, String reqProcessor, String service) {
		
		// Defaults the window mode to sub.
		return getAppFullPath(contextPath, reqProcessor, service, PORTAL_WINDOW_MODE_SUB);
	}
	
	
	
	/**
	 * 获得Portal的完整请求URL，包括IP和Port以及具体的操作Servlet。<br>
	 * @param contextPath
	 * @param reqProcessor
	 * @param service
	 * @param windowMode 打开窗口的方式： main
	 * @return
	 */
	public static String getAppFullPath(String contextPath, String reqProcessor, String service,String windowMode) {
		StringBuffer sb = new StringBuffer(contextPath);

		if (reqProcessor == null) {
			sb.append(PortalUtil.DEFULT_REQ_PROCESSOR);
		} else {
			sb.append(reqProcessor);
		}

		// for "?" and "&"
		if (reqProcessor != null && reqProcessor.indexOf("?") >= 0) {
			// The processor already carries a query, such as
			// "PortalReqServlet?SYSSessionID=10000", so the next pair is joined with & instead of
			// starting a second query.
			sb.append("&");
		} else {
			sb.append("?");
		}
		sb.append(new StringBuffer(PortalUtil.PORTAL_WINDOW_MODE).append("=").append(
				windowMode).toString());
		// The service is itself a URL with its own ? and &, so it is encoded; "a?b=1" becomes
		// "a%3Fb%3D1". windowMode is appended unencoded.
		sb.append(new StringBuffer("&").append(PortalUtil.PORTAL_SERVICE).append(
				"=").append(java.net.URLEncoder.encode(service)).toString());
		return sb.toString();
	}

	/**
	 * 判定是否为Portal请求
	 * @param req
	 * @return
	 */
	public static boolean isPortalRequest(HttpServletRequest req) {
		// Only the presence of the parameter counts, so an empty portalService value still marks a
		// portal request.
		if (req.getParameter(PortalUtil.PORTAL_SERVICE) != null) {
			return true;
		}
		return false;
	}

	/**
	 * 根据请求的额打开窗口方式判定是否相同
	 * @param req
	 * @param windowMode
	 * @return
	 */
	public static boolean isWindowMode(HttpServletRequest req, String windowMode) {
		if (windowMode == null) {
			windowMode = PORTAL_WINDOW_MODE_SUB;
		}

		// A missing or blank parameter counts as main, while a null argument means sub, so
		// isWindowMode(req, null) on a request without the parameter compares "main" with "sub"
		// and returns false.
		String twm = req.getParameter(PortalUtil.PORTAL_WINDOW_MODE);
		if (twm == null || twm.trim().length() == 0) {
			twm = PORTAL_WINDOW_MODE_MAIN;
		}

		if (twm.equals(windowMode)) {
			return true;
		}
		return false;
	}

	/**
	 * 获得门户基本信息为参数的URL的处理串。
	 * @param req
	 * @param reqProcessor 处理请求的servlet
	 * @return
	 */
	public static String getFullPortalReqUrl(HttpServletRequest req, String reqProcessor){
		// A null or blank processor falls back to the "Portal" servlet.
		if (reqProcessor == null || reqProcessor.trim().length() == 0) {
			reqProcessor = DEFULT_REQ_PROCESSOR;
		}
		StringBuffer sb = new StringBuffer(reqProcessor);
		if (reqProcessor.indexOf("?") < 0 ) {
			sb.append("?");
		}else{
			sb.append("&");
		}
		
		sb.append(PortalUtil.getPortalReqParamStr(req));
		return sb.toString();
	}
	
	
	/**
	 * For a request with none of the parameters, this yields
	 * "createCookies=false&portalService=&portalWindowMode=sub&SYSSessionID=". Every value is
	 * URL-encoded before it is appended.
	 */
	private static String getPortalReqParamStr(HttpServletRequest req){
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < PortalUtil.PORTAL_REQ_PARAMS.length; i++ ){
			String value = req.getParameter(PortalUtil.PORTAL_REQ_PARAMS[i][0]);
			if( value == null || value.trim().length() == 0 ){
				value = PortalUtil.PORTAL_REQ_PARAMS[i][1];
			}
			if(i > 0){ 
				sb.append("&");
			}
			sb.append(new StringBuffer(PortalUtil.PORTAL_REQ_PARAMS[i][0]).append("=").append(java.net.URLEncoder.encode(value)));
		}
		
		return sb.toString();
	}

		/**
		 * for test
		 * @param args
		 */
		public static void main(String[] args) {
	String appURL = "http://localhost:8080/ctpdemo/";
	
	String portolHandlerURL = "PortalReqServlet?SYSSessionID=10000";
	
	String serviceURL = "servlet/com.obmerex.cte.cs.servlet.CSReqServlet?operationName=authUserModifySelfOp&opFlag=0";
	
	// Prints the processor URL followed by "&portalWindowMode=main&portalService=" and the encoded
	// service URL.
	String eventUrl = getAppFullPath( appURL,
			portolHandlerURL, 
			serviceURL, 
			"main");
	
	System.out.println(eventUrl);

		}
}
