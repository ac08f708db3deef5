/*
 * Registers JNDI-bound DataSources under resource names and hands out connections from them.
 * persistentFrom reads each JDBCResource child element into a DBResource and looks up its
 * DataSource. It stores both objects in two tables under the same name, then publishes this
 * service as the global CTEConstance.JDBCPool, which terminate clears. Both getConnection forms
 * return a connection with auto-commit off, run set chained off first for Sybase, and raise the
 * shared ConnectionManager.inUseConnections counter. releaseConnection rolls back, closes and
 * lowers that counter, so every obtained connection should be passed back through it.
 */
package com.obmerex.cte.services.jdbc;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.util.database.ConnectionManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * JDBC connection pool service that obtains connections from DataSources
 * looked up through JNDI.
 *
 */
public class DsJDBCConnectionPoolService extends Service implements JDBCConnectionPool{

	public static final String COMPID	= "->JDBC";

	/**
	 * Lock held while this instance changes the shared in-use counter.
	 */
	Object poolSem = new Object();
	
 	/**
 	 *资源名称到对应DataSource的映射
 	 */
	private Hashtable JDBCResources = new Hashtable();
	
	//资源名称到对应DBResource配置信息的映射
	private Hashtable  resourceDefines = new Hashtable(); 
 	
	/**
	 * Constructor for DsJDBCConnectionPoolService.
	 */
	public DsJDBCConnectionPoolService() {
		super();
	}
	
	public DsJDBCConnectionPoolService(String name) throws IOException{
		super(name);
	}
	
	
	
	/**
	 * 从配置节点中取得JDBC连接池的配置信息，其结构样式如下所示
	 * <JDBCResources>
	 * <JDBCResource resourceID="dba" dbType="sybase"  dbUserName="user1"  dbPassword="********"/>
	 * <JDBCResource resourceID="dbb" dbType="oracle"  dbUserName="user2"  dbPassword="********"/>
	 * <JDBCResource resourceID="dbc" dbType="db2"  dbUserName="user3"  dbPassword="********"/>
	 * </JDBCResources>
	 * 每个资源以resourceID作为key字进行登记
	 */
	public Object persistentFrom(Node aNode) throws CTEException{
		// The base class handles the node first. Only element children named JDBCResource are
		// processed, and any other attributes on them are ignored.
		super.persistentFrom(aNode);

		NodeList childNodes=aNode.getChildNodes();
		for(int i=0;i<childNodes.getLength();i++){
			Node nextNode=childNodes.item(i);
			if(CTEConstance.isElementNode(nextNode)&&(nextNode!=null)){
				if(nextNode.getNodeName().equals("JDBCResource")){
					DBResource dbResource=new DBResource();
					NamedNodeMap childAttrMap=nextNode.getAttributes();
					for(int j=0;j<childAttrMap.getLength();j++){
						Node attrNode=childAttrMap.item(j);
						String attrName=attrNode.getNodeName().trim();
						String attrValue=attrNode.getNodeValue();
						
						if (attrName.equals("resourceID")) {
							dbResource.resourceName=attrValue;
						} else if (attrName.equals("init_ctx_factory")) {
							dbResource.init_ctx_Factory = attrValue; 
							} else if (attrName.equals("jndiURI")) {
								dbResource.jndiURI = attrValue; 
								} else if (attrName.equals("jndiName")) {
									dbResource.jndiName = attrValue; 
									}else if (attrName.equals("dbType")) {
										dbResource.dbType = attrValue; 
									}else if (attrName.equals("dbUserName")) {
										dbResource.dbUserName = attrValue; 
									}else if (attrName.equals("dbPassword")) {
										dbResource.dbPassword = attrValue; 
									}else if (attrName.equals("jndiSECURITY_PRINCIPAL")) {
										dbResource.jndiSECURITY_PRINCIPAL = attrValue; 
									}else if (attrName.equals("jndiSECURITY_CREDENTIALS")) {
										dbResource.jndiSECURITY_CREDENTIALS = attrValue; 
									}else if (attrName.equals("jndiURL_PKG_PREFIXES")) {
										dbResource.jndiURL_PKG_PREFIXES = attrValue; 
									}
					}
					if(dbResource.resourceName != null)
						 addJDBCResource(dbResource);
				}
			}
		}
		// Published only after every resource has been attempted; a resource whose lookup failed
		// is simply absent from both tables.
		CTEConstance.JDBCPool = this;
		return null;
	}

	private void addJDBCResource(DBResource aDbResource){
		try{
			Context ctx = null;
			boolean haveFactory = false;
			
			// A blank factory counts as absent and sends the lookup through the container's
			// java:comp/env context instead.
			if((aDbResource.init_ctx_Factory!=null) && (! (aDbResource.init_ctx_Factory.trim().length()==0)) ) 
			  haveFactory = true;
			
	    //java:comp/env/jdbc/dba,dbb,dbc根据使用的配置进行解析
	    if(haveFactory)
	    {
	    	Properties prop = new Properties();

    		prop.setProperty(Context.INITIAL_CONTEXT_FACTORY,aDbResource.init_ctx_Factory);
    		// Each optional JNDI setting is added only when non-null, so a setting left out of the
    		// configuration is simply not passed to the InitialContext.
    		if(aDbResource.jndiURI!=null)
    			prop.setProperty(Context.PROVIDER_URL,aDbResource.jndiURI);
    		if(aDbResource.jndiSECURITY_PRINCIPAL!=null)
    			prop.setProperty(Context.SECURITY_PRINCIPAL,aDbResource.jndiSECURITY_PRINCIPAL);
    		if(aDbResource.jndiSECURITY_CREDENTIALS!=null)
    			prop.setProperty(Context.SECURITY_CREDENTIALS,aDbResource.jndiSECURITY_CREDENTIALS);
    		if(aDbResource.jndiURL_PKG_PREFIXES!=null)
    			prop.setProperty(Context.URL_PKG_PREFIXES,aDbResource.jndiURL_PKG_PREFIXES);
    		ctx = new InitialContext(prop);
		 }
	   else//未配置factory时从容器的java:comp/env中查找
	   {
	  	 ctx = new InitialContext();
	   	 // Without a factory, jndiName is resolved relative to java:comp/env; e.g. jdbc/dba is
	   	 // looked up as java:comp/env/jdbc/dba.
	   	 ctx = (Context)ctx.lookup("java:comp/env");
	   }
	    
			DataSource ds = (DataSource)ctx.lookup(aDbResource.jndiName.trim());
			// Both tables are written only after the lookup succeeds, so they hold the same names;
			// a repeated resourceID replaces the earlier entry in each.
			JDBCResources.put(aDbResource.resourceName, ds);
			resourceDefines.put(aDbResource.resourceName,aDbResource);

		}catch(Exception e){
			// Any failure, including a null jndiName, is only logged, so one bad resource does not
			// stop the others from loading.
			Trace.trace(COMPID, "M", "W", Configs.getTID(), 
				"Initialize JDBCResource ["+aDbResource+"] failed! Error:"+e);
		}
	}

	public Hashtable getResourceDefines()
	{
		return resourceDefines; 
	}
	/**
	 * 根据资源名称从对应的DataSource取得连接，并关闭自动提交
	 * 配置了dbUserName时使用配置中的用户名和密码申请连接
	 */
	public Connection getConnection(String aResourceName) throws TranFailException{
		try{

			// An unregistered name yields null here, and the resulting exception is wrapped as
			// DsJDBCConnectionPoolService002.
			DataSource ds = (DataSource)JDBCResources.get(aResourceName);
			DBResource dbr = (DBResource)resourceDefines.get(aResourceName);
			Connection con = null;
			// dbUserName defaults to an empty string, so a resource configured without it falls
			// back to the DataSource's own credentials.
			if (dbr.dbUserName != null &&  dbr.dbUserName.trim().length() > 0){
				con = ds.getConnection(dbr.dbUserName, dbr.dbPassword);
			}else{
				con = ds.getConnection();
			}

			if(con==null){
				throw new TranFailException("DsJDBCConnectionPoolService001", 
						"DsJDBCConnectionPoolService.getConnection(aResourceName)", "Failed to obtain db connection!", 
						"");
			}

			// With auto-commit off, work is kept only if the caller commits; releaseConnection
			// rolls back whatever is left.
			con.setAutoCommit(false);
			//Sybase需关闭chained模式
			if(dbr.dbType.equalsIgnoreCase("SYBASE")){
				Statement stmt = con.createStatement();
				stmt.execute("set chained off");
				stmt.close();
			}
			try{
				synchronized(poolSem){
					// Counted only after setup succeeds, so a failure above leaves the counter
					// unchanged.
					ConnectionManager.inUseConnections++;
				}
			}catch(Exception e){
			}
			return con;
		}catch(TranFailException te){
			// Rethrown as is so that code 001 is not rewrapped as 002.
			throw te;
		}catch(Exception e){
			throw new TranFailException("DsJDBCConnectionPoolService002", 
						"DsJDBCConnectionPoolService.getConnection(aResourceName)",
						e.getMessage(),
						CTEConstance.getExceptionStackMsg(e));
		}
	}
	
	/**
	 * Same steps as the one-argument form, except that it uses the caller's credentials and
	 * ignores the configured ones.
	 */
	public Connection getConnection(String aResourceName, String aUserName, String aPassword)
	throws TranFailException{
		try{
			DataSource ds = (DataSource)JDBCResources.get(aResourceName);
			DBResource dbr = (DBResource)resourceDefines.get(aResourceName);
			Connection con = ds.getConnection(aUserName, aPassword);
			if(con==null){
				throw new TranFailException("DsJDBCConnectionPoolService001", 
						"DsJDBCConnectionPoolService.getConnection(aResourceName, aUserName, aPassword)", "Failed to obtain db connection!", 
						"");
			}
			con.setAutoCommit(false);
			//Sybase需关闭chained模式
			if(dbr.dbType.equalsIgnoreCase("SYBASE")){
				Statement stmt = con.createStatement();
				stmt.execute("set chained off");
				stmt.close();
			}
			try{
				synchronized(poolSem){
					ConnectionManager.inUseConnections++;
				}
			}catch(Exception e){
				//ignore!
			}
			return con;
		}catch(TranFailException te){
			throw te;
		}catch(Exception e){
			throw new TranFailException("DsJDBCConnectionPoolService002", 
						"DsJDBCConnectionPoolService.getConnection(aResourceName, aUserName, aPassword)",
						e.getMessage(),
						CTEConstance.getExceptionStackMsg(e));
		}
	}
	
	public void releaseConnection(String aResourceName, Connection aConnection){
		// A null connection is ignored and leaves the counter unchanged.
		if ( aConnection != null) {
			// Rolling back before the close discards uncommitted work. A rollback error is
			// swallowed so that the close in finally still runs.
			try{
				//关闭前回滚未提交的事务
				if (aConnection.isClosed()==false)
						aConnection.rollback();				
			} catch (Exception e) {
			} finally {
				try {
					aConnection.close();
				} catch (Exception e) {
			  	Trace.trace(COMPID, "M", "W", Configs.getTID(), "Release Connection failed! Error:"+e);
			  }
				aConnection = null;
			}
			try{
	  		synchronized(poolSem){
					// Decremented for every non-null connection passed in, even when close failed,
					// to balance the increment made in getConnection.
					ConnectionManager.inUseConnections--;
				}
			}catch(Exception e){
				//ignore!
			}
		}
	}
	
	public void reset(){
	}

	/**
	 * 清除全局的连接池引用
	 */
	public void terminate() throws CTEException{
		// Clears the global reference set by persistentFrom; the registered DataSources remain in
		// this instance's tables.
		CTEConstance.JDBCPool = null;
	}
}
