/*
 * Timeout event for one state machine; it adds the state machine's id to the session id and server
 * that CTECSEvent carries.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.CTECSEvent;

/**
 * 状态机(处理器)超时事件
 */
public class StatemachineTimeoutEvent extends CTECSEvent {

	private String statemachineId;

	public StatemachineTimeoutEvent(CSServer server, String sessionId, String statemachineId) {
		super(server, sessionId);
		this.statemachineId = statemachineId;
	}
	public String getStatemachineId() {
		return statemachineId;
	}
}
