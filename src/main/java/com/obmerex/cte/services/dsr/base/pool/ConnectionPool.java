/*
 * Keeps connections in two Hashtables, free and used, each mapping a connection to the time in ms
 * it last moved there, plus a count that also includes slots reserved during creation. Connections
 * are built reflectively from connectionClass for a host chosen by priority, entered with addNew
 * or addUsed, lent by turnToUsed and returned by turnToFree. freeTable doubles as a monitor that
 * addNew and turnToFree notify and the timed turnToUsed waits on. checkFreeTime and
 * releaseErrorConnection close connections and lower the count.
 */
package com.obmerex.cte.services.dsr.base.pool;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionPool {
	protected LogPool log;
	protected Hashtable freeTable;
	protected Hashtable usedTable;
	protected Class connectionClass = null;
	protected ArrayList hostList;
	protected int countConnection;
	protected int minConnection = 1;
	protected int maxConnection = 255;
	protected int maxFreeTime = 300000;
	protected int checkInterval = 120000;
	protected int timeout = 60000;

	public ConnectionPool() {
		this.freeTable = new Hashtable();
		this.usedTable = new Hashtable();
		this.hostList = new ArrayList();
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public int getCountConnection() {
		return this.countConnection;
	}

	public void setConnectionClass(String clsname) throws ClassNotFoundException {
		this.connectionClass = Class.forName(clsname);

	}

	public Class getConnectionClass() {
		return this.connectionClass;
	}

	/**
	 * Values above MAX_CONNECTION_NUM are ignored, so 300 keeps the current maximum.
	 */
	public void setMaxConnection(int maxc) {
		if (maxc <= ConnectionPoolConstant.MAX_CONNECTION_NUM)
			this.maxConnection = maxc;
	}

	public int getMaxConnection() {
		return this.maxConnection;
	}

	public void setMinConnection(int minc) {
		if (minc >= ConnectionPoolConstant.MIN_CONNECTION_NUM)
			this.minConnection = minc;
	}

	public int getMinConnection() {
		return this.minConnection;
	}

	public void setLog(String filename, int filelen) {
		this.log = new LogPool(filename, filelen);
	}

	public void setCheckInterval(int interval) {
		if (interval >= ConnectionPoolConstant.MIN_CHECK_INTERVAL)
			this.checkInterval = interval;
	}

	public int getCheckInterval() {
		return this.checkInterval;
	}

	public void setMaxFreeTime(int freetime) {
		if (freetime >= ConnectionPoolConstant.MIN_FREE_TIME)
			this.maxFreeTime = freetime;
	}

	public int getMaxFreeTime() {
		return this.maxFreeTime;
	}

	protected synchronized void increaseCountConnection() {
		countConnection++;
	}

	protected synchronized void decreaseCountConnection() {
		countConnection--;
	}

	/**
	 * Any exception from instantiation or connect is logged and yields null, which callers treat
	 * as a failed attempt; the new connection is not put in either table here.
	 */
	public Connection createNew() {
		Connection conn = null;
		HostInfo host = getRandHost();

		try {
			conn = (Connection) connectionClass.newInstance();

			conn.setHostIp(host.getHostIp());
			conn.setPort(host.getPort());
			conn.connect();
		} catch (Exception e) {
			log.writeLog("无法连接服务器" + conn.getHostIp() + "端口号" + conn.getPort());
			conn = null;
		}
		return conn;
	}

	public boolean isPoolLack() {
		return countConnection < minConnection;
	}

	/**
	 * Passes the host priorities in list order to PriorityRandom and uses the index it returns;
	 * for example, priorities 3 and 1 give the array {3, 1}.
	 */
	public HostInfo getRandHost() {
		int s = hostList.size();
		int[] pri = new int[s];
		for (int i = 0; i < s; i++) {
			pri[i] = ((HostInfo) hostList.get(i)).getPriority();
		}
		int randhost = PriorityRandom.getRand(pri);
		HostInfo host = (HostInfo) hostList.get(randhost);
		return host;
	}

	/**
	 * Files the connection as free, wakes one waiter in turnToUsed(int), records its host and
	 * counts it; throws ConnectionPoolException once the count reaches maxConnection.
	 */
	public synchronized void addNew(Connection conn) throws ConnectionPoolException {
		if (isPoolFull()) {
			throw new ConnectionPoolException("连接池已满");
		}
		this.freeTable.put(conn, new Long(System.currentTimeMillis()));
		synchronized (freeTable) {
			freeTable.notify();
		}
		addNewHost(conn.getHostInfo());
		countConnection++;
	}

	public void addNewHost(HostInfo host) {
		int s = hostList.size();
		for (int i = 0; i < s; i++) {
			if (hostList.get(i).equals(host)) {
				return;
			}
		}
		hostList.add(host);
	}

	/**
	 * ConnectionPoolManager.getConnection drops its reservation just before this call, under the
	 * same lock, so the count rises by one overall.
	 */
	public synchronized void addUsed(Connection conn) {
		Long now = new Long(System.currentTimeMillis());
		usedTable.put(conn, now);
		countConnection++;
	}

	public synchronized int getFreeCount() {
		return freeTable.size();
	}

	public synchronized int getUsedCount() {
		return usedTable.size();
	}

	/**
	 * Takes whichever key the enumeration yields first, not the longest idle one, and returns null
	 * when nothing is free.
	 */
	public synchronized Connection turnToUsed() {
		Object conn = null;
		Long now = new Long(System.currentTimeMillis());
		try {
			if (freeTable.size() > 0) {
				Enumeration e = freeTable.keys();
				conn = e.nextElement();
				freeTable.remove(conn);
				usedTable.put(conn, now);
				return (Connection) conn;
			}
		} catch (Exception e) {
			log.writeLog(e.toString());
		}
		return (Connection) conn;
	}

	/**
	 * Retries after each wake-up, recomputing the time left from the start; for example, timeout
	 * 5000 and a notify at 1200 ms leaves 3800 ms. Waiting happens without the pool lock, so
	 * turnToFree and addNew can run in the meantime; returns null when time runs out.
	 */
	public Connection turnToUsed(int timeout) throws InterruptedException {
		Connection conn = turnToUsed();
		do {
			if (conn != null)
				break;
			long begin = System.currentTimeMillis();
			int leavetime = timeout;
			do {
				if (leavetime <= 0)
					break;
				synchronized (freeTable) {
					freeTable.wait(leavetime);
				}
				long now = System.currentTimeMillis();
				leavetime = timeout - (int) (now - begin);
				conn = turnToUsed();
			} while (conn == null);
			break;
		} while (true);
		return conn;
	}

	public synchronized void turnToFree(Connection conn) {
		Long now = new Long(System.currentTimeMillis());
		usedTable.remove(conn);
		freeTable.put(conn, now);
		synchronized (freeTable) {
			freeTable.notify();
		}
	}

	public boolean isPoolFull() {
		return countConnection >= maxConnection;
	}

	/**
	 * Snapshots the free keys so entries can be removed while looping, then closes those idle
	 * beyond maxFreeTime until the count falls to minConnection; for example, with min 1, count 3
	 * and three stale free connections, two are closed.
	 */
	public synchronized void checkFreeTime() {
		try {
			if (countConnection <= minConnection)
				return;
			ArrayList freeList = new ArrayList();
			Enumeration e = freeTable.keys();
			while (e.hasMoreElements()) {
				freeList.add(e.nextElement());
			}
			long now = System.currentTimeMillis();
			for (int i = 0; i < freeList.size(); i++) {
				if (countConnection <= minConnection)
					break;
				Object conn = freeList.get(i);
				Long lastest = (Long) freeTable.get(conn);
				if (now - lastest.longValue() > maxFreeTime) {
					freeTable.remove(conn);
					release((Connection) conn);
					conn = null;
					countConnection--;
				}
			}
		} catch (Exception e) {
			log.writeLog(e.toString());
		}
	}

	/**
	 * A connection not in usedTable is left alone, so releasing it twice has no further effect.
	 */
	public synchronized void releaseErrorConnection(Connection conn) {
		if (usedTable.containsKey(conn)) {
			usedTable.remove(conn);
			release(conn);
			conn = null;
			countConnection--;
		}
	}

	protected void release(Connection c) {
		try {
			c.closeAll();
		} catch (Exception e) {
			log.writeLog(e.toString());
		}
	}

	public synchronized void releaseAll() {
		try {
			Connection conn;
			for (Enumeration enumeration = freeTable.keys(); enumeration.hasMoreElements(); conn = null) {
				conn = (Connection) enumeration.nextElement();
				conn.closeAll();
			}

			for (Enumeration enumeration1 = usedTable.keys(); enumeration1.hasMoreElements(); conn = null) {
				conn = (Connection) enumeration1.nextElement();
				conn.closeAll();
			}

		} catch (Exception e) {
			log.writeLog(e.toString());
		}
	}
}
