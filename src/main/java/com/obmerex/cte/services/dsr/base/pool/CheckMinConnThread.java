/*
 * Every timeInterval ms, adds connections one at a time while the pool is below its minimum; an
 * interrupt during the sleep stops the thread.
 */
package com.obmerex.cte.services.dsr.base.pool;

public class CheckMinConnThread implements Runnable {

	private ConnectionPool pool;
	private int timeInterval;

	public CheckMinConnThread(int interval, ConnectionPool pool) {
		this.timeInterval = interval;
		this.pool = pool;
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(timeInterval);

			} catch (InterruptedException e) {
				break;
			}
			while (pool.isPoolLack()) {
				Connection conn = pool.createNew();
				// A failed connect or a full pool ends this round until the next interval.
				if (conn == null)
					break;
				try {
					if (conn != null) {

						pool.addNew(conn);
					}
				} catch (Exception e) {
					break;
				}
			}
		}
	}

}
