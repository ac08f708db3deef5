/*
 * Starts a DsrGateHost on port 19200 and then the web app, posts dsrPayOp and dsrListOp forms to
 * NoSessionReqServlet, and reads reply fields from the returned page. The pool test reads the
 * host's accepted() and open() counts and pauses it so calls pile up. It then stops the host and
 * starts a new one on the same port. That test replaces the static host, so stop() closes
 * whichever host is current. Each test pays against its own account number.
 */
package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import dsrgate.DsrGateHost;

/**
 * DSR host calls of the running web app through the DSR gateway stand-in on localhost:19200:
 * DsrOperationAction in dsrPayOp and dsrListOp, and the gateway connection pool (min 2, max 4, idle 10 s).
 */
public class DsrTest {

	static DsrGateHost host;

	@BeforeClass
	public static void start() throws Exception {
		// Opened before the web app so that the pool's minimum of 2 connections, made at start,
		// reach this host.
		host = new DsrGateHost(19200);
		WebAppServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		WebAppServer.stop();
		host.stop();
	}

	static String op(String form) throws Exception {
		return WebAppServer.post("com.obmerex.cte.cs.servlet.NoSessionReqServlet", WebAppServer.BROWSER,
			form).body();
	}

	static String pay(String acctNo, int amount) throws Exception {
		return op("dse_operationName=dsrPayOp&areaCode=0101&acctNo=" + acctNo + "&amount=" + amount);
	}

	static String field(String page, String id) {
		return WebAppServer.field(page, id);
	}

	/**
	 * Polls every 100 ms, at most seconds × 10 times, then tests once more so the result is the
	 * final state; 10 seconds means up to 100 sleeps.
	 */
	static boolean waitFor(BooleanSupplier cond, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		return cond.getAsBoolean();
	}

	@Test
	public void dsrCallSendsContextFieldsAndReadsReplyFieldsAndRows() throws Exception {
		String page = pay("6222001", 300);
		assertEquals("ok", field(page, "status"));
		assertEquals("700", field(page, "balance"));
		assertEquals("WEB-1", field(page, "payRef"));
		// A second payment of 200 gives the list two rows in payment order: row 0 has amount 300,
		// row 1 has seq 2, and total is 300 + 200 = 500.
		pay("6222001", 200);
		page = op("dse_operationName=dsrListOp&areaCode=0101&acctNo=6222001&count=5");
		assertEquals("ok", field(page, "status"));
		assertEquals("2", field(page, "details.size"));
		assertEquals("300", field(page, "details.0.amt"));
		assertEquals("2", field(page, "details.1.seq"));
		assertEquals("500", field(page, "total"));
	}

	@Test
	public void failedStatusOrUnknownAreaGivesTheStepsError() throws Exception {
		String page = pay("6222002", 1500);
		assertEquals("DSR call failed", field(page, "status"));
		assertEquals("1001", field(page, "ERR_NO"));
		page = op("dse_operationName=dsrPayOp&acctNo=6222002&amount=1&areaCode=0999");
		assertEquals("DSR call failed", field(page, "status"));
	}

	/** INQ_ITEMS 0: the rows module is still read, so the module after it is read right */
	@Test
	public void noRowsStillReadsTheModuleAfterTheRows() throws Exception {
		String page = op("dse_operationName=dsrListOp&areaCode=0101&acctNo=6222003");
		assertEquals("ok", field(page, "status"));
		assertEquals("0", field(page, "details.size"));
		assertEquals("0", field(page, "total"));
	}

	static long checkMinConnCpu() {
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		long cpu = 0;
		// Sums the CPU nanoseconds of every thread whose current stack has a frame from a class
		// ending in CheckMinConnThread.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().endsWith("CheckMinConnThread")))
				cpu += mx.getThreadCpuTime(t.getKey().getId());
		return cpu;
	}

	@Test
	public void poolKeepsMinOpensUpToMaxDropsIdleAndReconnects() throws Exception {
		assertEquals("pool opened its minimum at start", 2, host.accepted());
		pay("6222004", 1);
		assertEquals("connections reused", 2, host.accepted());

		// While paused the host holds each call, so every new call needs another connection; six
		// calls start 200 ms apart.
		host.pause(true);
		Vector<Thread> load = new Vector<>();
		Vector<String> status = new Vector<>();
		for (int i = 0; i < 6; i++) {
			Thread t = new Thread(() -> {
				try {
					// An exception is swallowed, which leaves status short and fails the six-item
					// check below.
					status.add(field(pay("6222004", 1), "status"));
				} catch (Exception e) {
				}
			});
			load.add(t);
			t.start();
			Thread.sleep(200);
		}
		assertTrue(waitFor(() -> host.open() == 4, 10));
		// After another 500 ms the count is still 4: calls beyond the maximum wait instead of
		// opening a fifth connection.
		Thread.sleep(500);
		assertEquals(4, host.open());
		host.pause(false);
		for (Thread t : load)
			t.join();
		assertEquals(Arrays.asList("ok", "ok", "ok", "ok", "ok", "ok"), status);
		assertEquals(4, host.accepted());

		// Idle time is 10 s, so up to 20 s is allowed for the two extra connections to close.
		assertTrue("idle connections over the minimum dropped", waitFor(() -> host.open() == 2, 20));

		host.stop();
		assertEquals("DSR call failed", field(pay("6222004", 1), "status"));
		assertEquals("DSR call failed", field(pay("6222004", 1), "status"));
		long cpu = checkMinConnCpu();
		// Under 300,000,000 ns, that is 0.3 s of CPU in 1.5 s, shows the reconnect threads are not
		// spinning.
		Thread.sleep(1500);
		assertTrue("no busy retry while the host is down", checkMinConnCpu() - cpu < 300_000_000L);

		// The new host counts from zero, so accepted() of 2 after the call shows the two reopened
		// connections were reused.
		host = new DsrGateHost(19200);
		assertTrue("minimum reopened", waitFor(() -> host.open() == 2, 10));
		assertEquals("ok", field(pay("6222004", 1), "status"));
		assertEquals(2, host.accepted());
	}
}
