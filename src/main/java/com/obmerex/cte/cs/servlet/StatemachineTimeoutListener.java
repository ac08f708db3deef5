/*
 * Callback contract for objects notified when a state machine times out.
 */
package com.obmerex.cte.cs.servlet;

public interface StatemachineTimeoutListener{

	public void handleStatemachineTimeoutListener(StatemachineTimeoutEvent smEvent);

}
