/*
 * Receives session and state-machine timeout callbacks and a set of lifecycle notifications, and
 * writes a trace line for each. A session timeout also removes the session's persisted entry and
 * its managed session, and a state-machine timeout removes that machine. The static fireEvent maps
 * a string event type to a handler call on the listener registered as the "CTEListener" service of
 * the root context, so callers need no reference to the instance.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.session.CSSessionTimeoutEvent;
import com.obmerex.cte.base.session.CSSessionTimeoutListener;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.cte.cs.servlet.CSServer;
import com.obmerex.cte.cs.servlet.StatemachineTimeoutEvent;
import com.obmerex.cte.cs.servlet.StatemachineTimeoutListener;
import com.obmerex.cte.statemachine.StateMachineManager;


public class CTEEventListener extends Service implements CSSessionTimeoutListener, StatemachineTimeoutListener {

	/**
	 * Per-instance manager that drops the timed-out session; the persisted entry is removed
	 * through a static call on the same class.
	 */
	private SessionPersistentManager sessionManager = new SessionPersistentManager();

	public CTEEventListener() {
		super();
	}

	public CTEEventListener(String name) {
		super(name);
	}

	public void handleCSSessionTimeoutEvent(CSSessionTimeoutEvent e) {
		try {
			// Any exception from either removal is discarded, so the timeout trace below is
			// written whether or not cleanup succeeded; if the static removal throws, the instance
			// removal is skipped.
			SessionPersistentManager.removeSessionEntry(e.getSessionId());
			sessionManager.removeSession(e.getSessionId());
		} catch (Exception ee) {
		}

		Trace.trace(true, "->unAssigned", "L", "I", null, "Session time out! sessionId: " + e.getSessionId());

	}

	public void handleStatemachineTimeoutListener(StatemachineTimeoutEvent e) {
		try {
			// Exceptions are discarded here too, so the trace line is always written.
			StateMachineManager.removeStateMachine(e.getSessionId(), e.getStatemachineId(), true);
		} catch (Exception ee) {
		}

		Trace.trace(true, "->unAssigned", "L", "I", null, "Statemachine timeOut: sessionId = " + e.getSessionId() + " statemachineId: " + e.getStatemachineId());
	}

	public void handleCSSessionCreateEvent(CTECSEvent ce) {
		Trace.trace(true, "->unAssigned", "L", "I", null, "handleCSSessionCreateEvent: " + ce.getSessionId());
	}

	public void handleCSSessionTimeStampSetedEvent(CTECSEvent ce) {
		Trace.trace(true, "->unAssigned", "L", "I", null, "handleCSSessionTimeStampSetedEvent: " + ce.getSessionId());
	}

	public void handleCSSessionRemoveEvent(CTECSEvent ce) {
		Trace.trace(true, "->unAssigned", "L", "I", null, "handleCSSessionRemoveEvent: " + ce.getSessionId());
	}

	public void handleGCGarbageEvent(CTECSEvent ce) {
		Trace.trace(true, "->unAssigned", "L", "I", null, "handleGCGarbageEvent: " + ce.getSessionId());
	}

	public void handleActionFlowStartEvent(CTECSEvent ce) {
		Trace.trace(true, "->unAssigned", "L", "I", null, "handleActionFlowStartEvent: " + ce.getSessionId());
	}

	public void handleActionFlowStopEvent(CTECSEvent ce) {
		Trace.trace(true, "->unAssigned", "L", "I", null, "handleActionFlowStopEvent: " + ce.getSessionId());
	}

	public void handleContextResetEvent(CTECSEvent ce) {
		Trace.trace(true, "->unAssigned", "L", "I", null, "handleContextResetEvent: " + ce.getSessionId());
	}

	public static void fireEvent(String sessionId, String eventType) {
		
		try {

			// Without a root context there is no service registry to look in, so the event is
			// dropped without a trace.
			if (Context.getRoot() == null)
				return;

			// The registered service must be a CTEEventListener; otherwise the cast throws and the
			// exception is traced below.
			CTEEventListener lister = (CTEEventListener) Context.getRoot().getService("CTEListener");
			CSServer server = Context.getCSServer();
			CTECSEvent event = new CTECSEvent(server, sessionId);
			// Matching ignores case, so "Stop" and "STOP" both reach handleActionFlowStopEvent; an
			// unknown type calls no handler, and a null type throws inside the try and is traced.
			if (eventType.equalsIgnoreCase("stop"))
				lister.handleActionFlowStopEvent(event);
			else if (eventType.equalsIgnoreCase("start"))
				lister.handleActionFlowStartEvent(event);
			else if (eventType.equalsIgnoreCase("gcGarbage"))
				lister.handleGCGarbageEvent(event);
			else if (eventType.equalsIgnoreCase("timeStamp"))
				lister.handleCSSessionTimeStampSetedEvent(event);
			else if (eventType.equalsIgnoreCase("create"))
				lister.handleCSSessionCreateEvent(event);
			else if (eventType.equalsIgnoreCase("remove"))
				lister.handleCSSessionRemoveEvent(event);
			else if (eventType.equalsIgnoreCase("reset"))
				lister.handleContextResetEvent(event);
		} catch (Exception ee) {
			Trace.trace(ee);
		}

	}

}
