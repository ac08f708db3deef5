/*
 * Keeps JNDI-bound DataSources by resource name and hands out and takes back connections from
 * them. persistentFrom reads JDBCResource elements from a configuration node into DBResource
 * descriptors. addJDBCResource looks each one up through JNDI and stores the DataSource and its
 * descriptor under the same name. The service then registers itself as the shared
 * CTEConstance.JDBCPool used by callers such as ProcedureAccessServiceForSybase. Connections are
 * handed out with auto-commit off and counted in ConnectionManager.inUseConnections,
 * releaseConnection rolls back, decrements the count and closes, and terminate clears the shared
 * registration.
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
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import oracle.jdbc.driver.OracleConnection;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * JDBC连接池管理服务。
 * 用于管理JDBC连接的服务。
 */
public class WasJDBCConnectionPoolService extends Service implements JDBCConnectionPool{

	private Hashtable JDBCResources = new Hashtable(); // 存储各个在J2EE服务器上的联接池
	private Hashtable ResourceDefines = new Hashtable();   // 存储各个在J2EE服务器上的联接池所定义的联接
	public static int cons=0;

	/**
	 * JDBCConnectionPoolService 构造函数。
	 */
	 public WasJDBCConnectionPoolService() {
		super();
	 }

	/**
	 * JDBCConnectionPoolService 构造函数。
	 * @param Servicename 服务的名字。
	 */
	 public WasJDBCConnectionPoolService(String Servicename) throws IOException {
		super(Servicename);
	 }

	/**
	 * 将JDBC资源加入到JDBC连接池中。
	 * @param aJdbcResource JDBC连接池中的资源。
	 */
	 public void addJDBCResource(DBResource aJdbcResource) {
		// Only configured JNDI settings are passed; with none set, the no-argument InitialContext
		// takes its environment from system properties or jndi.properties.
		try {
			Properties prop = new Properties();
			if (aJdbcResource.init_ctx_Factory != null) {
				prop.setProperty(Context.INITIAL_CONTEXT_FACTORY,aJdbcResource.init_ctx_Factory);
			}
			if (aJdbcResource.jndiURI != null) {
				prop.setProperty(Context.PROVIDER_URL,aJdbcResource.jndiURI);
			}
			if (aJdbcResource.jndiSECURITY_PRINCIPAL != null) {
				prop.setProperty(Context.SECURITY_PRINCIPAL,aJdbcResource.jndiSECURITY_PRINCIPAL);
			}
			if (aJdbcResource.jndiSECURITY_CREDENTIALS != null) {
				prop.setProperty(Context.SECURITY_CREDENTIALS,aJdbcResource.jndiSECURITY_CREDENTIALS);
			}
			if (aJdbcResource.jndiURL_PKG_PREFIXES != null) {
				prop.setProperty(Context.URL_PKG_PREFIXES,aJdbcResource.jndiURL_PKG_PREFIXES);
			}
			Context ctx = null;
			if (prop.size() != 0) {
				ctx = new InitialContext(prop);
			} else {
				ctx = new InitialContext();
			}
			DataSource ds = null;
			ds = (DataSource)ctx.lookup(aJdbcResource.jndiName);
			// Both tables are filled only after a successful lookup, so they hold the same
			// resource names.
			this.JDBCResources.put(aJdbcResource.resourceName, ds);
			this.ResourceDefines.put(aJdbcResource.resourceName,aJdbcResource);
		} catch(Exception e) {
			// A failed lookup is only traced; the resource stays unknown and later getConnection
			// calls for it end in a TranFailException.
			Trace.trace("->JDBC","H","E",Configs.getTID(),"Failed to initialize the JDBCResource["+aJdbcResource.resourceName+"]"+"\nException: "+e.getMessage());
		}
	 }

	/**
	 * 从 JDBC连接池中取出一个JDBC连接。
	 * @param name JDBC连接所对应的资源名称。
	 * @return JDBC连接。
	 */
	public Connection getConnection(String name) throws TranFailException{
		try {
			DataSource ds = (DataSource) this.JDBCResources.get(name);
			DBResource aDBResource = (DBResource)this.ResourceDefines.get(name);
			Connection con = null;
			// A non-blank user name in the descriptor selects credentialed access; otherwise the
			// data source's own default credentials are used.
			if(aDBResource.dbUserName != null && aDBResource.dbUserName.trim().length() > 0) {
				con = ds.getConnection(aDBResource.dbUserName,aDBResource.dbPassword);
			} else {
				con = ds.getConnection();
			}
			if (con==null)throw new TranFailException("22101","WasJDBCConnectionPoolService.getConnection(String)","Failed to get dbConnection!","");
			synchronized (this) {
				ConnectionManager.inUseConnections++;
			}
			// Auto-commit is turned off, so callers must commit their work, and anything left
			// uncommitted is rolled back by releaseConnection.
			con.setAutoCommit(false);
			return con;
		} catch (Exception e) {
			throw new TranFailException("WasJDBCConnectionPoolService001","WasJDBCConnectionPoolService.getConnection(String)",e.getMessage(),CTEConstance.getExceptionStackMsg(e));
		}
	}

	/**
	 * 从 JDBC连接池中取出一个JDBC连接。
	 * @param name JDBC连接所对应的资源名称。
	 * @return JDBC连接。
	 */
	public Connection getConnection(String name,String userid,String password) throws TranFailException{
		try {
			DataSource ds = (DataSource) this.JDBCResources.get(name);
			// Uses the given credentials instead of those in the descriptor, and otherwise works
			// like getConnection(name).
			Connection con = ds.getConnection(userid,password);
			if (con==null)throw new Exception("Failed to get dbConnection!");
			synchronized (this) {
				ConnectionManager.inUseConnections++;
			}
			con.setAutoCommit(false);
			return con;
		} catch(Exception e) {
			throw new TranFailException("WasJDBCConnectionPoolService001","WasJDBCConnectionPoolService.getConnection(String)",e.getMessage(),CTEConstance.getExceptionStackMsg(e));
		}
	}

	/**
	 * 将一个JDBC连接返回到JDBC连接池中。
	 * @param name JDBC连接所对应的资源名称。
	 * @param con 一个JDBC连接。
	 */
	public void releaseConnection(String name,Connection con) {
		// Each cleanup step has its own try, so a failure closing Oracle statements or rolling
		// back still lets the count drop and the connection close.
		try {
			try {
				if( con instanceof OracleConnection) {
					((OracleConnection)con).close_statements();
				}
			} catch(Exception ex){}
			try {
				// Rolling back discards any work the caller did not commit, since connections are
				// handed out with auto-commit off.
				con.rollback();
			} catch(Exception ex){}
			synchronized (this) {
				ConnectionManager.inUseConnections--;
			}
			con.close();
		} catch (Exception e) {
			Trace.trace("->JDBC","H","E",Configs.getTID(),"Failed to release connection!\nException:"+e.getMessage());
		}
	}

	/**
	 * 根据结点恢复本JDBC连接池服务。
	 * @param aNode 恢复本JDBC连接池服务的结点。
	 * @return 总是返回null。
	 */
	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);
		NodeList childNodes = aNode.getChildNodes();
		int j = childNodes.getLength();
		for (int k=0;k < j; k++) {
			Node nextNode = childNodes.item(k);
			// Only element children named JDBCResource are read here; other children are ignored
			// by this loop.
			if(CTEConstance.isElementNode(nextNode) && nextNode != null && (nextNode.getNodeName().trim().equals("JDBCResource"))){
				DBResource aDBResource = new DBResource();
				NamedNodeMap childAttrMap = nextNode.getAttributes();
				int len = childAttrMap.getLength();
				for( int i = 0 ; i < len ; i++) {
					Node attrNode = childAttrMap.item(i);
					String attrName = attrNode.getNodeName().trim();
					String attrValue = attrNode.getNodeValue();
					// Attribute names map one-to-one onto DBResource fields, except that
					// resourceID becomes resourceName. maxConnection must be numeric, or the
					// NumberFormatException propagates out of this method.
					if (attrName.equals("resourceID")) aDBResource.resourceName = attrValue;
					else if (attrName.equals("driverName")) aDBResource.driverName = attrValue;
					else if (attrName.equals("dbURL")) aDBResource.dbURL = attrValue;
					else if (attrName.equals("dbUserName")) aDBResource.dbUserName = attrValue;
					else if (attrName.equals("dbPassword")) aDBResource.dbPassword = attrValue;
					else if (attrName.equals("maxConnection")) aDBResource.maxConnection = new Integer(attrValue);
					else if (attrName.equals("init_ctx_factory")) {
						aDBResource.init_ctx_Factory = attrValue;
					}else if (attrName.equals("jndiURI")) {
						// Blank JNDI attributes are skipped with continue, leaving the field null
						// so addJDBCResource omits it from the context properties.
						if (attrValue == null || attrValue.trim().length() == 0) continue;
						aDBResource.jndiURI = attrValue;
					}else if (attrName.equals("jndiName")) {
						if (attrValue == null || attrValue.trim().length() == 0) continue;
						aDBResource.jndiName = attrValue;
					}else if (attrName.equals("jndiSECURITY_PRINCIPAL")) {
						if (attrValue == null || attrValue.trim().length() == 0) continue;
						aDBResource.jndiSECURITY_PRINCIPAL = attrValue;
					}else if (attrName.equals("jndiSECURITY_CREDENTIALS")) {
						if (attrValue == null || attrValue.trim().length() == 0) continue;
						aDBResource.jndiSECURITY_CREDENTIALS = attrValue;
					}else if (attrName.equals("jndiURL_PKG_PREFIXES")) {
						if (attrValue == null || attrValue.trim().length() == 0) continue;
						aDBResource.jndiURL_PKG_PREFIXES = attrValue;
					}
				}
				// Entries without a resourceID are dropped without any trace.
				if (aDBResource.resourceName != null) {
					addJDBCResource(aDBResource);
				}
			}
		}
		// Registration happens even when no resource loaded, making this instance the pool
		// returned to code that reads CTEConstance.JDBCPool.
		CTEConstance.JDBCPool = this;
		return null;

	}

	/**
	 * 重置本JDBC连接池服务。
	 */
	public void reset() {
	}

	/**
	 * 终止本JDBC连接池服务。
	 */
	public void terminate() throws CTEException {
		// After this, ProcedureAccessServiceForSybase gets no connection and its release step does
		// nothing.
		CTEConstance.JDBCPool = null;
	}

}
