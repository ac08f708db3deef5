/*
 * Gets a pool connection under a time limit: a worker thread retries pool.createNew() each second
 * while the caller waits up to the timeout, then interrupts it and takes whatever it holds, which
 * may be null.
 */
package com.obmerex.cte.services.dsr.base.pool;

public class CreateConnectionThread extends Thread {

	Connection conn = null;
	ConnectionPool pool = null;

	public CreateConnectionThread(ConnectionPool pool) {
		this.pool = pool;
	}

	public static Connection createConnection(int timeout, ConnectionPool pool) {
		CreateConnectionThread t = new CreateConnectionThread(pool);
		t.start();
		try {
			// A timeout of 0 makes join wait until the worker finishes.
			t.join(timeout);
			t.interrupt();
		} catch (InterruptedException e) {
		}

		return t.getConnection();
	}

	/**
	 * Synchronized so this read sees the write made under the same lock in run.
	 */
	public synchronized Connection getConnection() {
		return conn;
	}

	public void run() {
		try {
			while (!isInterrupted() && (conn == null)) {
				Connection c = pool.createNew();
				synchronized (this) {
					// the caller has given up (timeout): nobody takes this connection, so close it
					if (isInterrupted() && c != null)
						pool.release(c);
					else
						conn = c;
				}
				sleep(1000);
			}
		} catch (InterruptedException e) {
		}
	}
}
