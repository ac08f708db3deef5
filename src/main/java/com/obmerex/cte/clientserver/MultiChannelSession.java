/*
 * Channel-neutral session that supplies an id, which getSessionId reads when the session object is
 * not an HttpSession.
 */
package com.obmerex.cte.clientserver;

public interface MultiChannelSession {
	java.lang.String getSessionId();
}
