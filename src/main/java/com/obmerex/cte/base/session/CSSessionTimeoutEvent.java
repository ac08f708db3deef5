/*
 * Marks a session timeout; it adds nothing to CTECSEvent beyond its type, which listeners can
 * test.
 */
package com.obmerex.cte.base.session;

import com.obmerex.cte.base.CTECSEvent;
import com.obmerex.cte.cs.servlet.CSServer;

/**
 * 会话超时事件
 */
public class CSSessionTimeoutEvent extends CTECSEvent {

	public CSSessionTimeoutEvent(CSServer server, String sessionId) {
		super(server, sessionId);
	}
}
