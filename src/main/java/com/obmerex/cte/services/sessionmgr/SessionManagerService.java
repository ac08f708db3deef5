/*
 * Runs a background thread that wakes every checkInterval milliseconds and reports resource and
 * session figures to the monitor and the trace log. It also runs the session checker and, once a
 * day after a configured time, removes session data older than garbageTime hours. persistentFrom
 * reads the intervals from the configuration node and starts the thread. A static reference to the
 * running instance lets a reload or terminate stop the earlier thread by setting its isStop flag
 * and interrupting its sleep. executeCommand can enable, disable or retune the service at run
 * time, and getServiceStatus reports the current values.
 */
package com.obmerex.cte.services.sessionmgr;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEEventListener;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.ServiceMonitorInterface;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.base.session.SessionPersistentManager;
import com.obmerex.util.database.ConnectionManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SessionManagerService extends Service implements Runnable,
		ServiceMonitorInterface {

	private Thread sessionCheckThread = null;

	/**
	 * Milliseconds slept between passes of run; 1000 * 1000 is 1,000,000 ms, about 16.7 minutes.
	 */
	long checkInterval = 1000 * 1000; //default resource check interval

	private boolean isStop = false;

	/**
	 * Instance whose thread is currently looping; persistentFrom and terminate use it to stop that
	 * thread.
	 */
	private static SessionManagerService sessionService = null;

	/**
	 * Date (yyyy-MM-dd) of the last garbage removal, so the removal runs at most once per day.
	 */
	String checkedDay = "";

	int garbageCheckInterval = 24; //default garbage check interval

	/**
	 * Stored as an HHmmss integer: 230000 means 23:00:00.
	 */
	int garbageCheckTime = 230000; //default garbage check time

	int garbageTime = 24; //default session garbage time in hours

	SessionPersistentManager sessionManager = null;

	private long startTime = 0;

	String gbgTime = "23:00:00";

	/**
	 * A value of -1 turns off the explicit collection in checkSessionTable.
	 */
	private long gcIntevalTime = 3600 * 1000; // GC interval time

	/**
	 * Set at construction, so the first explicit collection comes one gcIntevalTime after the
	 * service is created.
	 */
	private long lastGCTime = System.currentTimeMillis();

	public SessionManagerService() {

	}

	public SessionManagerService(String instanceID) throws IOException {
		super(instanceID);

	}

	/**
	 * Removes garbage session data once a day, after the configured check time.
	 */
	private void checkGarbageSessionData() throws Exception {

		// The event fires on every pass of run, even when no removal is due.
		CTEEventListener.fireEvent(null, "gcGarbage");
		Calendar cc = Calendar.getInstance();
		Date date = cc.getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat formatter2 = new SimpleDateFormat("HHmmss");
		String curDay = formatter.format(date);
		String curTime = formatter2.format(date);
		int curTimeInt = new Integer(curTime).intValue();
		// Compares times as integers. With 230000, a pass at 23:15:07 gives 231507 > 230000 and
		// removes once, after which checkedDay equals today and later passes skip it. A check time
		// of 235959 or more never fires, since the largest value is 235959.
		if (curTimeInt > garbageCheckTime && !curDay.equals(checkedDay)) {
			formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			StringBuffer msg = new StringBuffer().append(formatter2.format(date))
					.append(": Remove Garbage session data service is working in [")
					.append(CTEConstance.appServerID).append("]...");
			CTEConstance.sendMessageToMonitor(msg.toString());
			traceMessage(msg.toString());
			// Marked before the removal, so if removeGarbageSessionData throws, the exception
			// reaches run's catch and no retry follows that day.
			checkedDay = curDay;
			sessionManager.removeGarbageSessionData(garbageTime);
			msg = new StringBuffer()
					.append("Remove Garbage session data service is finished in [")
					.append(CTEConstance.appServerID).append("].");
			CTEConstance.sendMessageToMonitor(msg.toString());
			traceMessage(msg.toString());
		}
	}
	

	/**
	 * Sends the time, free memory, database and MQ connection counts and session count to the
	 * monitor and the trace log, then runs the multichannel session check.
	 */
	private void checkSessionTable() {
		String curTime = CTEConstance.getCurrentTime("yyyy-MM-dd HH:mm:ss");
		StringBuffer msg = new StringBuffer("Current System time[").append(
				curTime).append("] in [").append(CTEConstance.appServerID)
				.append("].");
		CTEConstance.sendMessageToMonitor(msg.toString());
		traceMessage(msg.toString());

		Runtime run = Runtime.getRuntime();
		// Collects only when at least gcIntevalTime ms have passed since lastGCTime; free memory
		// is logged before and after to show the effect.
		if (gcIntevalTime != -1
				&& (System.currentTimeMillis() - lastGCTime) >= gcIntevalTime) {

			lastGCTime = System.currentTimeMillis();
			msg = new StringBuffer().append("Current free memery[").append(
					run.freeMemory()).append("] in [").append(
					CTEConstance.appServerID).append(
					"] Garbage collection is working...");
			CTEConstance.sendMessageToMonitor(msg.toString());
			traceMessage(msg.toString());

			run.gc();

			msg = new StringBuffer().append("Current free memery[").append(
					run.freeMemory()).append("] in [").append(
					CTEConstance.appServerID).append(
					"] Garbage collection is finished.");
			CTEConstance.sendMessageToMonitor(msg.toString());
			traceMessage(msg.toString());
		} else {
			msg = new StringBuffer().append("Current free memery[").append(
					run.freeMemory()).append("] in [").append(
					CTEConstance.appServerID).append("]");
			CTEConstance.sendMessageToMonitor(msg.toString());
			traceMessage(msg.toString());
		}
		msg = new StringBuffer().append("In using DBConnections [").append(
				ConnectionManager.inUseConnections).append("] in [").append(
				CTEConstance.appServerID).append("].");
		CTEConstance.sendMessageToMonitor(msg.toString());
		traceMessage(msg.toString());
		
		msg = new StringBuffer().append("Total MQ Connections [").append(
				CTEConstance.mqConnectionNum).append("] in [").append(
				CTEConstance.appServerID).append("].");
		CTEConstance.sendMessageToMonitor(msg.toString());
		traceMessage(msg.toString());
		msg = new StringBuffer().append("In used MQ Connections [").append(
				CTEConstance.mqInUseNum).append("] in [").append(
				CTEConstance.appServerID).append("].");
		CTEConstance.sendMessageToMonitor(msg.toString());
		traceMessage(msg.toString());
		msg = new StringBuffer().append("Current sessions [").append(
				MultiChannelSessionManager.getSessionTable().size())
				.append("] in [").append(CTEConstance.appServerID).append(
						"].");
		CTEConstance.sendMessageToMonitor(msg.toString());
		traceMessage(msg.toString());
	
		long curMilli = System.currentTimeMillis();
		msg = new StringBuffer().append(
				"Session check service is working in [").append(
				CTEConstance.appServerID).append("]...");
		CTEConstance.sendMessageToMonitor(msg.toString());
		traceMessage(msg.toString());
		// Session check failures are dropped so the loop in run keeps going.
		try {
			MultiChannelSessionManager.checkSession();
		} catch (Exception e) {

		}
		msg = new StringBuffer().append("Session check service is finished in [")
				.append(CTEConstance.appServerID).append("].");
		CTEConstance.sendMessageToMonitor(msg.toString());
		traceMessage(msg.toString());
	
		return;
	}


	/**
	 * Accepts cmd values release (no action here), enable, disable and reset; any other value, a
	 * missing cmd or an exception returns "fail".
	 */
	public String executeCommand(Hashtable hParams) {
		try {
			String ctrl = (String) hParams.get("cmd");
			long cInterval;
			int gbcTime;
			int gbTime;
			long gcTime;
			if (ctrl.equalsIgnoreCase("release")) {
			} else if (ctrl.equalsIgnoreCase("enable")) {
				this.setEnable(true);
			} else if (ctrl.equalsIgnoreCase("disable")) {
				this.setEnable(false);
			} else if (ctrl.equalsIgnoreCase("reset")) {
				// All four values are parsed before any field is assigned, so a missing or
				// non-numeric one leaves every setting unchanged. garbageCheckTime is taken here
				// in HHmmss integer form such as "230000", unlike the HH:mm:ss form in
				// configuration. A new checkInterval applies once the current sleep ends.
				cInterval = Long.parseLong((String) hParams
						.get("checkInterval"), 10);
				gbcTime = Integer.parseInt((String) hParams
						.get("garbageCheckTime"), 10);
				gbTime = Integer.parseInt((String) hParams.get("garbageTime"),
						10);
				gcTime = Long.parseLong((String) hParams.get("gcIntevalTime"),
						10);
				checkInterval = cInterval;
				garbageCheckTime = gbcTime;
				garbageTime = gbTime;
				gcIntevalTime = gcTime;
			} else {
				return "fail";
			}
			return "OK";
		} catch (Exception e) {
			return "fail";
		}
	}

	/**
	 * Returns a count followed by groups of four: name, label, current value and "yes". Inserting
	 * "4" at index 0 after the groups gives 17 elements.
	 */
	public Vector getServiceStatus() {
		Vector ve = new Vector(10);
		ve.addElement("checkInterval");
		ve.addElement("服务检查时间间隔");
		ve.addElement(String.valueOf(checkInterval));
		ve.addElement("yes");
		ve.addElement("garbageCheckTime");
		ve.addElement("垃圾收集时间，从某时刻开始");
		ve.addElement(String.valueOf(garbageCheckTime));
		ve.addElement("yes");
		ve.addElement("garbageTime");
		ve.addElement("判断会话为垃圾的时间设置");
		ve.addElement(String.valueOf(garbageTime));
		ve.addElement("yes");
		ve.addElement("gcIntevalTime");
		ve.addElement("垃圾检查时间间隔");
		ve.addElement(String.valueOf(gcIntevalTime));
		ve.addElement("yes");
		ve.insertElementAt("4", 0);
		return ve;
	}

	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);
		NamedNodeMap attrMap = aNode.getAttributes();

		// Each attribute is read in its own try, so a missing or malformed one keeps its default
		// and the others still load.
		try {
			String attValue = attrMap.getNamedItem("checkInterval")
					.getNodeValue().trim();
			checkInterval = new Long(attValue).longValue();
		} catch (Exception ex) {

		}
		try {
			// The attribute GCcheckInterval sets gcIntevalTime.
			String attValue = attrMap.getNamedItem("GCcheckInterval")
					.getNodeValue().trim();
			gcIntevalTime = new Long(attValue).longValue();
		} catch (Exception ex) {

		}
		try {
			String attValue = attrMap.getNamedItem("garbageTime")
					.getNodeValue().trim();
			garbageTime = new Integer(attValue).intValue();
		} catch (Exception ex) {

		}
		try {
			String attValue = attrMap.getNamedItem("garbageCheckTime")
					.getNodeValue().trim();
			// "HH:mm:ss" -> HHmmss
			StringBuffer buf = new StringBuffer();
			// For "23:00:00" the substrings are "23", "00" and "00", giving 230000; gbgTime keeps
			// the text form for the startup message.
			buf.append(attValue.substring(0, 2));
			buf.append(attValue.substring(3, 5));
			buf.append(attValue.substring(6, 8));
			gbgTime = attValue;
			garbageCheckTime = new Integer(buf.toString()).intValue();
		} catch (Exception ex) {

		}
		// Stops the thread of the previously configured instance before this one becomes current,
		// so a reload does not leave two checker threads looping.
		if (sessionService != null) {
			sessionService.isStop = true;
			sessionService.sessionCheckThread.interrupt();
		}
		startTime = System.currentTimeMillis();
		sessionService = this;
		sessionManager = new SessionPersistentManager();
		sessionCheckThread = new Thread(this);
		sessionCheckThread.setPriority(Thread.MAX_PRIORITY);
		sessionCheckThread.setName("Session check service Thread");
		sessionCheckThread.start();

		StringBuffer msg = new StringBuffer().append(
				"Session Check Service in run:").append("\n").append(
				"Session TimeOut = [ ").append(
				Context.getCSServer().getInactivityClientTimeout() / 1000)
				.append(" Sec]").append("\n").append(
						"Session Check Interval = [ ").append(
						Context.getCSServer().getTimeBetweenSessionCheck() / 1000)
						.append(" Sec]").append("\n").append(
								"Resource Check Interval = [ ").append(
								checkInterval / 1000).append(" Sec ]").append(
								"\n").append(
								"Garbage Remove Interval = [Every day in ")
				.append(gbgTime).append("]").append("\n").append(
						"Session Garbage reserve for = [ ").append(garbageTime)
						.append(" Hours ] in [").append(
								CTEConstance.appServerID).append("]");

		CTEConstance.sendMessageToMonitor(msg.toString());
		traceMessage(msg.toString());

		return this;
	}

	/**
	 * Sleeps first, so the first check comes one checkInterval after start. An interrupt from
	 * terminate or a reload ends the sleep with a caught exception, after which the loop condition
	 * sees isStop; disabling ends the loop after the current pass.
	 */
	public void run() {
		while (!isStop && this.isEnable()) {
			try {
				Thread.sleep(checkInterval);
				checkSessionTable();
				checkGarbageSessionData();
			} catch (Exception ex) {
			}
		}
		StringBuffer msg = new StringBuffer().append(
				"Session Check thread is stoped in [").append(
				CTEConstance.appServerID).append("]!");
		CTEConstance.sendMessageToMonitor(msg.toString());
		traceMessage(msg.toString());
	}

	/**
	 * Stops whichever instance the static field holds, not necessarily this one, and clears the
	 * field so a second call does nothing.
	 */
	public void terminate() throws CTEException {
		if (sessionService != null) {
			sessionService.isStop = true;
			sessionService.sessionCheckThread.interrupt();
			sessionService = null;

		}
	}

	/**
	 * Trace failures are ignored so logging never interrupts the checks.
	 */
	private void traceMessage(String message) {
		try {
			Trace.trace(true, "", "L", "I", "", message);
		} catch (Exception ex) {
		}
	}
}
