/*
 * Front end over one ConnectionPool: construction starts two daemon check threads, getConnection
 * lends a connection, releaseConnection takes it back, and sndAndRecv runs one request and reply
 * on a borrowed connection. getConnection prefers a free connection; otherwise it builds one if
 * the count allows, and if not it waits for one to be returned. Each outcome of send and receive
 * releases the connection before sndAndRecv leaves.
 */
package com.obmerex.cte.services.dsr.base.pool;

import com.obmerex.cte.services.dsr.base.ConnectionTimeoutException;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * 连接池外界操作接口，负责管理连接池，并对外提供资源操作接口.<br>
 * 
 * 所有的连接都存放在两个调度表中:空闲调度表,使用调度表.<br>
 * 当请求连接时仅从空闲调度表中获取资源.<br>
 * 释放资源时将资源又从使用调度表转入空闲调度表中.<br>
 */
public class ConnectionPoolManager {

	private ConnectionPool pool = null;
	private Thread checkFreeConn = null;
	private Thread checkMinConn = null;

	public ConnectionPoolManager(ConnectionPool pool) {
		this.pool = pool;
		init();
	}

	/**
	 * get count of the connection
	 * @return
	 */
	public int getCountConnection() {
		return pool.getCountConnection();
	}

	/**
	 * get count of the connection which is free 
	 * @return
	 */
	public int getCountFreeConnection() {
		return pool.getFreeCount();
	}

	/**
	 * get count of the connection which is in use 
	 * @return
	 */
	public int getCountUsedConnection() {
		return pool.getUsedCount();
	}

	/*
	 * 初始化函数.建立两个后台线程，线程1:检测空闲时间，以确保空闲连接的使用率. 线程2:检测连接个数，以确保不少于配置的最小连接数
	 */
	protected void init() {
		// Both threads use checkInterval and are daemons, so they do not keep the JVM alive.
		int inter = pool.getCheckInterval();
		checkFreeConn = new Thread(new CheckFreeTimeThread(inter, pool));
		checkFreeConn.setDaemon(true);
		checkFreeConn.start();

		checkMinConn = new Thread(new CheckMinConnThread(inter, pool));
		checkMinConn.setDaemon(true);
		checkMinConn.start();

	}

	/**
	 * 获取连接池中的连接，采用循环方式确保后台对连接存放的等待机制
	 * 
	 * @return Connection 连接池中一个可用的连接
	 * @throws ConnectionTimeoutException
	 */
	public Connection getConnection(int timeout) throws InterruptedException, ConnectionPoolManagerException,
			ConnectionTimeoutException {
		Connection conn = pool.turnToUsed();

		if (conn != null) {
			return conn;
		}

		// Bumping the count under the pool lock reserves a slot, so concurrent callers cannot all
		// pass isPoolFull and overshoot maxConnection while they connect outside the lock.
		boolean full;
		synchronized (pool) {
			full = pool.isPoolFull();
			if (!full) {
				pool.increaseCountConnection();
			}
		}

		if (full) {

			conn = pool.turnToUsed(timeout);
			if (conn != null) {
				return conn;
			} else {
				throw new ConnectionPoolManagerException("连接池中连接数已到最大连接，并且无空闲连接");
			}
		} else {
			conn = CreateConnectionThread.createConnection(timeout, pool);
			// Drops the reservation and, on success, counts the connection through addUsed, so it
			// goes straight to usedTable.
			synchronized (pool) {
				pool.decreaseCountConnection();
				if (conn != null) {
					pool.addUsed(conn);
				}
			}
			if (conn != null) {
				return conn;
			} else {
				throw new ConnectionTimeoutException("连接池已无空闲连接,重建连接超时");
			}

		}
	}

	/**
	 * release the connection
	 * 
	 * @param conn
	 *            不再使用的连接
	 */
	public void releaseConnection(Connection conn) {
		if (conn == null) {
			return;
		}
		// A connection not in the normal state is closed and uncounted rather than returned to
		// freeTable.
		if (conn.isConnectNormal() == false) {

			pool.releaseErrorConnection(conn);

			return;
		}
		pool.turnToFree(conn);
		return;
	}

	/**
	 * 
	 * 发送请求接收返回
	 * 
	 * @param msg
	 * 
	 * @return
	 * 
	 * @throws IOException
	 * @throws ConnectionTimeoutException
	 * @throws InterruptedException
	 * @throws ConnectionPoolManagerException
	 */ 
	public Message sndAndRecv(Message msg, int timeout) throws IOException , InterruptedException, ConnectionPoolManagerException, ConnectionTimeoutException, MsgRecvTimeoutException,  MsgSendException, MsgRecvException {
		Connection conn = null;

		Message m = null;

		long begin = System.currentTimeMillis();
		int leavetime = timeout;
		// Repeats until a connection that is not expired arrives, discarding expired ones against
		// a shrinking budget; for example, timeout 3000 with an expired connection after 1000 ms
		// retries with 2000. getConnection throws rather than returning null.
		do {
			if (leavetime <= 0)
				break;

			conn = this.getConnection(leavetime);

			if (!conn.isConnectExpire()) {
				break;
			}

			pool.releaseErrorConnection(conn);
			// already closed and removed from the pool; must not be released again
			conn = null;
			long now = System.currentTimeMillis();
			leavetime = timeout - (int) (now - begin);
			
		} while (true);

		if (leavetime <= 0) {
			if (conn != null) {
				this.releaseConnection(conn);
			}
			throw new ConnectionPoolManagerException("在超时时间内无法得到可用连接");
		}

		try {
			conn.send(msg);
		} catch (Exception e) {
			this.releaseConnection(conn);
			throw new MsgSendException("发送数据异常");
		}

		try {
			// Receive gets the full timeout, not what remains, so the whole call can run longer
			// than timeout.
			m = conn.recv(timeout);
		} catch (InterruptedIOException e) {
			// Socket read timeouts are InterruptedIOExceptions and are reported as receive
			// timeouts; other failures below become MsgRecvException.
			this.releaseConnection(conn);
			throw new MsgRecvTimeoutException("接收数据超时");
		} catch (Exception e) {
			this.releaseConnection(conn);
			throw new MsgRecvException(e.toString());
		}

		this.releaseConnection(conn);

		return m;
	}

	public void destroyPool() {
		// The interrupts end each check loop at its next sleep; the connections are then closed
		// without waiting for the threads.
		checkFreeConn.interrupt();
		checkMinConn.interrupt();
		pool.releaseAll();
	}

}
