/*
 * Every timeInterval ms, asks the pool to close free connections that have been idle too long; an
 * interrupt during the sleep ends the loop.
 */
package com.obmerex.cte.services.dsr.base.pool;

public class CheckFreeTimeThread implements Runnable {

	private ConnectionPool pool;
	private int timeInterval;

	public CheckFreeTimeThread(int interval, ConnectionPool pool) {
		this.timeInterval = interval;
		this.pool = pool;
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(timeInterval);
				pool.checkFreeTime();
			} catch (InterruptedException e) {
				break;
			}
		}
	}

}
