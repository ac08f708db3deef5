/*
 * Keeps every channel session in one static Hashtable keyed by session id and offers static
 * methods to add, find, stamp and remove them. Depending on the method, a lookup of an unknown id
 * either throws CTEObjectNotFoundException or returns null. checkSession, called repeatedly by
 * MultiChannelSessionThread, walks a copy of the table, marks sessions expired after the CS
 * server's inactivity timeout and fires timeouts for stale state machines. Removals and resets
 * publish events through CTEEventListener.
 */
package com.obmerex.cte.base.session;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEEventListener;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;
import com.obmerex.cte.cs.servlet.CSServer;
import com.obmerex.cte.cs.servlet.StatemachineTimeoutEvent;
import com.obmerex.cte.statemachine.StateMachineInfo;
import com.obmerex.cte.statemachine.StateMachineManager;

import java.util.Enumeration;
import java.util.Hashtable;

public class MultiChannelSessionManager {

	/**
	 * Shared by all callers; getSessionTable hands out this live table, and reset swaps in a new
	 * one instead of clearing it, so earlier references keep the old entries.
	 */
	private static Hashtable sessionEntities;
	static {
		sessionEntities = new Hashtable();
	}

	/**
	 * @param entry
	 *            com.obmerex.cte.base.session.ChannelSessionData
	 */
	public static void addSession(ChannelSessionData entry)
			throws CTEException {
		// Keyed by the entry's own session id; an existing entry with the same id is replaced.
		sessionEntities.put(entry.getSessionID(), entry);
	}
	public synchronized static void addSession(String type, Long timeStamp,
			String sessionID, String currentTID, Context currentContext)
			throws CTEBizRuleException, CTEException {

		sessionEntities.put(sessionID, new ChannelSessionData(type, timeStamp,
				sessionID, currentTID, currentContext));
	}

	/**
	 * @param sessionID
	 * @param currentTID
	 * @param currentContext
	 */
	public static void addSession(String sessionID, String currentTID,
			Context currentContext) throws CTEBizRuleException, CTEException {

		// Stamps the session with the current time and leaves its type null.
		addSession(null, new Long(System.currentTimeMillis()), sessionID,
				currentTID, currentContext);
	}

	public static void reset() {
		// The reset event that follows carries a null session id.
		sessionEntities = new Hashtable();
		CTEEventListener
				.fireEvent(null,"reset");
	}

	/**
	 * @param sessionID
	 *            String
	 */
	public static void removeSession(String sessionID) throws CTEException {
		try {
			// The remove event fires before the lookup, so listeners hear it even when the removal
			// then fails.
			CTEEventListener.fireEvent(sessionID,
					"remove");

			ChannelSessionData entry = (ChannelSessionData) sessionEntities
					.get(sessionID);
			// Prunes the session's context before dropping the entry, then also removes the id
			// from CTEConstance.mcAgent when one is set.
			entry.getCurrentContext().prune();
			sessionEntities.remove(sessionID);
			if (CTEConstance.mcAgent != null)
				CTEConstance.mcAgent.remove(sessionID);
		} catch (CTEException e) {
			// A CTEException is only logged, so the caller sees no error; any other exception,
			// such as the NullPointerException when an unknown id yields a null entry, is logged
			// and rethrown as CTEException.
			System.err.println("Warnning:remove session " + sessionID
					+ "fail,please contact youre system manager quickly.");
			e.printStackTrace(System.out);
		} catch (Exception e) {
			System.err.println("Warnning:remove session " + sessionID
					+ "fail,please contact youre system manager quickly.");
			e.printStackTrace(System.out);
			throw new CTEException(e.getMessage());
		}
	}

	/**
	 * @param sessionID
	 *            String 根据Session ID 获得时间戳
	 * @return java.lang.Long----session的时间戳
	 *
	 */
	public static Long getTimeStampForSession(String sessionID)
			throws CTEException {
		ChannelSessionData sessionEnty = (ChannelSessionData) sessionEntities
				.get(sessionID);

		if (sessionEnty == null) {
			throw new CTEObjectNotFoundException("Session " + sessionID
					+ "not found in sessionTanle!");
		}
		return sessionEnty.getTimeStamp();
	}

	public static Hashtable getSessionTable() {
		return sessionEntities;
	}

	/**
	 * @param sessionID
	 * @return java.lang.Object
	 */
	public static Object getSessionObjectForSession(String sessionID)
			throws CTEException {
		ChannelSessionData entry = (ChannelSessionData) sessionEntities
				.get(sessionID);
		// Unlike getSession, an unknown id yields null here instead of an exception.
		if (entry != null)
			return entry.getValueAt("sessionObj");
		else
			return null;
	}

	/**
	 * @param sessionID
	 *            java.lang.String
	 * @return com.obmerex.cte.base.session.ChannelSessionData
	 *
	 */
	public static ChannelSessionData getSession(String sessionID)
			throws CTEException {
		// A null id returns null, since Hashtable.get would throw NullPointerException on it; an
		// unknown id throws.
		if(sessionID == null)
			return null;
		ChannelSessionData sessionEnty = (ChannelSessionData) sessionEntities.get(sessionID);

		if (sessionEnty == null) {
			throw new CTEObjectNotFoundException("Session " + sessionID
					+ "not found in sessionTanle!");
		}
		return sessionEnty;
	}

	public static Context getCurrentContextForSession(String sessionID)
			throws CTEException {
		if(sessionID == null)
			return null;
		ChannelSessionData sessionEnty = (ChannelSessionData) sessionEntities
				.get(sessionID);
		if (sessionEnty == null) {
			throw new CTEObjectNotFoundException("Session " + sessionID
					+ " not found in sessionTable!");
		}
		return sessionEnty.getCurrentContext();
	}

	public static void checkSession() {
		// An inactivity timeout of -1 turns off all checking, for sessions and state machines
		// alike.
		long csInactiveTimeOut = Context.getCSServer().getInactivityClientTimeout();
		if(csInactiveTimeOut == -1)
			return;
		CSServer csServer = Context.getCSServer();
		long curTimeMills = System.currentTimeMillis();
		// Fallback timeout for state machines without their own; read from the channelAdaptors
		// key, then the channelHandlers key, and left at 0, meaning no timeout, if neither parses.
		long processorDefaultTimeOut = 0;
		try {
			try {
				processorDefaultTimeOut = new Long((String) Configs
						.getSettings().getValueAt(
								"channelAdaptors.html.defaultProcessesTimeout"))
						.longValue();
			} catch (Exception e) {
				processorDefaultTimeOut = new Long((String) Configs
						.getSettings()
						.getValueAt(
								"channelHandlers.html.defaultProcessesTimeout"))
						.longValue();
			}
		} catch (Exception e) {
			Trace.trace("Default processor time out not set!");
		}
		try {
			Hashtable sessionEntities = null;
			try {
				// Iterates over a clone so expiry events and concurrent adds or removals do not
				// disturb the enumeration; writes still go to the live table, looked up by id.
				sessionEntities = (Hashtable) getSessionTable().clone();
			} catch (Exception ee) {
				sessionEntities = getSessionTable();
			}
			Enumeration sessions = sessionEntities.elements();
			while (sessions.hasMoreElements()) {
				ChannelSessionData session = (ChannelSessionData) sessions
						.nextElement();
				// skip sessions that are already expired
				if (session.getExpired())
					continue;
				Long timeStamp = session.getTimeStamp();
				String sessionId = session.getSessionId();

				// Example: stamp 1000, timeout 300000, now 301001 gives 301000 < 301001, so the
				// session expires; a null stamp skips this test. An expired session's state
				// machines are not checked on this pass.
				if (timeStamp != null && (timeStamp.longValue() + csInactiveTimeOut < curTimeMills)) {

					// setExpired(true) fires the CSSessionTimeoutEvent; if the entry was removed
					// meanwhile, the call on null fails and only a warning is printed.
					try {
						((ChannelSessionData) getSessionTable().get(sessionId))
								.setExpired(true);

					} catch (Exception ee) {
						System.err.println("Warnning:in "
								+ "MultiChannelsSessionManager.checkSession(),"
								+ "session " + sessionId + " is pruned!");
					}
					continue;
				}

				Hashtable stateMachineInfoTable = StateMachineManager
						.getStateMachineInfoTableForCheckSession(sessionId);
				if (stateMachineInfoTable == null
						|| stateMachineInfoTable.size() < 1)
					continue;

				try {
					// Cloned for the same reason as the session table; if cloning fails the live
					// table is iterated.
					stateMachineInfoTable = (Hashtable) stateMachineInfoTable
							.clone();
				} catch (Exception ee) {
				}
				Enumeration machineInfos = stateMachineInfoTable.elements();
				while (machineInfos.hasMoreElements()) {
					StateMachineInfo info = (StateMachineInfo) machineInfos
							.nextElement();
					if (info.isExpired())
						continue;
					Long machineTs = info.getTimeStamp();
					long machineTimeOut = info.getStateMachineTimeOut();
					// Timeouts of 0 or -1 fall back to the default; if that is also 0 or -1 the
					// machine never times out.
					if (machineTimeOut == 0 || machineTimeOut == -1)
						machineTimeOut = processorDefaultTimeOut;
					if (machineTimeOut == 0 || machineTimeOut == -1)
						continue;

					if (machineTs.longValue() + machineTimeOut < curTimeMills) {

						// The timeout event fires before the machine is flagged expired, and the
						// flag then stops later passes from firing it again.
						StatemachineTimeoutEvent aEvent = new StatemachineTimeoutEvent(
								csServer, sessionId, info.getStateMachineId());
						csServer.fireStatemachineTimeoutEvent(aEvent);
						try {
							((StateMachineInfo) StateMachineManager
									.getStateMachineInfoTableForCheckSession(
											sessionId).get(
											info.getStateMachineId()))
									.setExpired(true);
						} catch (Exception ee) {
							System.err.println("Warnning:in "
									+ "MultiChannelsSessionManager.checkSession(),"
									+ "session " + sessionId
									+ ",StateMachine "
									+ info.getStateMachineId()
									+ " is pruned!");
						}
					}
				}
			}
		} catch (Exception e) {
			// Any other failure ends this pass with a logged stack trace; the next call starts
			// over.
			System.err.println("Warning:in "
					+ "ultiChannelsSessionManager.checkSession()," + "Exception:"
					+ e.getMessage());
			e.printStackTrace(System.err);
		}
	}

	/**
	 * @param sessionID
	 * @param timeStamp
	 */
	public static void setTimeStampForSession(String sessionID, Long timeStamp)
			throws CTEObjectNotFoundException, CTEException {
		// getSession throws CTEObjectNotFoundException for an unknown id, so no session is created
		// here.
		ChannelSessionData session = getSession(sessionID);
		session.setTimeStamp(timeStamp);
	}
}
