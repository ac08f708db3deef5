/*
 * Callback interface through which a text message is passed to a monitor.
 */
package com.obmerex.cte.base;

public interface MonitorInteface
{
	public void sendMessageToMonitor(String msg);
}
