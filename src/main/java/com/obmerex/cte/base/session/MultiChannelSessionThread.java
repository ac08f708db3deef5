/*
 * Background thread that sleeps for the configured interval and then runs
 * MultiChannelSessionManager.checkSession, repeating until stopThread is called.
 */
package com.obmerex.cte.base.session;

public class MultiChannelSessionThread extends java.lang.Thread {
	/**
	 * Check interval in milliseconds; only the long constructor sets it, and the default -1 makes
	 * run return at once.
	 */
	long timeBetweenSessionCheck = -1;
	boolean isStop = false;

	public MultiChannelSessionThread(){
	 	super();
	}

	public MultiChannelSessionThread(long timeOut){
		timeBetweenSessionCheck = timeOut;
	}

	public MultiChannelSessionThread(Runnable target){
		super(target);
	}

	public MultiChannelSessionThread(Runnable target, String name){
		super(target, name);
	}

	public MultiChannelSessionThread(String name){
		super(name);
	}

	public MultiChannelSessionThread(ThreadGroup group, Runnable target){
		super(group, target);
	}

	public MultiChannelSessionThread(ThreadGroup group, Runnable target, String name){
		super(group, target, name);
	}

	public MultiChannelSessionThread(ThreadGroup group, String name){
		super(group, name);
	}

	public void run() {
		if (timeBetweenSessionCheck == -1)
			return;
		while (!isStop) {
			try {

				// Sleeping first means the first check happens one interval after start;
				// exceptions, including the InterruptedException from stopThread, are swallowed
				// and the loop re-tests isStop.
				sleep(timeBetweenSessionCheck);
				MultiChannelSessionManager.checkSession();
			} catch (Exception ee) {
			}
		}
	}
	public void stopThread(){
		if (this.isAlive()) {
			isStop = true;
			this.interrupt();
		}
	}
}
