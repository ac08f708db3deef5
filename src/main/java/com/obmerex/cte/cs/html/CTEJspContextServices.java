/*
 * Wraps one servlet request for a JSP page. initialize binds the request and optional response,
 * takes the operation context from the "dse_operCtx" request attribute, finds or rebuilds the
 * session context through MultiChannelSessionManager and SessionPersistentManager, and records any
 * "dse_exception" attribute. After that, the getters read values from the operation or session
 * context, and failed lookups add messages to a vector instead of throwing. The URL and
 * hidden-field builders attach the session id and netType to follow-up requests. Stateless
 * formatters render date, time, number and Chinese uppercase money strings; end should be called
 * after rendering to unchain a context rebuilt from the HTTP session.
 */
package com.obmerex.cte.cs.html;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.base.international.MessageResources;
import com.obmerex.cte.base.session.ChannelSessionData;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.util.charset.Decode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CTEJspContextServices{
	/**
	 * Unit characters written after a non-zero digit at positions 1 to 3 inside a four-digit
	 * group, indexed by position minus one.
	 */
	public static final char chineseMoneyConvertUnitInside[] = {'拾', '佰', '仟'};
	/**
	 * Unit characters written at each four-digit group boundary, indexed by group number minus
	 * one; integer parts of 17 or more digits can reach index 3 and end in the "input error"
	 * result.
	 */
	public static final char chineseMoneyConvertUnitOutside[] = {'万', '亿', '兆'};
	/**
	 * Uppercase digit characters indexed by numeric value 0 to 9.
	 */
	public static final char chineseMoneyConvertDigit[] = {'零', '壹', '贰', '叁', '肆', '伍', '陆', '柒', '捌', '玖'};
	
	
	protected HttpServletRequest request = null;
	
	protected HttpServletResponse response = null;
	/**
	 * Session-level context, resolved by session id in setActionFlowAndSessionContext; null until
	 * initialize succeeds.
	 */
	protected Context sessionContext = null;
	/**
	 * Taken from the "dse_operCtx" request attribute; it is null when a JSP is requested directly,
	 * and the operation-side getters then record nothing and return empty results.
	 */
	protected Context operationContext = null;
	protected CTEException cteexception = null;
	protected String webApplURI = null;
	protected String baseWebApplURIPath = null;
	protected String baseWebPath = null;
	protected String webAppPath = null;
	protected String extraPathInfo = null;
	protected String sessionID = null;
	protected String netType = "";
	/**
	 * Set only when createSessionEntry rebuilt the session from the HTTP session; end() unchains
	 * the context only in that case.
	 */
	protected boolean isContextFromHttpSession = false;
	protected String errorMarker = "<font color=darkred>X</font>";
	protected String errorPrefix = "<font color=darkred>";
	protected String errorSuffix = "</font>";
	/**
	 * Cross-validation messages, loaded lazily by getCrossValidationErrorList.
	 */
	protected String errsVal[] = null;
	protected String errsXVal[] = null;
	/**
	 * Lookup-failure messages gathered by setJspFormatError; created on the first failure.
	 */
	protected Vector errsJsp = null;


    public CTEJspContextServices(){
	super();
    } 


	/**
	 * Computes webApplURI and baseWebApplURIPath before delegating with a null response, so
	 * encodeUrl returns URLs unchanged for objects set up this way.
	 */
	public void initialize(HttpServletRequest aRequest) throws CTEException{
        setWebAttributes(aRequest);
        initialize(aRequest, null);
    }

    /**
     * Unlike the one-argument form, this does not call setWebAttributes.
     */
    public void initialize(HttpServletRequest aRequest,HttpServletResponse aResponse) throws CTEException{
		request = aRequest;
		response = aResponse;
		// The context path "/app" gives "/app/", and the root context "" gives "/".
		this.webAppPath = aRequest.getContextPath() + "/";
       	
		// Must run before the exception handling below, because that code stores into the session
		// context.
		setActionFlowAndSessionContext(aRequest);

		CTEException e = null;
		Exception xcp = (Exception)aRequest.getAttribute("dse_exception");
		if(xcp != null){
			if( !(xcp instanceof CTEException)){
				// A non-CTE exception is wrapped in a CTEException whose message is the stack text
				// of the original.
				e = new CTEException(CTEConstance.getThrowableStackMsg((Exception)(aRequest.getAttribute("dse_exception"))));
			}else{
				e = (CTEException)xcp;
			}
			// Any exception other than TranFailException is also recorded in the session context
			// as a TranFailException with code "ERR_001", but only if no "CTEException" is already
			// stored there, so the first failure is kept.
			if(!(xcp instanceof TranFailException)){			
				TranFailException te = new TranFailException("ERR_001", "",xcp.toString(), CTEConstance.getThrowableStackMsg(e), "");
				if(this.getSessionContext() != null && this.getSessionContext().getValueAt("CTEException")==null){
					this.getSessionContext().setValueAt("CTEException",te);
				}
			}
			setException(e);
		}
    }

	/**
	 * Malformed text gives 0.0, but Double.valueOf(null) throws NullPointerException, which is not
	 * caught here; asFloat behaves the same for null.
	 */
	public double asDouble(String strval){
		try{
			return Double.valueOf(strval).doubleValue();
		}
		catch(NumberFormatException xcp){
			return 0.0D;
		}
	}
   
	public float asFloat(String strval){
		try{
			return Float.valueOf(strval).floatValue();
		} 
		catch(NumberFormatException xcp){
			return 0.0F;
		}
	}

	/**
	 * Integer.parseInt and Long.parseLong report null as NumberFormatException, so null input
	 * gives 0 here and in asLong.
	 */
	public int asInt(String strval){
		try{
			return Integer.parseInt(strval);
		}
		catch(NumberFormatException xcp){
			return 0;
		}
	}
   
	public long asLong(String strval){
		try{
			return Long.parseLong(strval);
		} 
		catch(NumberFormatException xcp){
			return 0L;
		}
	}

	/**
	 * Rebuilds the channel session entry from the cte_* attributes of the HTTP session and
	 * registers it with MultiChannelSessionManager. The "cte_context" and "cte_expired" attributes
	 * must be present, or the dereference and unboxing throw.
	 */
	protected void createSessionEntry(HttpSession session) throws CTEException{
		String sessionId = session.getId();
		Context context = (Context) session.getAttribute("cte_context");
		// Chains only an unchained context: to the context named by its parent name, or to the
		// root when that name is blank.
		if(context.getParent() == null){
			if(context.getParentCtxName() == null || context.getParentCtxName().trim().length()==0){
				context.chainTo(Context.getRoot());
			}else{
				context.chainTo(Context.getContextNamed(context.getParentCtxName()));
			}	
		}
	    
		Long timeStamp = (Long) session.getAttribute("cte_timeStamp");
		String tid = (String) session.getAttribute("cte_TID");
		boolean expired = ((Boolean) session.getAttribute("cte_expired")).booleanValue();
		String type = (String) session.getAttribute("cte_Type");
		ChannelSessionData sessionEntry = new ChannelSessionData(type, timeStamp,sessionId, tid, context, session);
		sessionEntry.setExpired(expired);
		MultiChannelSessionManager.addSession(sessionEntry);
    }

	public static String decode(String aValue){
		return Decode.decode(aValue);
	}

	/**
	 * With a response, the servlet container may add session tracking to the URL; without one, the
	 * URL is returned as given.
	 */
	public String encodeUrl(String aUrl){
		if(response != null)
			return response.encodeURL(aUrl);
		else
			return aUrl;
	}
	
	/**
	 * Errors from unchain are ignored so page cleanup never throws.
	 */
	public void end(){
		try{
			if(isContextFromHttpSession && sessionContext != null)
        	sessionContext.unchain();
		}catch(Exception e){
		}
	}

	public String getAppFullWebPath(){
		 return getAppFullWebPath(request);
    }

	/**
	 * Reads the context path from the stored request and adds a trailing slash when one is
	 * missing.
	 */
	public String getAppFullWebPath(HttpServletRequest req){
		String path = request.getContextPath();
		return path.endsWith("/") ? path : path + "/";
    }
	
	/**
	 * The configuration key depends only on netType, for example netType "web" reads
	 * "sessionCfg.appFullWebPathweb"; any failure, including a non-String value, yields "/".
	 */
	public String getAppFullWebPath(String sessionId){
		try{
			return (String)Configs.getSettings().getValueAt("sessionCfg.appFullWebPath"+ netType );
		} catch(Exception e){
			return "/";
		}
	}

	public String getBaseWebPath(){
		return this.baseWebPath;
	}

	public Context getContext(){
		return operationContext;
	}

	/**
	 * Caches the "dse_errorMessages" value of the operation context; a failed load leaves the
	 * cache null, so the next call tries again.
	 */
	public String[] getCrossValidationErrorList(){
		if(errsXVal == null){
			try{
				errsXVal = (String[]) operationContext.getValueAt("dse_errorMessages");
			} 
			catch(Exception e){
				errsXVal = null;
			}
		}
		return errsXVal;
    }

	public DataElement getElement(String name){
		return getElement(name, false);
    }

	/**
	 * flag chooses the session context (true) or the operation context (false); a failed lookup
	 * records a format message and yields null.
	 */
	protected DataElement getElement(String name, boolean flag){
		DataElement dataelement;
		Context context = flag ? sessionContext : operationContext;
		try{
			dataelement = context.getElementAt(name);
		} 
		catch(Exception exception){
			setJspFormatError(exception, name, flag);
			dataelement = null;
		}
		return dataelement;
    }

    public String getErrorPageHtml(String pageName){
        return "<input type=\"hidden\" name=\"dse_errorPage\" value=\"" + pageName + "\">";
    }

	public CTEException getException(){
        return cteexception;
    }

	/**
	 * Only the codes "Pending" and "Aging" produce a notice wrapped in rules and bold italics;
	 * every other exception, or none, gives "".
	 */
	public String getExceptionMessage(){
		String ex = null;
		if(cteexception != null){
			String excp = cteexception.getCode();
			if(excp.equals("Pending"))
				ex = "You resubmitted the request before the server finished processing your original request. The resubmission(s) have been ignored, and the original results are shown below.";
			if(excp.equals("Aging"))
				ex = "You resubmitted too soon after completion of your original request. The resubmission(s) have been ignored, and the original results are shown below.";
		}
		return (ex == null) ? "" : "<hr><b><i>"+ex+"</i></b><hr>";
    }

	public String getExtraPathInfo(){
		return extraPathInfo;
    }

	/**
	 * Returns the element's error info or ""; unlike getElement, lookup failures are swallowed
	 * without recording a format message.
	 */
	public String getFieldValidationErrorDecorated(String name, int idx){
		String eval = "";
		try{
			DataElement dataelement = operationContext.getElementAt(name);
			if(dataelement.getErrorInfo() != null)
			eval = dataelement.getErrorInfo();
		} 
		catch(Exception exception){
		}
		return eval;
    }

	/**
	 * Chooses the joining character by whether a query already exists: "a.jsp" becomes
	 * "a.jsp?dse_sessionId=S&netType=N", and "a.jsp?x=1" gets "&" instead.
	 */
	public String getFullJspUrl(String jspFile){
		String sessionParam = getSessionIdParameter();
		if(jspFile.indexOf("?")==-1)
			return encodeUrl(jspFile + "?" + sessionParam +"&"+getSystemIDParameter());
		else
			return encodeUrl(jspFile + "&" + sessionParam +"&"+getSystemIDParameter());
	}
		
	/**
	 * baseWebPath comes from the session context field "dse_jspBasePath", so this needs a
	 * successful initialize.
	 */
	public String getLinkToPage(String webPath, String pageName, String linkText){
		return "<a href=" + baseWebPath + webPath + pageName + "?" + "dse_sessionId" + "=" + getSessionId()+"&"+getSystemIDParameter()+ ">" + linkText + "</a>";
	}	

	/**
	 * Returns the same field as getExtraPathInfo.
	 */
	public String getLocaleId(){
		return extraPathInfo;
    }

	public Context getActionFlowContext(){
		return operationContext;
    }
	
	public String getRequiredHtmlParams(String parentContextName, String opName)
	{
		return getRequiredHtmlParams(parentContextName, opName, false);
	}

	/**
	 * Each call takes a fresh page id for the session from RequestValidationServices, so every
	 * rendered link or form carries its own id. For example, ("p","op",false) with page id 5 gives
	 * "dse_parentContextName=p&dse_operationName=op&dse_pageId=5&dse_sessionId=S&netType=N". With
	 * pageInclude true, "pageInclude=true" replaces the session and netType parameters. Any
	 * exception is traced, and the partly built string is returned.
	 */
	public String getRequiredHtmlParams(String parentContextName, String opName, boolean pageInclude)
	{
		StringBuffer resp = new StringBuffer();
		try{
			String pageId = "0";
			// If this throws, nothing has been appended yet, so the result is "".
			pageId = RequestValidationServices.getNextPageId(getSessionId());
			
			resp = resp.append("dse_parentContextName").append("=").append(parentContextName).append("&")
				.append("dse_operationName").append("=").append(opName).append("&")
				.append("dse_pageId").append("=").append(pageId);
			
			if(!pageInclude){
				resp = resp.append("&").append(getSessionIdParameter()).append("&")
					.append(getSystemIDParameter());
			} else {
				resp = resp.append("&").append("pageInclude").append("=").append(pageInclude);
			}
	
			// The processor state and id travel only when the operation context holds a processor
			// id; a failed lookup here also adds a format message.
			if( getValue("dse_processorId") != null )
			resp = resp.append("&").append("dse_processorState").append("=")
					.append(getValue("dse_processorState")).append("&")
					.append("dse_processorId").append("=")
					.append(getValue("dse_processorId"));					
		}
		catch(Exception e){
			Trace.trace(true, "->HTML", "L", "T", "", "Could not render necessary fields to the JSP. Exception occured: "+e.getMessage());
		}
	
		return resp.toString();
	}
	
	public String getRequiredHtmlParams(String parentContextName, String opName, String procEvent)
	{
		// The event name goes after the standard parameters, which use the default page-id form
		// without pageInclude.
		String event = "&dse_nextEventName=" +procEvent;
		return getRequiredHtmlParams( parentContextName, opName) + event;
	}

	/**
	 * 同getRequiredHtmlParams，但不带dse_pageId(NPID)
	 */
	public String getRequiredHtmlParamsNPID(String parentContextName, String opName)
	{
		// Consumes no page id, unlike getRequiredHtmlParams and getRequiredHtmlFields.
		return "dse_parentContextName=" + parentContextName + "&dse_operationName=" + opName
			+ "&" + getSessionIdParameter() + "&" + getSystemIDParameter();
	}

	/**
	 * getRequiredHtmlParams所带的参数，以隐藏域形式输出
	 */
	public String getRequiredHtmlFields(String parentContextName, String opName)
	{
		// Consumes a page id just as the parameter form does, so a page should render either the
		// fields or the parameters for one request, not both.
		String pageId = RequestValidationServices.getNextPageId(getSessionId());
		return "<input type=\"hidden\" name=\"dse_parentContextName\" value=\"" + parentContextName + "\">"
			+ "<input type=\"hidden\" name=\"dse_operationName\" value=\"" + opName + "\">"
			+ "<input type=\"hidden\" name=\"dse_pageId\" value=\"" + pageId + "\">"
			+ getSessionIdHtmlField() + getSystemIDHtmlField();
	}

	public String getResourceMsg(String locale, String msgKey){
		return CTEConstance.getResourceTableForApp().getMessage( CTEConstance.getDefaultLocale(locale), msgKey);
	}

	public MessageResources getResourceTableForApp(){
		return CTEConstance.getResourceTableForApp();
	}

	public Context getSessionContext(){
        return sessionContext;
    }

	public DataElement getSessionElement(String name){
        return getElement(name, true);
    }

	public String getSessionId(){
		return sessionID;
	}

	/**
	 * Returns "" when no session id was found, so a form can still render.
	 */
	public String getSessionIdHtmlField(){
		if(sessionID == null)
			return "";
		return "<input type=\"hidden\" name=\"dse_sessionId\" value=\"" + sessionID + "\">";
    }
	public String getSystemIDHtmlField(){
		// Returns "" only for a null netType; setActionFlowAndSessionContext turns null into ""
		// when it completes.
		if(netType == null)
			return "";
		return "<input type=\"hidden\" name=\"netType\" value=\"" + HtmlChannelResponseHandler.escapeHtml(netType) + "\">";
    }

	/**
	 * null is returned as null, so getSystemIDParameter then yields "netType=null".
	 */
	private static String encodeParam(String s){
		if(s == null)
			return s;
		try{
			return URLEncoder.encode(s, "UTF-8");
		}catch(UnsupportedEncodingException e){
			return s;
		}
	}

	/**
	 * The session id is appended without URL encoding, and a null id gives "dse_sessionId=null".
	 */
	public String getSessionIdParameter(){
		return "dse_sessionId=" + sessionID;
	}

	public String getSystemIDParameter(){
		return "netType=" + encodeParam(netType);
	}


	public String getSessionStringValue(String name){
		return getStringValue(name, true);
    }

	public Object getSessionValue(String name){
		return getValue(name, true);
    }

	public String getStringValue(String name){
		return getStringValue(name, false);
    }

	/**
	 * A missing element returns "" and records a format message; a null element value throws
	 * NullPointerException, which also returns "" but records nothing, because setJspFormatError
	 * ignores that exception type.
	 */
	protected String getStringValue(String name, boolean useSess){
		String val;
		Context context = useSess ? sessionContext : operationContext;
		try{
			DataElement dataelement = context.getElementAt(name);
			val = dataelement.getValue().toString();
		} 
		catch(Exception xcp){
			setJspFormatError(xcp, name, useSess);
			val = new String("");
		}
		return val;
	}

    public Object getValue(String name){
		return getValue(name, false);
    }

	/**
	 * Returns null both for a stored null and for a failed lookup; only the lookup failure adds a
	 * format message.
	 */
	protected Object getValue(String name, boolean useSess){
		Object val;
		Context context = useSess ? sessionContext : operationContext;
		try{
			val = context.getValueAt(name);
		}
		catch(Exception xcp){
			setJspFormatError(xcp, name, useSess);
			val = null;
		}
		return val;
    }

	public String getWebAppPath(){
		return webAppPath;
    }

	public void setErrorDecorationPrefix(String pfx){
		errorPrefix = pfx;
    }

	public void setErrorDecorationSuffix(String sfx){
		errorSuffix = sfx;
	}

	public void setErrorMarker(String newmarker){
		errorMarker = newmarker;
    }

	protected void setException(CTEException newException){
		cteexception = newException;
    }

	public void setExtraPathInfo(String extraPathInfo){
		this.extraPathInfo = extraPathInfo;
    }

	/**
	 * Not-found errors and other errors get distinct messages. NullPointerException, which also
	 * arises when the chosen context is null, is dropped silently.
	 */
	protected void setJspFormatError(Exception xcp, String name, boolean flag){
		String emsg = null;
		String ctxn = flag ? "session" : "operation";
		if(xcp instanceof CTEObjectNotFoundException){
			emsg = "A field named \""+name+"\" was not found in the "+ctxn+" context.";
		} 
		else{
			if(!(xcp instanceof NullPointerException))
			emsg = "An error occurred accessing a field named \""+name+"\" in the "+ctxn+" context.";
		}
		if(emsg != null)
			setJspFormatError(emsg);
    }

	protected void setJspFormatError(String s){
		if(errsJsp == null)
			errsJsp = new Vector();
		errsJsp.addElement(s);
    }

	protected void setWebAttributes(HttpServletRequest aRequest){
        String uri = aRequest.getRequestURI();
        String server = aRequest.getServerName();
        int portInt = aRequest.getServerPort();
        String ctxRoot = aRequest.getContextPath();
        Integer port = new Integer(portInt);
        this.webApplURI = "http://" + server + ":" + port.toString() + ctxRoot;
	
        int pos = uri.lastIndexOf("/");
        this.baseWebApplURIPath = uri.substring(0, pos);
    }
	
	protected void setActionFlowAndSessionContext(HttpServletRequest aRequest) throws CTEException{
		// get the action flow
		operationContext = (Context) aRequest.getAttribute("dse_operCtx");
		DataField basePatchField = null;
        DataField extendPathInfo = null;
		boolean isJspCall = false;
		
		// Reached through a request servlet: the session id comes from the operation context, and
		// netType falls back to the request parameter when the context lookup throws.
		if( operationContext != null ){
			sessionID = (String)operationContext.getValueAt("dse_sessionId");
			try{
				netType = (String)operationContext.getValueAt("netType");
			}
			catch(Exception e){
				netType = aRequest.getParameter("netType");
			}
			
		}
		else{
			//----------------------------------------------
			// get the sessionId from the jsp.
			//----------------------------------------------
			sessionID = aRequest.getParameter("dse_sessionId");
			if( sessionID == null )
				sessionID = (String)aRequest.getAttribute("dse_sessionId");
			
			netType = aRequest.getParameter("netType");
			isJspCall = true;
		}	
		
        // get the session context.
		try{
			String sessionId = sessionID;
			// The session is marked expired once its timestamp plus the inactivity timeout is
			// below the current time; a stamp of 1000 with timeout 600 is expired after 1600.
			// Every exception is swallowed, so an unknown session leaves sessionContext null for
			// the fallbacks below.
			long csInactiveTimeOut = Context.getCSServer().getInactivityClientTimeout();
			long curTimeMills = System.currentTimeMillis();
			ChannelSessionData sessionEntry =MultiChannelSessionManager.getSession(sessionId);
			
			Long sessionTimeStamp = sessionEntry.getTimeStamp();		  
			if ((sessionTimeStamp.longValue() + csInactiveTimeOut) < curTimeMills) {
				sessionEntry.setExpired(true);
			} 
			this.sessionContext = MultiChannelSessionManager.getCurrentContextForSession(sessionId);
		}
		catch(CTEObjectNotFoundException e){

		}
		catch(Exception e){
		}
		// Affinity sessions are never rebuilt here; only cookie-based or persistent sessions are
		// restored.
		if((sessionContext == null) && ( !SessionPersistentManager.isSessionAffinity(sessionID, this.netType) ) ){
			// if no current context and not session affinity then we're either a JSP using cookies or persistent session
			if( SessionPersistentManager.usingCookies(sessionID, this.netType) ) {
				// get the HTTP session and establish CTE session
				HttpSession session = aRequest.getSession(false);
				if (session != null) {	// no or expired HTTP session: the lookup below reports the session not found
					createSessionEntry(session);
					isContextFromHttpSession = true;
				}
			} else if (SessionPersistentManager.isSessionPersistent(sessionID, this.netType) ){				
				//must restore the session
				try{					
					// Restores the persisted session into the manager first, so the following
					// lookup can find it.
					SessionPersistentManager.reestablishSession(sessionID, aRequest);
					sessionContext = MultiChannelSessionManager.getCurrentContextForSession(sessionID);
				} catch (CTEException ee){
					throw ee;
				}
			}			
		}	
		//no-session request (NoSessionReqServlet): there is no session context
		if(aRequest.getAttribute("dse_NoSessionReq") != null)
			return;
		//refresh the session context by the application session Context
		sessionContext = MultiChannelSessionManager.getCurrentContextForSession(sessionID);
		// Only direct JSP calls refresh the timestamp, which keeps the session from aging out
		// during page-only navigation.
		if( isJspCall )
			MultiChannelSessionManager.getSession(sessionID).setTimeStamp(new Long(System.currentTimeMillis()));
		// Normalized so the URL and hidden-field builders never see a null from this path.
		if(netType ==null)
			netType ="";
		// The session context must hold "dse_jspBasePath" and "dse_extraPathInfo" as DataFields;
		// otherwise the cast or lookup throws out of initialize.
		basePatchField = (DataField)sessionContext.getElementAt("dse_jspBasePath");
		this.baseWebPath = (String)basePatchField.getValue();

		extendPathInfo = (DataField)sessionContext.getElementAt("dse_extraPathInfo");
        this.extraPathInfo = (String)extendPathInfo.getValue();
	}	
	
	/**
	 * The format "yyyyMMddHHmmss" is the default format when date is null
	 * @return Date format string
	 * @throws Exception
	 */
	public String getServerDate() throws Exception
	{	
		return getServerDate(null);
	}
	/**
	 * Return the short week day name of the current date
	 * @return Week day format string
	 * @throws Exception
	 */
	public String getServerWeek() throws Exception
	{	
		return getServerDate("E");
	}
	/**
	 * @param dateFormat  date format, null is default.
	 * if dateFormat is null then return format "yyyyMMddHHmmss"
	 * return a formatted date
	 */
	public String getServerDate(String  dateFormat) throws Exception
	{
 		// A fresh formatter is built on each call, so concurrent pages share no formatter state.
 		if(dateFormat ==null)
 			dateFormat = "yyyyMMddHHmmss";
		Calendar cal = Calendar.getInstance();
		java.util.Date date = cal.getTime();
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		return formatter.format(date);
	}
	/**
	 * Format a date string
	 * @param aDate
	 * @return default format is "yyyy年MM月dd日"
	 * @throws Exception
	 */
	public String getFmtDate(String aDate) throws Exception
	{
		return getFmtDate(aDate,"");
	}
	/**
	 * Format a date string
	 * @param aDate input a date string
	 * @param aFmt output the string format
	 * @throws Exception
	 */
	public String getFmtDate(String aDate, String aFmt) throws Exception
	{
		// Blank input gives ""; input that Long.parseLong rejects, including anything with spaces
		// or separators, is returned unchanged; all-zero digits give "". The input pattern is
		// chosen by length (6, 8, 10, 12 or 14 digits map to yyyyMM through yyyyMMddHHmmss), and
		// any other length is returned as is. SimpleDateFormat parses leniently by default, so
		// out-of-range fields roll over instead of failing.
		Date dt = null;
		SimpleDateFormat inFmt = null;
		SimpleDateFormat outFmt = null;
		ParsePosition  pos = new ParsePosition(0);
		
		if(aDate == null || aDate.trim().equals(""))
			return "";
		try{
			if( Long.parseLong(aDate) == 0L )
				return "";
		}catch(Exception nume){
			return aDate;
		}
		if(aFmt == null || aFmt.trim().equals(""))
			aFmt = "yyyy年MM月dd日";

		aDate = aDate.trim();
		try{
			switch( aDate.length() )
			{
				case 6:
					inFmt = new SimpleDateFormat("yyyyMM");
					break;
				case 8:
					inFmt = new SimpleDateFormat("yyyyMMdd");
					break;
				case 10:
					inFmt = new SimpleDateFormat("yyyyMMddHH");
					break;
				case 12:
					inFmt = new SimpleDateFormat("yyyyMMddHHmm");
					break;
				case 14:
					inFmt = new SimpleDateFormat("yyyyMMddHHmmss");
					break;
				default:
					return aDate;
			}
			
			dt = inFmt.parse(aDate,pos);
			if (dt==null)
				return aDate;
			outFmt = new SimpleDateFormat(aFmt);
			return outFmt.format(dt);					
		}catch(Exception ex){
			return aDate;
		}
	}

	/**
	 * Format a time string
	 * @param aTime
 	 * @return default format is "HH:mm:ss"
	 * @throws Exception
	 */
	public String getFmtTime(String aTime) throws Exception
	{
		return getFmtTime(aTime,"");
	}
	/**
	 * Format a time string
	 * @param aTime
	 * @param aFmt
	 * @throws Exception
	 */
	public String getFmtTime(String aTime, String aFmt) throws Exception
	{
		// An all-zero value returns "00:00:00" whatever aFmt is. Otherwise the text is parsed with
		// the fixed pattern HHmmss, and input that cannot be parsed is returned unchanged.
		Date dt = null;
		SimpleDateFormat inFmt = null;
		SimpleDateFormat outFmt = null;
		ParsePosition  pos = new ParsePosition(0);

		if(aTime == null || aTime.trim().equals(""))
			return "";
		try{
			if( Long.parseLong(aTime) == 0L )
				return "00:00:00";
		}catch(Exception nume){
			return aTime;
		}
		if(aFmt == null || aFmt.trim().equals(""))
			aFmt = "HH:mm:ss";

		aTime = aTime.trim();
		try{
			inFmt = new SimpleDateFormat("HHmmss");
			dt = inFmt.parse(aTime,pos);
			if (dt==null)
				return aTime;
			outFmt = new SimpleDateFormat(aFmt);
			return outFmt.format(dt);
		}catch(Exception ex){
			return aTime;
		}
	}
	/**
	 * Format number as ###,###,###,###,###
	 * @param aNumber
	 * @return format string
	 * @throws Exception
	 */
	public String getFmtNumber(String aNumber) throws Exception
	{
		// Accepts only integers: "1234567" gives "1,234,567", while "12.5" fails Long.parseLong
		// and is returned unchanged.
		if(aNumber == null)
			return "";
		try{
			long lNum = Long.parseLong(aNumber);
			DecimalFormat  dFmt = new DecimalFormat("#,##0");
			return dFmt.format(lNum);
		}catch(Exception ex){
			return aNumber;
		}
	}
	/**
	 * Format number as ###,###,###,###,###,##0.00
	 * @param aCurrency
	 * @throws Exception
	 */
	public String getFmtCurrency(String aCurrency) throws Exception
	{
		// "1234.5" gives "1,234.50"; DecimalFormat rounds half-even by default, so "0.125" gives
		// "0.12".
		if(aCurrency == null)
			return "";
		try{
			double dCurr = Double.parseDouble(aCurrency);
			DecimalFormat  dFmt = new DecimalFormat("#,##0.00");
			return dFmt.format(dCurr);
		}catch(Exception ex){
			return aCurrency;
		}
	}
	/**
	 * left pad string with char thru length 
	 * @param aSource
	 * @param aChar
	 * @param len
	 * @throws Exception
	 */
	public String lpad(String aSource, String aChar,int len) throws Exception
	{
		try{
			String newStr = aSource;
		
			for(int i=aSource.length(); i<len; i+=aChar.length())
			{
				newStr = aChar + newStr;
			}
		
			return newStr;
		}catch(Exception ex){
			return aSource;
		}
	}
	/**
	 * Is aDataValue empty, return "&nbsp;"
	 * @param aDataValue
	 * @throws Exception
	 */
	public String nvl(Object aDataValue) throws Exception {
		// Casts to String, so a non-String argument throws ClassCastException out of this method.
		return nvl((String) aDataValue, "&nbsp;");
	}
	/**
	 * Is aDataValue null, return aRet
	 * @param aDataValue
	 * @param aRet
	 * @return aDataValue
	 * @throws Exception
	 */
	public String nvl(Object aDataValue,String aRet) throws Exception
	{
		return nvl((String) aDataValue, aRet);
	}
	/**
	 * Is aDataValue null, return aRet
	 * @param aDataValue
	 * @param aRet
	 * @return aDataValue
	 * @throws Exception
	 */
	public String nvl(String aDataValue,String aRet) throws Exception
	{
		// Blank text and the literal text "null" both count as empty; any other value is returned
		// trimmed.
		if(aDataValue == null || aDataValue.trim().equals("") || aDataValue.trim().equals("null"))
			return aRet;
		else
	   		return aDataValue.trim();
	}
	/**
	 * Money is converted to the Chinese character format
	 * @param aMoney money, 
	 * 		can be integer, can also be decimal with up to two decimal places.
	 * @return Money is converted to the Chinese character format, or "input error"
	 */
	public String getChineseCurrency(String aMoney){
		// The fraction is read as hundredths, and integer digits are scanned left to right. Any
		// failure returns "input error": null input, a leading dot (".5" leaves "." among the
		// digits), or three or more fraction digits ("1.234" indexes the digit table at 23).
		try {
			int dotPostion = aMoney.indexOf('.');
			int decimalPart = 0;
			String integerPart = "";
			if(dotPostion > 0){
				String decimalText = aMoney.substring(dotPostion+1);
				// a single fraction digit means tenths
				if(decimalText.length() == 1)
					decimalText += "0";
				decimalPart = Integer.parseInt(decimalText);
				integerPart = aMoney.substring(0, dotPostion);
			}else{
				integerPart = aMoney;	
			}
			String prefix = "";
			String suffix = "";
			if(decimalPart == 0){
				suffix = "整";
			}else if(decimalPart < 10){
				suffix = chineseMoneyConvertDigit[decimalPart] + "分";
			}else{
				if(decimalPart%10 == 0){
					suffix = chineseMoneyConvertDigit[decimalPart/10] + "角";
				}else{
					suffix = chineseMoneyConvertDigit[decimalPart/10] + "角"
						+ chineseMoneyConvertDigit[decimalPart%10] + "分";
				}
			}
		
			char[] chDig = integerPart.toCharArray();
			char zero = '0';
			byte zeroSerNum = 0;
			for(int i = 0; i < chDig.length; i++){
				// idx is the digit's place inside its four-digit group (0 is the group's lowest
				// place), and vidx is the group's number counting from the right.
				int idx = (chDig.length - i - 1)%4;
				int vidx= (chDig.length - i - 1)/4;
				// The first zero of a run arms one pending zero character. A later zero at a group
				// boundary, in a run shorter than four, writes that group's unit and clears the
				// pending zero. Trailing zeros leave the pending zero unwritten, so it is dropped.
				if(chDig[i] == '0'){
					zeroSerNum = (byte)(zeroSerNum + 1);
					if(zero == '0'){
						zero = chineseMoneyConvertDigit[0];
					}else if((idx == 0) && (vidx > 0) && (zeroSerNum < 4)){
						prefix += chineseMoneyConvertUnitOutside[vidx-1];
						zero = '0';
					}
					continue;
				}
				zeroSerNum = 0;
				// A pending zero is written only before the next non-zero digit: "1005" gives
				// "壹仟零伍圆整", and "10005" gives "壹万零伍圆整".
				if(zero != '0'){
					prefix += zero;
					zero = '0';
				}
				prefix += chineseMoneyConvertDigit[chDig[i]-'0'];
				if(idx > 0)
					prefix += chineseMoneyConvertUnitInside[idx-1];
				if((idx == 0) && (vidx > 0)){
					prefix += chineseMoneyConvertUnitOutside[vidx-1];
				}
			}
			// An all-zero integer part writes nothing, so "0.05" gives just "伍分".
			if(prefix.length() > 0) prefix += '圆';
			return prefix + suffix;
		}catch(Exception e){
			return "input error";
		}
	}
	
	   
    /**
     * These servlet paths are relative to the current page and pass through encodeUrl, as do the
     * other servlet URL builders below.
     */
    public String getSessionRequestServletUrl() {
        String requestUrl = "servlet/com.obmerex.cte.cs.servlet.CSEstablishSessionServlet";
        return (encodeUrl(requestUrl));
    }

    
    public String getRequestServletUrl(){
        String requestUrl = "servlet/com.obmerex.cte.cs.servlet.CSReqServlet";
        return (encodeUrl(requestUrl));
    }

    public String getGetActionUrl(String param){
        String getUrl = "servlet/com.obmerex.cte.cs.servlet.CSReqServlet";
        // A param is appended after "?" unless it already starts with one; null gives the bare
        // servlet URL.
        if (param != null){
            if (param.startsWith("?")) {
                getUrl += param;
            }else {
                getUrl += "?"+param;
            }
        }
        return (encodeUrl(getUrl));
    }

	public String getPostActionURL() {
        String postUrl = "servlet/com.obmerex.cte.cs.servlet.CSReqServlet";
        return (encodeUrl(postUrl));
    }
     
	
    public String getDownloadServletUrl() {
        String downloadUrl = "servlet/com.obmerex.cte.cs.servlet.FileDownLoadServlet";
        return (encodeUrl(downloadUrl));
    }

    public String getUploadServletUrl() {
        String uploadUrl = "servlet/com.obmerex.cte.cs.servlet.FileUpLoadServlet";
        return (encodeUrl(uploadUrl));
    }

    public String getSignOffServletUrl() {
        String signOffUrl = "servlet/com.obmerex.cte.servlet.CTESignOffServlet";
        return (encodeUrl(signOffUrl));
    }



	/**
	 * @return Returns the netType.
	 */
	public String getNetType() {
		return netType;
	}
	/**
	 * @param netType The netType to set.
	 */
	public void setNetType(String netType) {
		this.netType = netType;
	}
	
	
	/**
	 * @return Returns the sessionID.
	 */
	public String getSessionID() {
		return sessionID;
	}
	/**
	 * @param sessionID The sessionID to set.
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}
	
}
