/*
 * Client side of an HTTP session with a server. establishSession posts one framed request to the
 * session servlet, stores the server TID and service id from the reply, and marks the session
 * active or terminated. send hands each ClientFlow to a JavaReqProcessor thread under a fresh
 * request id, and sendAndWait then waits on that processor. Request connections come from a
 * one-slot pool shared through getJavaReqConnection and freeJavaReqConnection. persistentFrom
 * fills the connection, proxy, timeout and reconnection settings from configuration keyed by the
 * node's id before delegating to the base Service.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.ClientFlow;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Node;

	public class CSClient extends Service{
	
	protected long getDefaultActionFlowTimeout() {
		return defaultActionFlowTimeout;
	}
	/**
	 * Negative values fall back to 40000; zero and positive values are kept as given.
	 */
	public void setDefaultActionFlowTimeout(long defaultActionFlowTimeout) {
		if (defaultActionFlowTimeout<0)
			this.defaultActionFlowTimeout = 40000;
		else
			this.defaultActionFlowTimeout = defaultActionFlowTimeout;
	}
	private long defaultActionFlowTimeout = 40000;
	protected long TimeBetweenReconnectionAttempts=10000;
	/**
	 * persistentFrom keeps any configured value from -1 upward and resets lower ones to 20.
	 */
	protected int  ReconnectionAttemptsForSMNotification=20;
	
	//session information sent by the java server
	private String _serviceId;
	private Long serverId;
	private String _serverTID;
	/**
	 * Shared by all CSClient instances and changed only inside the class-locked getIdRequest, so
	 * request ids stay unique across clients.
	 */
	private static Integer _idRequestCounter = new Integer(0);
	private String _serverName;
	private int _sessionType;
	private boolean _usedForSrvToClEventNotif;
	/**
	 * After construction, changes go through setSessionStatus so that each real change is traced.
	 */
	private int _sessionStatus;

	private Thread reconnectionThread;

    /**
     * Pooled request connection; isJavaReqConnectionFree tells whether it is idle, and both change
     * together under the object lock in getJavaReqConnection and freeJavaReqConnection.
     */
    protected HttpConnectionImp csReqConnection;
	protected HttpConnectionImp csEstablishSessionConnection;
	protected HttpConnectionImp csNotifClToSrvConnection;
	protected HttpConnectionImp csNotifSrvToClConnection;

	private long timeout;
	private String keyRingClass;

	protected boolean isJavaReqConnectionFree;
	protected boolean isCsNotifClToSrvConnectionFree;

	private boolean useProxy;
	private String proxyHost;
	private int proxyPort;
	private String serverCredentials;
	private String proxyCredentials;
	private boolean keepAliveConnection;
	private boolean fieldUseCookie;
	private String fieldUserAgent;
	private boolean fieldCreateSession;
	private boolean runInSession;
	/**
	 * Maps a request id to its JavaReqProcessor between send and sendAndWait; Hashtable
	 * synchronizes each put and remove.
	 */
	protected Hashtable processors  = new Hashtable(10);

	/**
	 * Sets the defaults used until persistentFrom reads configuration: session type 0 (NonSecure),
	 * no proxy with port 80, keep-alive and cookies on, and session status 0.
	 */
	public CSClient() {
		super();
		fieldCreateSession = true;
		runInSession = true;
		defaultActionFlowTimeout =40000;
		ReconnectionAttemptsForSMNotification=20;
		TimeBetweenReconnectionAttempts=10000;
		
		_serviceId ="-1";
		serverId =new Long(-1);
		
		_serverTID=null;
		

		_serverName=null;
		_sessionType=0; // NonSecure 

		_usedForSrvToClEventNotif=false;
		_sessionStatus=0 ;

		csReqConnection=null;
		isJavaReqConnectionFree =true;

		useProxy=false;
		proxyHost=null;
		proxyPort=80;
		serverCredentials =null;
		proxyCredentials =null;

		keepAliveConnection=true;
		fieldUseCookie = true;
		fieldUserAgent = "";
	}
	public CSClient(String name) {
		super(name);
	}
	/**
	 * Refuses to start while a session is active or down, so establishSession can only run from
	 * status 0 or 3.
	 */
	private void checkCorrectStatusForCreatingSession() throws com.obmerex.cte.base.CTEException {
		int status=getSessionStatus();
		// 1 = active, 2 = down
		if ( status==1
			|| status==2 ) {
			throw new CTEException("Session already established!");
		}
	}
	/**
	 * When runInSession is false the check is skipped, so sending is allowed without a session.
	 */
	private void checkCorrectStatusForSendingAndReceiving() throws com.obmerex.cte.base.CTEException {
		if (getRunInSession()) {
			int status=getSessionStatus();
			// 0 = not initialized, 3 = terminated
			if ( status==0
				|| status==3 ) {
				throw new CTEException("Session has not been established!");
			}
		}
	}
	/**
	 * Like the check above, this applies only when runInSession is true, and only status 2 fails
	 * it.
	 */
	private void checkDown() throws com.obmerex.cte.base.CTEException {
		if (getRunInSession())
		{
			int status=getSessionStatus();
			if ( status==2 ) {
				throw new CTEException("Session is down!");
			}
		}
	}
	/**
	 * Writes one framed body, then reads the reply in order: a status string, followed on success
	 * by the server TID and the service id, or on failure by an error message that becomes the
	 * exception text. Any failure, including I/O errors, sets status 3 and is rethrown as
	 * CTEException carrying the original exception's toString.
	 */
	public void establishSession() throws CTEException {
		checkCorrectStatusForCreatingSession();
		try {
			HttpConnectionImp connect;
			DataOutputStream outputCS;
			DataInputStream inputCS;
			String response;
			CSIOProcessor processor;
			connect=this.getCsEstablishSessionConnection();
			outputCS = new DataOutputStream( connect.getOutputStream() );
			inputCS = new DataInputStream( connect.getInputStream() );
			// Metodo para enviar o string en bytes
			processor = new CSIOProcessor();
			processor.setOutputStream(outputCS);
			// Example: "sessionId=-1" encodes to 12 bytes, so the declared content length is 16,
			// and the body is the int 12 followed by those bytes.
			byte[] toSend = processor.getUTF8Buf("sessionId=-1");
			connect.setContentLength(toSend.length + 4);// payload plus its int length prefix
			connect.writeHeaders();
			processor.sendBytes(toSend);
			processor.endSend();
			connect.readHeaders();
			// The whole reply body, sized by the response's content length, is buffered before any
			// string is parsed from it.
			processor.beginReceive(inputCS,connect.getContentLength());
			response = processor.receive();
			// endsWith rather than equals, so text before OK in the status string is accepted.
			if (response.endsWith("OK")) {
				response = processor.receive();
				this.setServerTID(response);
				response = processor.receive();
				this.setServiceId(response);
				// The connection is disconnected only on success, and the status becomes active
				// only after both ids are stored.
				connect.disconnect();
				setSessionStatus(1);// active
			}
			else {
				response = processor.receive();
				throw new Exception(response);
			}
		}
		catch (Exception ex){
			setSessionStatus(3);// terminated
			Trace.trace(CTPKey.COMPID,"M","E",null,ex.toString());
			throw new CTEException(ex.toString());
		}
	}
	/**
	 * Returns a request connection to the one-slot pool. If the slot is checked out, the
	 * connection is kept for reuse unless its connection field is "close", in which case it is
	 * disconnected. If the slot is already marked free, the returned connection is surplus and is
	 * disconnected.
	 */
	protected synchronized void freeJavaReqConnection(HttpConnectionImp aFreeableConnection) {
		if (!isJavaReqConnectionFree) {
			if (aFreeableConnection.connection.equals("close")) {
				aFreeableConnection.disconnect();
			}
			else {
				isJavaReqConnectionFree=true;
				csReqConnection=aFreeableConnection;
			}
		}
		else {
			aFreeableConnection.disconnect();
		}
	}

	/**
	 * Created on first use and cached, with the same proxy, credential and user-agent setup as
	 * request connections. The servlet path is appended to the server name, so the name must
	 * include a protocol or new URL throws.
	 */
	private HttpConnectionImp getCsEstablishSessionConnection() throws java.lang.Exception {
		URL url;
		if (csEstablishSessionConnection==null) {
			// crear la coneccion
			url = new URL(getServerName() + "/servlet/com.obmerex.cte.cs.servlet.JavaEstablishSessionServlet");
			csEstablishSessionConnection=new HttpConnectionImp(url, getStringSessionType(),getKeyRingClass(),getKeepAliveConnection());
			if (getUseProxy()){
				csEstablishSessionConnection.setProxy(getProxyHost(),getProxyPort());
			}
			csEstablishSessionConnection.setBasicAuthenticationHeader(getServerCredentials ());
			csEstablishSessionConnection.setProxyBasicAuthenticationHeader(getProxyCredentials());
			csEstablishSessionConnection.setUserAgent(getUserAgent());
			csEstablishSessionConnection.connect();
		}
		return csEstablishSessionConnection;
	}
	/**
	 * Example: the first call returns 1 and the next returns 2; past Integer.MAX_VALUE the int
	 * addition wraps to a negative id.
	 */
	protected static synchronized Integer getIdRequest() {
		_idRequestCounter = new Integer(_idRequestCounter.intValue() + 1);
		return _idRequestCounter;
	}

	/**
	 * Hands out the cached connection when it exists and is idle, marking it busy. Otherwise a new
	 * connection is built, connected and cached in its place, so a caller arriving while the slot
	 * is busy gets its own connection rather than waiting.
	 */
	public synchronized HttpConnectionImp getJavaReqConnection() throws java.lang.Exception {
		URL url;
		if (csReqConnection != null && isJavaReqConnectionFree) {
			isJavaReqConnectionFree = false;
			return csReqConnection;
		}
		else {
			// crear conex
			url = new URL(getServerName() + "/servlet/com.obmerex.cte.cs.servlet.JavaReqServlet");
			csReqConnection=new HttpConnectionImp(url,getStringSessionType(),getKeyRingClass(),getKeepAliveConnection());
			if (getUseProxy()) {
				csReqConnection.setProxy(getProxyHost(),getProxyPort());
			}
			csReqConnection.setBasicAuthenticationHeader(getServerCredentials());
			csReqConnection.setProxyBasicAuthenticationHeader(getProxyCredentials());
			csReqConnection.setUserAgent(getUserAgent());
			csReqConnection.connect();
			isJavaReqConnectionFree = false;
			return csReqConnection ;
		}
	}
	public boolean getKeepAliveConnection() {
		return keepAliveConnection;
	}
	public String getKeyRingClass() {
		return keyRingClass;
	}
	public String getProxyCredentials() {
		return this.proxyCredentials;
	}
	public String getProxyHost() {
		return this.proxyHost;
	}
	public int getProxyPort() {
		return proxyPort;
	}
	public int getReconnectionAttempts() {
		return this.ReconnectionAttemptsForSMNotification;
	}

   public boolean getRunInSession() {
      return runInSession;
   }
	 public String getServerCredentials() {
		return this.serverCredentials;
	}
	protected Long getServerId() {
		return this.serverId;
	}
	public String getServerName() {
		return _serverName;
	}
	public String getServerTID() {
		return _serverTID;
	}
	protected String  getServiceId() {
		return _serviceId;
	}

    /**
     * Returns the same value as getServiceId: the id stored by establishSession, or "-1" before
     * that when the no-argument constructor was used.
     */
    public String getSessionId() {
        return _serviceId;
    }

	/**
	 * Synchronized with setSessionStatus so that threads calling it see the latest status.
	 */
	public synchronized int getSessionStatus() {
		return _sessionStatus;
	}
	public int getSessionType() {
		return _sessionType;
	}
	/**
	 * Turns the numeric session type into the name passed to HttpConnectionImp; a type outside 0
	 * to 4 gives null.
	 */
	protected String getStringSessionType() {
		if (_sessionType == 0) return "NonSecure";
		if (_sessionType == 1) return "SSL_RSA_WITH_DES_CBC_SHA";
		if (_sessionType == 2) return "SSL_RSA_EXPORT_WITH_RC4_40_MD5";
		if (_sessionType == 3) return "SSL_RSA_EXPORT_WITH_RC2__CBC_40_MD5";
		if (_sessionType == 3) return "SSL_RSA_WITH_NULL_MD5";
		if (_sessionType == 4) return "SSL_RSA_WITH_NULL_SHA";
		return null;
	}
	
	public long getTimeBetweenReconnectionAttempts() {
		return this.TimeBetweenReconnectionAttempts;
	}
	protected long getTimeout() {
		return this.timeout;
	}
    public boolean getUseCookie(){
        return fieldUseCookie;
    }

	public boolean getUseProxy() {
		return this.useProxy;
	}
	public String getUserAgent() {
		return fieldUserAgent;
	}
	/**
	 * Reads each setting from Configs under the key CSClient.<id>.<name>, where id is the node's
	 * id attribute. Each setting falls back to a default when its key is missing, or for numeric
	 * settings when the value won't parse. The base Service then reads the node, and its result is
	 * returned.
	 */
	public Object persistentFrom(Node aNode) throws CTEException {
		String id = getNodeAttributeValue(aNode,"id");
		isJavaReqConnectionFree=false;
		try {
			setServerName((String)Configs.getSettings().getValueAt("CSClient."+id+".serverName"));
		}
		catch (CTEObjectNotFoundException ex) {
			// A missing server name is only traced, and the name stays as it was.
			String msg = "Debug: Server name not found!";
			String tid = Configs.getTID();
			Trace.trace(CTPKey.COMPID,"M","T",tid,msg);
		}
		try {
			setSessionType((String)Configs.getSettings().getValueAt("CSClient."+id+".sessionType"));
		}
         catch (CTEObjectNotFoundException ex) {
            setSessionType("NonSecure");
      }
		try {
			setKeyRingClass((String)Configs.getSettings().getValueAt("CSClient."+id+".keyRingClass"));
        }
		catch (CTEObjectNotFoundException ex) {
			setKeyRingClass("");
		}
		try {
			setUsedForSrvToClEventNotif(((String)Configs.getSettings().getValueAt("CSClient."+id+".usedForServerToClientEventNotification")).equals("true"));
		}
		catch (CTEObjectNotFoundException ex) {
			setUsedForSrvToClEventNotif(false);
		}
		try {
			// Example: "5000" keeps 5000, while "-1" and "abc" both give 10000.
			long x=new Long((String)Configs.getSettings().getValueAt("CSClient."+id+".timeBetweenReconnectionAttempts")).longValue();
			if (x < 0) setTimeBetweenReconnectionAttempts(10000);
			else setTimeBetweenReconnectionAttempts(x);
		 }
        catch (Exception ex) {
           setTimeBetweenReconnectionAttempts(10000);
        }
		try {
			int y=new Integer((String)Configs.getSettings().getValueAt("CSClient."+id+".reconnectionAttempts")).intValue();
			// Example: -1 and 0 are kept as given, while -2 falls back to 20.
			if (y < -1) setReconnectionAttempts(20);
			else setReconnectionAttempts(y);
		}
		catch (Exception ex) {
			setReconnectionAttempts(20);
		}
		try {
			// A missing useProxy, or a missing proxyHost when useProxy is true, reaches the outer
			// catch and turns the proxy off. A missing or unparsable proxyPort only resets the
			// port to 80.
			setUseProxy(((String)Configs.getSettings().getValueAt("CSClient."+id+".useProxy")).equals("true"));
			if (getUseProxy()) {
				setProxyHost((String)Configs.getSettings().getValueAt("CSClient."+id+".proxyHost"));
				try {
					setProxyPort(new Integer((String)Configs.getSettings().getValueAt("CSClient."+id+".proxyPort")).intValue());
				}
				catch (Exception ex) {
					setProxyPort(80);
				 }
			}
         }
		catch (Exception ex) {
			setUseProxy(false);
		}
		 try {
			 setServerCredentials((String)Configs.getSettings().getValueAt("CSClient."+id+".serverCredentials"));
		}
		catch (Exception ex) {
			setServerCredentials(null);
		}
		try {
			setProxyCredentials((String)Configs.getSettings().getValueAt("CSClient."+id+".proxyCredentials"));
		}
		catch (Exception ex) {
			setProxyCredentials(null);
		}

		try {
			long x=new Long((String)Configs.getSettings().getValueAt("CSClient."+id+".defaultActionFlowTimeout")).longValue();
			if (x < 0) setDefaultActionFlowTimeout(40000);
			else setDefaultActionFlowTimeout(x);
		 }
        catch (Exception ex) {
			setDefaultActionFlowTimeout(40000);
        }
		
		try {
			// Only the exact string false turns keep-alive off; any other value, or no value,
			// leaves it on.
			if( ((String)Configs.getSettings().getValueAt("CSClient."+id+".keepAliveConnection")).equals("false")) {
				setKeepAliveConnection(false);
			}
			else {
				setKeepAliveConnection(true);
			}
		}
		catch (Exception ex) {
			setKeepAliveConnection(true);
		}
		try {
			setUserAgent((String)Configs.getSettings().getValueAt("CSClient."+id+".userAgent"));
		}
		catch (Exception ex) {
			setUserAgent("CSClient");
		}

        try {
            // Only a missing key is caught here and gives true; any value other than exactly true
            // gives false.
            setRunInSession(((String)Configs.getSettings().getValueAt("CSClient."+id+".runInSession")).equals("true"));
        }
        catch (CTEObjectNotFoundException ex) {
            setRunInSession(true);
        }
		
		return super.persistentFrom(aNode);
	}

	/**
	 * Runs asynchronously: the processor is stored under its id before its thread starts, so
	 * sendAndWait can look it up at once. A failure while creating or starting the processor is
	 * only traced, and the id is still returned.
	 */
	public Integer send(ClientFlow operation) throws CTEException { 
		Integer anIdRequest = getIdRequest();
		try {
			JavaReqProcessor processor = new JavaReqProcessor(operation, this, anIdRequest);
			processors.put(anIdRequest,processor);
			Thread t = new Thread (processor);
			t.start();			
		}
		catch (Exception ex) {
			String msg = "Error: Exception trying to send: "+ex;
			String tid = Configs.getTID();
			Trace.trace(CTPKey.COMPID,"M","E",tid,msg);
		}
		return anIdRequest;
		
	}


	
	public void sendAndWait(ClientFlow operation) throws CTEException {
		sendAndWait(operation, getDefaultActionFlowTimeout());
	}
	/**
	 * Removes the processor from the table before waiting, so the table does not keep it after
	 * this call. Any exception, including one from the wait, is rethrown as CTEException with only
	 * its message.
	 */
	public void sendAndWait(ClientFlow operation, long timeout) throws CTEException {
		JavaReqProcessor processor;
		try {
			Integer anIdRequest = send(operation);
			processor = (JavaReqProcessor) processors.remove(anIdRequest);
			processor.receive(timeout);
		}
		catch (Exception ex) {
			throw new CTEException(ex.getMessage());
		}
	}
	public void setKeepAliveConnection(boolean keepAliveConnection) {
		this.keepAliveConnection = keepAliveConnection;
	}
	public void setKeyRingClass(java.lang.String keyRingClass) {
		this.keyRingClass = keyRingClass;

	}
	public void setProxyCredentials(String proxyCredentials) {
		this.proxyCredentials = proxyCredentials;
	}
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}
	public void setReconnectionAttempts(int reconnectionAttempts) {
		this.ReconnectionAttemptsForSMNotification = reconnectionAttempts;
	}

   public void setRunInSession(boolean runInSession) {
      this.runInSession = runInSession;
   }
	public void setServerCredentials(String serverCredentials) {
		this.serverCredentials = serverCredentials;
	}
	protected void setServerId(Long serverId) {
		this.serverId = serverId;
	}
	public void setServerName(String serverName) {
		this._serverName = serverName;
	}
	private void setServerTID(java.lang.String serverTID) {
		this._serverTID = serverTID;
	}
	private void setServiceId(java.lang.String serviceId) {
		this._serviceId = serviceId;
	}
	/**
	 * Traces only real changes; setting the current status again does nothing.
	 */
	private synchronized void setSessionStatus(int newStatus) {
		if (_sessionStatus != newStatus) {
			_sessionStatus = newStatus;
			String msg = "Information: Sending a CSStatusChangedEvent with new status = "+newStatus;
			String tid = Configs.getTID();
			Trace.trace(CTPKey.COMPID,"M","T",tid,msg);
		}
	}
	/**
	 * Names are compared exactly, so an unrecognised name leaves the current type unchanged; a
	 * null name throws NullPointerException from compareTo.
	 */
	public void setSessionType(java.lang.String sessionType) {
		if (sessionType.compareTo("NonSecure")==0) {
			_sessionType = 0;
		}
		if (sessionType.compareTo("SSL_RSA_WITH_DES_CBC_SHA")==0) {
			_sessionType = 1;
		}
		if (sessionType.compareTo("SSL_RSA_EXPORT_WITH_RC4_40_MD5")==0) {
			_sessionType = 2;
		}
		if (sessionType.compareTo("SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5")==0) {
			_sessionType = 3;
		}
		if (sessionType.compareTo("SSL_RSA_WITH_NULL_MD5")==0) {
			_sessionType = 3;
		}
		if (sessionType.compareTo("SSL_RSA_WITH_NULL_SHA")==0) {
			_sessionType = 4;
		}
	}
	public void setTimeBetweenReconnectionAttempts(long TimeBetweenReconnectionAttempts) {
		this.TimeBetweenReconnectionAttempts = TimeBetweenReconnectionAttempts;

	}
	protected void setTimeout(long timeout) {
		this.timeout = timeout;
	}
    private void setUseCookie(boolean aUseCookie){
        fieldUseCookie = aUseCookie;
    }
	public void setUsedForSrvToClEventNotif(boolean isUsedForNotification) {
		this._usedForSrvToClEventNotif = isUsedForNotification;
	}
	public void setUseProxy(boolean useProxy) {
		this.useProxy = useProxy;
	}
	public void setUserAgent(String aUserAgent) {
		fieldUserAgent = aUserAgent;
	}

}
