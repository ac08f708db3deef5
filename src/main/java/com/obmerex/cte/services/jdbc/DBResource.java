/*
 * Holds the settings of one JDBC resource: its identity and credentials, driver and URL, JNDI
 * lookup details, timing values and connection counters. Most fields are public and are also
 * exposed through plain getters and setters, so callers may use either route. validationSql and
 * checkInterval are private and reachable only through their accessors. The pool service in this
 * package fills the identity, credential, type and JNDI fields straight from configuration
 * attributes and then keys the object by resourceName.
 */
package com.obmerex.cte.services.jdbc;

/* 存放JDBC资源配置信息属性的对象类 
 * */



public class DBResource { 
	// 下面定义JDBC资源的属性信息 

	//连接池资源ID 
	public String resourceName = ""; 
	//数据库类型 
	public String  dbType = ""; 
	//根据用户名和密码获取的资源需要的用户名 
	public String  dbUserName = ""; 
	//根据用户名和密码获取的资源需要的密码 
	public String  dbPassword = ""; 
	//检测连接是否有效的SQL语句 
	private String validationSql = ""; 
	//检测连接是否有效的时间间隔 
	private int checkInterval = 300000; 
	//JDBC Driver
	public String driverName = ""; 

	//DB链接URL
	public String  dbURL = ""; 
	//链接超时 
	public int connectionTimeOut = 180000; 
	//空闲链接超时
	public int idleTimeOut = 300000; 
   
	//初始化JNDIContext的环境变量 
	public String init_ctx_Factory = null;
	//JNDIURL
	public String jndiURI = null;		    
	// java:comp/env/jdbc/dba,dbb、dbc根据使用的配置 
	public String jndiName = null;		    
	//java security properties principal怎么指明配置 
	public String jndiSECURITY_PRINCIPAL  = null;	      
	//java security properties credentials怎么指明配置 
	public String jndiSECURITY_CREDENTIALS  = null;	     
	//jndi 
	public String jndiURL_PKG_PREFIXES  = null;	       
   
	// 当前的链接数 
	public int currentConn = 0; 
	// 每个连接池最大的可拥有链接数 
	public int maxConnection = 10; 
	// 已分配的链接数 
	public long allocatedConn = 0; 
	// 已返回的链接数 
	public long returnedConn = 0; 

   /**
    * Leaves every field at its default; the pool service builds its entries this way before
    * filling them from configuration attributes. Until set, the JNDI fields stay null and the
    * other strings stay empty.
    */
   public DBResource()
   {
   	//default constructor
   }

   /**
    * Sets the driver-based connection details; maxConnection keeps its default of 10 and the JNDI
    * fields stay null.
    */
   public DBResource(String resourceName, String driverName, String dbURL, String dbUserName, String dbPassword)
   {
     this.resourceName = resourceName;
     this.driverName = driverName;
     this.dbURL = dbURL;
     this.dbUserName = dbUserName;
     this.dbPassword = dbPassword;
   }

   /**
    * Credential-only form: the driver name and URL stay empty, and maxConnection is set to 0
    * instead of the default 10.
    */
   public DBResource(String resourceName,String dbUserName,String dbPassword)
   { 
    //最大链接数设为0
   	this.resourceName=resourceName;
   	this.dbUserName=dbUserName;
   	this.dbPassword=dbPassword;
   	this.maxConnection=0;
   }

   
   
   /**
    * The allocated and returned counters are longs, while currentConn and maxConnection are ints;
    * within this class only their setters change them.
    */
   public long getAllocatedConn()
   {
	    return allocatedConn;
   }
   
   public int getCheckInterval()
   {
	    return checkInterval;
   }
   
   public int getConnectionTimeOut()
   {
	    return connectionTimeOut;
   }
   
   public int getCurrentConn()
   {
	    return currentConn;
   }
   
   /**
    * Returns the stored password as is; the pool service passes it to DataSource.getConnection
    * when dbUserName is non-blank.
    */
   public String getDbPassword()
   {
	    return dbPassword;
   }
	
   /**
    * The pool service compares dbType case-insensitively with SYBASE to decide whether each new
    * connection runs set chained off, and the empty default skips that step.
    */
   public String getDbType()
   {
	    return dbType;
   }
	
   public String getDbURL()
   {
	    return dbURL;
   }
	
   public String getDbUserName()
   {
	    return dbUserName;
   }
   
   public String getDriverName()
   {
   	return driverName;
   }
	
   public int getIdleTimeOut()
   {
	    return idleTimeOut;
   }
   
   /**
    * Reads init_ctx_Factory despite the different casing of the accessor name. The pool service
    * treats a null or blank value as the signal to look up through the container's java:comp/env
    * context.
    */
   public String getInit_ctx_factory()
   {
	    return init_ctx_Factory;
   }
	
   public String getJndiName()
   {
	    return jndiName;
   }
	
   public String getJndiSECURITY_CREDENTIALS()
   {
	    return jndiSECURITY_CREDENTIALS;
   }
	
   public String getJndiSECURITY_PRINCIPAL()
   {
	    return jndiSECURITY_PRINCIPAL;
   }
	
   public String getJndiURI()
   {
	    return jndiURI;
   }
	
   public String getJndiURL_PKG_PREFIXES()
   {
	    return jndiURL_PKG_PREFIXES;
   }
	
   public int getMaxConnection()
   {
	    return maxConnection;
   }
	
   public String getResourceName()
   {
	    return resourceName;
   }
	
   public long getReturnedConn()
   {
	    return returnedConn;
   }
	
   /**
    * validationSql starts empty and checkInterval starts at 300000; both are private, so these
    * accessors are the only way to read or change them.
    */
   public String getValidationSql()
   {
	    return validationSql;
   }

   public void setAllocatedConn(long allocatedConn)
   {
	    this.allocatedConn = allocatedConn;
   }
	
   public void setCheckInterval(int checkInterval)
   {
	    this.checkInterval = checkInterval;
   }

   public void setConnectionTimeOut(int connectionTimeOut)
   {
	    this.connectionTimeOut = connectionTimeOut;
   }

   public void setCurrentConn(int currentConn)
   {
	    this.currentConn = currentConn;
   }
   
   public void setDbPassword(String dbPassword)
   {
	    this.dbPassword = dbPassword;
   }
	
   public void setDbType(String dbType)
   {
	    this.dbType = dbType;
   }
	
   public void setDbURL(String dbURL)
   {
	    this.dbURL = dbURL;
   }
	
   public void setDbUserName(String dbUserName)
   {
        this.dbUserName = dbUserName;
   }
   
   public void setDriverName(String driverName)
   {
   	this.driverName = driverName;
   }
	
   public void setIdleTimeOut(int idleTimeOut)
   {
	    this.idleTimeOut = idleTimeOut;
   }
	
   public void setInit_ctx_factory(String init_ctx_Factory)
   {
	    this.init_ctx_Factory = init_ctx_Factory;
   }
	
   public void setJndiName(String jndiName)
   {
	    this.jndiName = jndiName;
   }
	
   public void setJndiSECURITY_CREDENTIALS(String jndiSECURITY_CREDENTIALS)
   {
	    this.jndiSECURITY_CREDENTIALS = jndiSECURITY_CREDENTIALS;
   }

   public void setJndiSECURITY_PRINCIPAL(String jndiSECURITY_PRINCIPAL)
   {
        this.jndiSECURITY_PRINCIPAL = jndiSECURITY_PRINCIPAL;
   }

   public void setJndiURI(String jndiURI)
   {
	    this.jndiURI = jndiURI;
   }
	
   public void setJndiURL_PKG_PREFIXES(String jndiURL_PKG_PREFIXES)
   {
	    this.jndiURL_PKG_PREFIXES = jndiURL_PKG_PREFIXES;
   }
	
   public void setMaxConnection(int maxConnection)
   {
	    this.maxConnection = maxConnection;
   }

   public void setResourceName(String resourceName)
   {
	   this.resourceName = resourceName;
   }

   public void setReturnedConn(long returnedConn)
   {
	   this.returnedConn = returnedConn;
   }

   public void setValidationSql(String validationSql)
   {
	   this.validationSql = validationSql;
   }	
}
