/*
 * Runs the subclass's generateTask once when started as a thread.
 */
package com.obmerex.cte.services.message;

/**
 * 产生任务线程
 */
public abstract class GenerateTaskThread implements GenerateTaskInterface,Runnable {
	/**
	 * 产生任务方法
	 */
	public void run() {
		generateTask();
	}

}
