/*
 * Declares send, which SendTaskThread.run calls when a send thread starts.
 */
package com.obmerex.cte.services.message;

/**
 * 消息（待发送）接口
 */
public interface SendTaskInterface {
	public void send();
}
