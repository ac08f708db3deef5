/*
 * getConnection, releaseConnection, reset and the int form of setMaxDBCon all lock the pool
 * object, and getConnection waits on that lock. The other three call notifyAll, so a blocked
 * caller rechecks for an idle connection or a free slot. idle and idleSince change together, with
 * each idle connection mapped to the time it came back. lend is where a connection becomes counted
 * as in use.
 */
package com.obmerex.util.database;

import com.obmerex.cte.base.Trace;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

/**
 * JDBC连接池:按驱动、URL、用户名和密码建立连接,最多maxDBCon个;
 * 连接用完放回空闲列表,空闲超过idleTimeOut的关闭,空闲超过checkInterval的先用validationSQL检查;
 * 连接全部占用时最多等待connectionTimeOut毫秒。
 * maxConnections、inUseConnections为各连接池共用的计数(监控读取)。
 */
public class ConnectionManager {

	// 同时占用连接数的最高值
	public static int maxConnections = 0;
	// 当前占用的连接数
	public static int inUseConnections = 0;

	private String driver;
	private String url;
	private String user;
	private String password;
	private int idleTimeOut = 300000;
	private int connectionTimeOut = 180000;
	private int maxDBCon = 10;
	private int checkInterval = 300000;
	private String validationSQL = "";

	private Vector idle = new Vector();
	// 空闲连接 -> 放回的时间
	private Hashtable idleSince = new Hashtable();
	private Vector inUse = new Vector();

	public ConnectionManager(String driver, String url, String user, String password) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public synchronized Connection getConnection() throws SQLException {
		// The deadline is fixed once, so repeated wakeups share a single connectionTimeOut budget
		// instead of each starting a fresh wait.
		long end = System.currentTimeMillis() + connectionTimeOut;
		while (true) {
			while (!idle.isEmpty()) {
				Connection con = (Connection) idle.remove(idle.size() - 1);
				long idleTime = System.currentTimeMillis() - ((Long) idleSince.remove(con)).longValue();
				// With the defaults, a connection idle for 200000 ms is reused unchecked. One idle
				// for exactly 300000 ms is checked with validationSQL, because checkInterval is
				// inclusive. One idle for 300001 ms is closed unchecked, because idleTimeOut is
				// exclusive.
				if (idleTime > idleTimeOut || (idleTime >= checkInterval && !isValid(con))) {
					close(con);
					continue;
				}
				return lend(con);
			}
			// Only lent connections count toward the limit here; the loop above ends only when the
			// idle list is empty.
			if (inUse.size() < maxDBCon) {
				try {
					if (driver != null && driver.trim().length() > 0)
						Class.forName(driver.trim());
				} catch (ClassNotFoundException e) {
					throw new SQLException("JDBC driver [" + driver + "] not found");
				}
				// If DriverManager.getConnection throws, lend is never reached, so a failed open
				// is never counted.
				return lend(DriverManager.getConnection(url, user, password));
			}
			long wait = end - System.currentTimeMillis();
			if (wait <= 0)
				throw new SQLException("no free connection to [" + url + "] within " + connectionTimeOut + " ms");
			try {
				wait(wait);
			} catch (InterruptedException e) {
				throw new SQLException("interrupted while waiting for a connection");
			}
		}
	}

	/**
	 * 连接放回池中;null或已放回的连接不处理
	 */
	public synchronized void releaseConnection(Connection con) {
		// Vector.remove returns false for a connection this pool did not lend or has already taken
		// back, so the counter is never decremented twice.
		if (con == null || !inUse.remove(con))
			return;
		inUseConnections--;
		try {
			// A connection is closed rather than kept if it is already closed or if the pool is
			// full. The pool can be full here after setMaxDBCon lowers the limit, for example from
			// 10 to 5 while 8 connections are lent.
			if (con.isClosed() || idle.size() + inUse.size() >= maxDBCon)
				close(con);
			else {
				idle.addElement(con);
				idleSince.put(con, new Long(System.currentTimeMillis()));
			}
		} catch (SQLException e) {
			close(con);
		}
		notifyAll();
	}

	/**
	 * 关闭池中所有连接
	 */
	public synchronized void reset() {
		for (int i = 0; i < idle.size(); i++)
			close((Connection) idle.elementAt(i));
		for (int i = 0; i < inUse.size(); i++)
			close((Connection) inUse.elementAt(i));
		// The count is subtracted before inUse is cleared because it comes from inUse's size.
		// Connections closed here and later passed to releaseConnection are ignored, since they
		// are gone from inUse.
		inUseConnections -= inUse.size();
		idle.removeAllElements();
		idleSince.clear();
		inUse.removeAllElements();
		notifyAll();
	}

	private Connection lend(Connection con) {
		inUse.addElement(con);
		inUseConnections++;
		if (inUseConnections > maxConnections)
			maxConnections = inUseConnections;
		return con;
	}

	private boolean isValid(Connection con) {
		if (validationSQL == null || validationSQL.trim().length() == 0)
			return true;
		try {
			Statement st = con.createStatement();
			st.execute(validationSQL);
			st.close();
			return true;
		} catch (SQLException e) {
			Trace.trace("ConnectionManager: connection to [" + url + "] invalid, " + e.getMessage());
			return false;
		}
	}

	private void close(Connection con) {
		try {
			con.close();
		} catch (SQLException e) {
		}
	}

	public void setIdleTimeOut(int idleTimeOut) {
		this.idleTimeOut = idleTimeOut;
	}

	public void setConnectionTimeOut(int connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	public synchronized void setMaxDBCon(int maxDBCon) {
		this.maxDBCon = maxDBCon;
		notifyAll();
	}

	public void setMaxDBCon(String maxDBCon) {
		setMaxDBCon(Integer.parseInt(maxDBCon.trim()));
	}

	public int getMaxDBCon() {
		return maxDBCon;
	}

	public void setCheckInterval(int checkInterval) {
		this.checkInterval = checkInterval;
	}

	public void setValidationSQL(String validationSQL) {
		this.validationSQL = validationSQL;
	}
}
