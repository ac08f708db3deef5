/*
 * Generator loadable by class name from an item row; generateTask only prints a fixed line.
 */
package com.obmerex.cte.services.message;

public class SubWatchThread2 extends GenerateTaskThread {

	/* (non-Javadoc)
	 * @see com.obmerex.cte.services.message.GenerateTaskInterface#generateTask()
	 */
	public void generateTask() {
		System.out.println("栏目2线程启动成功");
	}

	public void run() {
		generateTask();
	}

}
