/*
 * Maps a session id passed in by another system to a CTE session and redirects the browser. The
 * SYSSessionID request parameter is looked up in a shared LocalSessionManager: a mapped session
 * with a live context is reused, one without a context has its mapping dropped, and an unmapped id
 * gets a new session that is then mapped. With no context the browser goes to the login URL, after
 * an optional credentials check; otherwise it goes to the portalService page (default index.jsp)
 * as rewritten by covertURL.
 */
package com.obmerex.ctp.portal.servlet;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.cs.html.CTEJspContextServices;
import com.obmerex.ctp.portal.security.BasicCredentialsProvider;
import com.obmerex.ctp.portal.util.LocalSessionManager;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AutoCreateSessionReqServlet extends HttpServlet {

	private static final long serialVersionUID = -794976682275937351L;

	/**
	 * Relative login path placed after the full web path; if it contains '?', the extra parameters
	 * are joined with '&' instead.
	 */
	private String loginUrl = "servlet/com.obmerex.cte.cs.servlet.CSEstablishSessionServlet";
	private String sysid;
	private boolean checkUser = false;
	/**
	 * Class name instantiated on each login redirect when checkUser is on; the instance is cast to
	 * BasicCredentialsProvider, so a configured class must be that type or a subclass.
	 */
	private String credentialsProvider;
	private long sessionCheckInterval ;
	private String loginURLAppendParameters;

	/**
	 * Null until init assigns it; service, getLocalSessionId and destroy dereference it, so init
	 * must run first.
	 */
	private LocalSessionManager localSessionManager = null;

	public final static String LOGIN_URL_PARAM = "loginUrl";
	public final static String UAS_USER_NAME_KEY_PARAM = "UASUserName";
	public final static String SYS_USER_NAME_KEY_PARAM = "SYSUserName";
	public final static String SYS_ID_PARAM = "sysId";
	public final static String CHECK_USER_PARAM = "checkUser";
	public final static String CREDENTIALS_PROVIDER_PARAM = "credentialsProvider";
	public final static String SESSION_CHECK_INTERVAL_PARAM = "sessionCheckInterval";
	public final static String MAIN_SESSION_NAME_PARAM = "mainSessionName";
	
	//Action缺省SessionFieldName
	public final static String DEFAULT_MAIN_SESSION_FIELD_NAME = "SYSSessionID";
	//登录URL附属参数
	public final static String LOGIN_URL_APPEND_PARAMETERS_PARAM = "loginURLAppendParameters";
	//登录URL附属缺省参数
	public final static String DEFAULT_LOGIN_URL_APPEND_PARAMETERS = "netType=0&dse_operationName=signInOp";

	/**
	 * Caches the BasicCredentialsProvider class in the static field and uses its name as the
	 * default provider; init may override the defaults set here.
	 */
	public AutoCreateSessionReqServlet() {

		Class c = credentialsProviderClass;

		if (c == null)
		{
			try
			{
				c = Class.forName("com.obmerex.ctp.portal.security.BasicCredentialsProvider");

			}
			catch (ClassNotFoundException ex)
			{

				throw new NoClassDefFoundError(ex.getMessage());
			}
			credentialsProviderClass = c;
		}
		credentialsProvider = c.getName();
		sessionCheckInterval = 600000L; //缺省10分钟检查一次
		loginURLAppendParameters = LOGIN_URL_APPEND_PARAMETERS_PARAM;
		localSessionManager = null;
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// get all the resources from request
		String appName = req.getContextPath();
        
		/**
		 * 由于该类仅为过滤功能,故直接采用Action的SessionID获取面板Session
		 * 并取得其中portalService参数,登录后采用此参数直接转向相应面板.
		 */
		String service = "index.jsp";
		service = req.getParameter("portalService")==null ? service : req.getParameter("portalService");
		
		String mainSessionId = req.getParameter(DEFAULT_MAIN_SESSION_FIELD_NAME);
		String ctpSessionId = null;
		ctpSessionId = getLocalSessionId(mainSessionId);
		Context ctpSessionCtx = null;
		
		// look up the mapped session context, or create a new session and map it
		CTEJspContextServices utb = new CTEJspContextServices() ;
		
		if (ctpSessionId != null) {
			try {
				// A lookup failure is only printed, which leaves the context null for the login
				// redirect.
				ctpSessionCtx = MultiChannelSessionManager.getCurrentContextForSession(ctpSessionId); 
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (ctpSessionCtx != null) {
			  utb.setNetType(sysid) ;
			  utb.setSessionID(ctpSessionId) ;
			} else {
				// The mapped session has no context, so its mapping is dropped and this request
				// falls through to the login redirect.
				localSessionManager.removeSessionMap(mainSessionId);
			}
		} else {
			try{
				// Exceptions are swallowed; if initialize or getSessionContext fails, the context
				// stays null and the login redirect follows.
				utb.initialize(req) ;
				ctpSessionCtx = utb.getSessionContext();
				ctpSessionId = utb.getSessionId();
				localSessionManager.addSessionMap(mainSessionId,ctpSessionId);
			}catch(Exception ex){
			}			
		}
		
		if (ctpSessionCtx == null) {
			//no session context, redirect to login page
			if(checkUser){
				try{
					// A failure to load, instantiate or cast the class, or a false result, always
					// ends as a ServletException; the false case is caught here and rethrown with
					// its message appended.
					BasicCredentialsProvider bcp = (BasicCredentialsProvider)Class.forName(credentialsProvider).newInstance() ;
					if(!bcp.authenticate(req, resp)){
						throw new ServletException("用户身份验证失败！");
					}
				}catch(Exception ex1){
					throw new ServletException("用户身份验证失败！\n"+ex1.getMessage());
				}
			}
			// With the defaults and query a=1, the result is full path + loginUrl +
			// ?netType=0&dse_operationName=signInOp&a=1; a blank query adds nothing.
			StringBuffer sb = new StringBuffer( CTEConstance.getAppFullWebPath(req) );
			sb.append(loginUrl) ;

			if (loginUrl.indexOf('?') == -1) {
				sb.append('?');
			} else {
				sb.append('&');
			}
			
			sb.append(loginURLAppendParameters);
			
			String queryString = req.getQueryString() ;
			if(queryString!=null && queryString.trim().length()!=0){
				sb.append("&" + req.getQueryString()) ;
			} 
			resp.sendRedirect(sb.toString());
			return ;
		} 
		
		resp.sendRedirect(covertURL(utb,req,service));
	}
	
	private String getLocalSessionId(String mainSessionId) {
		
		return localSessionManager.getLocalSessionId(mainSessionId);
	}

	/**
	 * Missing parameters keep their defaults. checkUser is true only for the text true in any
	 * case, and a non-numeric sessionCheckInterval makes Long.parseLong throw out of init.
	 */
	public void init(ServletConfig config) 
			throws ServletException {
	
		loginUrl                 = config.getInitParameter(LOGIN_URL_PARAM)==null ? loginUrl : config.getInitParameter(LOGIN_URL_PARAM);
		sysid                    = config.getInitParameter(SYS_ID_PARAM);
		checkUser                = config.getInitParameter(CHECK_USER_PARAM)!=null && "true".equalsIgnoreCase(config.getInitParameter(CHECK_USER_PARAM));
		credentialsProvider      = config.getInitParameter(CREDENTIALS_PROVIDER_PARAM)==null ? credentialsProvider : config.getInitParameter(CREDENTIALS_PROVIDER_PARAM);
		loginURLAppendParameters = config.getInitParameter(LOGIN_URL_APPEND_PARAMETERS_PARAM)==null ? DEFAULT_LOGIN_URL_APPEND_PARAMETERS : config.getInitParameter(LOGIN_URL_APPEND_PARAMETERS_PARAM);

		sessionCheckInterval =  config.getInitParameter(SESSION_CHECK_INTERVAL_PARAM)== null ? 600000L : Long.parseLong(config.getInitParameter(SESSION_CHECK_INTERVAL_PARAM)) ;
		localSessionManager = LocalSessionManager.getInstance(sessionCheckInterval);
	}
	
	/**
	 * For a URL with operationName= and no .jsp, the span from operationName through its value (up
	 * to the next '&') is replaced by getRequiredHtmlParamsNPID. For example,
	 * x?dse_operationName=foo&a=1 becomes full path + x?dse_ + params for foo + &a=1. Null or
	 * blank input is returned unchanged.
	 */
	private String covertURL(CTEJspContextServices utb , HttpServletRequest request, String url){
		String tmpURL = url ;
		if( tmpURL!=null && tmpURL.trim().length()>0 ) {
			if(  tmpURL.indexOf("operationName=")!=-1 && tmpURL.indexOf(".jsp") < 0 ){
				int idx = tmpURL.indexOf("operationName");
				int idx1 = tmpURL.indexOf("=",idx);
				int idx2 = tmpURL.indexOf("&",idx);
				if(idx2<0){idx2 = tmpURL.length();}
				String oper = tmpURL.substring(idx1 + 1,idx2);
				if(oper != null)oper = oper.trim();
				tmpURL = CTEConstance.getAppFullWebPath(request) + tmpURL.substring(0,idx) + 
				utb.getRequiredHtmlParamsNPID("",oper) + 
				tmpURL.substring(idx2);
			} else {
				tmpURL = CTEConstance.getAppFullWebPath(request) + utb.getFullJspUrl(tmpURL);
			} 
		}
		return tmpURL;
	}
	
	/**
	 * Stops the shared session manager before HttpServlet's own destroy runs.
	 */
	public void destroy() {
		
		localSessionManager.setStop();
		
		super.destroy();
	}
	
	/**
	 * Standalone run: gets a manager with a 5000 ms interval, logs once, waits three seconds, then
	 * stops it.
	 */
	public static void main(String[] args) {
		
		LocalSessionManager lsm = LocalSessionManager.getInstance(5000L);
		
		lsm.debug("Hello!");
		
		try {
			Thread.sleep(3000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		lsm.setStop();
	}
	
	static Class credentialsProviderClass;
}
