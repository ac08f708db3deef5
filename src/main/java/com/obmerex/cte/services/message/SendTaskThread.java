/*
 * Runnable base whose run calls the subclass's send once.
 */
package com.obmerex.cte.services.message;

/**
 * 消息发送线程
 */
public abstract class SendTaskThread implements SendTaskInterface,Runnable {
	/**
	 * 运行发送任务线程
	 */
	public void run() {
		send();
	}

}
