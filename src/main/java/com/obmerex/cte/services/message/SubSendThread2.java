/*
 * Sender loadable by class name from an item row; send only prints a fixed line.
 */
package com.obmerex.cte.services.message;

public class SubSendThread2 extends SendTaskThread {

	/* (non-Javadoc)
	 * @see com.obmerex.cte.services.message.SendTaskInterface#send()
	 */
	public void send() {
		System.out.println("栏目2线程发送成功");
	}

	public void run() {
		send();
	}
}
