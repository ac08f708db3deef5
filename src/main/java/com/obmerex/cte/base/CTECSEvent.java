/*
 * Carries a session id and the CSServer that raised a session event; only the session id has a
 * getter.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.cs.servlet.CSServer;

/**
 * 会话事件,server在根上下文没有CSServer时为null
 */
public class CTECSEvent {

	private CSServer server;
	private String sessionId;

	public CTECSEvent(CSServer server, String sessionId) {
		this.server = server;
		this.sessionId = sessionId;
	}
	public String getSessionId() {
		return sessionId;
	}
}
