/*
 * Single-send worker started by the main service; send prints a start line and returns.
 */
package com.obmerex.cte.services.message;

/**
 * 单笔发送线程
 */
public class SubSendTaskThread extends SendTaskThread {
	public void run() {
		send();
	}


	/* (non-Javadoc)
	 * @see com.obmerex.cte.services.message.SendTaskInterface#send()
	 */
	public void send() {
		System.out.println("单笔发送线程启动");
	}

}
