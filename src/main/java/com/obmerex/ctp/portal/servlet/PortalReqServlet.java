/*
 * Forwards each portal request either to a login page or to a target page, depending on whether a
 * session context can be found. The session id comes from a cookie named after the context path;
 * without that cookie a new session is initialized from the request. With no context, the servlet
 * may first authenticate through a credentials provider, then redirects to the login URL. With a
 * context, it may set the session cookie, then redirects to the portalService target rewritten as
 * a full web path. init overrides the field defaults with servlet init parameters.
 */
package com.obmerex.ctp.portal.servlet;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.cs.html.CTEJspContextServices;
import com.obmerex.ctp.portal.security.BasicCredentialsProvider;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalReqServlet extends HttpServlet {

	private String loginUrl = "servlet/com.obmerex.cte.cs.servlet.CSEstablishSessionServlet";
	private String UASUserName = "com.obmerex.server.uas.client.filter.user";
	private String SYSUserName = "userId";
	/**
	 * Stays null unless the sysId init parameter is given; it selects the pre-logon web path used
	 * for the login redirect.
	 */
	private String sysid;	
	private String SYSSessionID;
	private boolean checkUser = false;
	private String credentialsProvider;
	
	public final static String LOGIN_URL_PARAM = "loginUrl";
	public final static String UAS_USER_NAME_KEY_PARAM = "UASUserName";
	public final static String SYS_USER_NAME_KEY_PARAM = "SYSUserName";
	public final static String SYS_ID_PARAM = "sysId";
	public final static String CHECK_USER_PARAM = "checkUser";
	public final static String CREDENTIALS_PROVIDER_PARAM = "credentialsProvider";
	
	public PortalReqServlet() {
		super();
		
		// The provider class is loaded by name once and cached in the static field, so a missing
		// class fails construction with NoClassDefFoundError; init may later replace the name.
		Class c = credentialsProviderClass;
		if(c == null){
			try{
				c = Class.forName("com.obmerex.ctp.portal.security.BasicCredentialsProvider");
			}catch(ClassNotFoundException ex){
				throw new NoClassDefFoundError(ex.getMessage());				
			}
			credentialsProviderClass = c;
		}
		credentialsProvider = c.getName();
		
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// get all the resources from request
		
		String appName = req.getContextPath(); 
		
		// For a context path of /portal the cookie name is /portal.dse_sessionId; the same name is
		// reused below when the cookie is written.
		SYSSessionID = appName + ".dse_sessionId";
		
		String service = "index.jsp";
		service = req.getParameter("portalService")==null ? service : req.getParameter("portalService");
		
		Cookie[] cookies = req.getCookies();
		String ctpSessionId = null;
		
		if(cookies != null){
			// If several cookies share the name, the last match wins.
			for(int i=0; i<cookies.length; i++){
				if(cookies[i].getName().equals(SYSSessionID)){
					ctpSessionId = cookies[i].getValue();
				}
			}
		}
		
		Context ctpSessionCtx = null;
		
		// look up the session context from the cookie, or create a new session
		CTEJspContextServices utb = new CTEJspContextServices() ;
		// A failed lookup or initialization is only printed and leaves the context null, which
		// sends the request down the login branch.
		if( ctpSessionId != null ){
			try {
				ctpSessionCtx = MultiChannelSessionManager.getCurrentContextForSession(ctpSessionId); 
				utb.setSessionID(ctpSessionId);
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}else{
			try{
				utb.initialize(req) ;
				ctpSessionCtx = utb.getSessionContext();
				ctpSessionId = utb.getSessionId();
			}catch(Exception ex){
				ex.printStackTrace() ;
			}			
		}
		
		if(ctpSessionCtx == null) {

			//no session context, redirect to login page
			if(checkUser){
				try{
					// The configured class must be BasicCredentialsProvider or a subclass; a false
					// result and any load or cast error all surface as ServletException.
					BasicCredentialsProvider bcp = (BasicCredentialsProvider)Class.forName(credentialsProvider).newInstance() ;
					if(!bcp.authenticate(req, resp)){
						throw new ServletException("用户身份验证失败！");
					}
				}catch(Exception ex1){
					throw new ServletException("用户身份验证失败！\n"+ex1.getMessage());
				}
			}
			StringBuffer sb = new StringBuffer(CTEConstance.getAppFullWebPathBeforeLogon(sysid));
			sb.append(loginUrl) ;

			// A loginUrl of login?x=1 already has a query, so the fixed parameters start with &
			// instead of ?.
			if ( loginUrl.indexOf('?') == -1) {			
				sb.append('?');
			} else {
				sb.append('&');
			}
			sb.append("createCookies=true");
			sb.append("&netType=0");
			String userName = (String) req.getSession().getAttribute(UASUserName);
			sb.append("&" + SYSUserName + "=" + userName);
			String queryString = req.getQueryString() ;
			// The caller's query string is appended after the fixed parameters.
			if(queryString!=null && queryString.trim().length()!=0){
				sb.append("&" + req.getQueryString()) ;
			} 
			resp.sendRedirect(sb.toString()); 
			return ; 			
		} 
		
		String createSession = req.getParameter("createCookies");
		// Only requests carrying createCookies=true, which the login redirect adds, get the
		// cookie: secure, cleared when the browser closes (max age -1) and scoped to the context
		// path.
		if ( createSession != null && createSession.equalsIgnoreCase("true")) {
			Cookie sysSession = new Cookie(SYSSessionID, ctpSessionId);
			sysSession.setSecure(true);
			sysSession.setMaxAge(-1);
			sysSession.setPath(req.getContextPath());
			resp.addCookie(sysSession);			
		}

		resp.sendRedirect(covertURL(utb, service));
	}
	
	public void init(ServletConfig config) 
			throws ServletException {

		loginUrl = config.getInitParameter(LOGIN_URL_PARAM)==null ? loginUrl : config.getInitParameter(LOGIN_URL_PARAM);
		UASUserName = config.getInitParameter(UAS_USER_NAME_KEY_PARAM)==null ? UASUserName : config.getInitParameter(UAS_USER_NAME_KEY_PARAM);
		SYSUserName = config.getInitParameter(SYS_USER_NAME_KEY_PARAM)==null ? SYSUserName : config.getInitParameter(SYS_USER_NAME_KEY_PARAM);
		sysid = config.getInitParameter(SYS_ID_PARAM);
		// Only the value true, in any letter case, turns checking on.
		checkUser = config.getInitParameter(CHECK_USER_PARAM)!=null && "true".equalsIgnoreCase(config.getInitParameter(CHECK_USER_PARAM));
		credentialsProvider = config.getInitParameter(CREDENTIALS_PROVIDER_PARAM)==null ? credentialsProvider : config.getInitParameter(CREDENTIALS_PROVIDER_PARAM);

	}
	
	private String covertURL(CTEJspContextServices utb , String url){
		String tmpURL = url ;
		if( tmpURL!=null && tmpURL.trim().length()>0 ) {
			// For x?operationName=login&a=1, idx points at operationName, idx2 at the &, and oper
			// is login; the result is the web path, then x?, then the parameters built for login,
			// then &a=1. URLs without operationName=, or with .jsp anywhere, go through
			// getFullJspUrl instead; null or blank URLs come back unchanged.
			if( ( tmpURL.indexOf("operationName=")!=-1 ) && ( tmpURL.indexOf(".jsp") < 0 ) ){
				int idx = tmpURL.indexOf("operationName");
				int idx1 = tmpURL.indexOf("=",idx);
				int idx2 = tmpURL.indexOf("&",idx);
				if(idx2<0){idx2 = tmpURL.length();}
				String oper = tmpURL.substring(idx1 + 1,idx2);
				if(oper != null)oper = oper.trim();
				tmpURL = utb.getAppFullWebPath(utb.getSessionId()) + tmpURL.substring(0,idx) + 
				utb.getRequiredHtmlParamsNPID("",oper) + 
				tmpURL.substring(idx2);
			} else {
				tmpURL = utb.getAppFullWebPath(utb.getSessionId()) + utb.getFullJspUrl(tmpURL);
			} 
		}
		return tmpURL;
	}
	/**
	 * Shared by all instances, so the class is looked up only while it is still null.
	 */
	static Class credentialsProviderClass;
}
