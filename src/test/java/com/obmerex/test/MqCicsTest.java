/*
 * Runs mqTranOp and cicsOp through NoSessionReqServlet without a session and reads the result
 * fields from the returned page. The MQ and CICS connection pools are taken straight from the root
 * Context and held, to show what a request gets when no connection is free. Each test hands the
 * held connections back with the release calls before it asserts. The mq.hostQueues property is
 * set before the web app starts and cleared after the class.
 */
package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.cte.base.Context;
import com.obmerex.cte.services.cics.CICSConnection;
import com.obmerex.cte.services.cics.CICSResource;
import com.obmerex.cte.services.mq.MQConnectionImp;
import com.obmerex.cte.services.mq.MQConnectionPool;

/**
 * MQ transaction (mqTranOp) and CICS call (cicsOp) through the HTML channel without a session,
 * against the in-process MQ and CTG stand-ins of stubs/; the host serves the queue REQ.Q only.
 */
public class MqCicsTest {

	@BeforeClass
	public static void startHost() throws Exception {
		// Set before start, so it is in place when the app comes up.
		System.setProperty("mq.hostQueues", "REQ.Q");
		WebAppServer.start();
	}

	@AfterClass
	public static void stopHost() {
		System.clearProperty("mq.hostQueues");
	}

	static String run(String form) throws Exception {
		// Returns only the page body; fields are read from it with f.
		return WebAppServer.post("com.obmerex.cte.cs.servlet.NoSessionReqServlet", WebAppServer.BROWSER, form).body();
	}

	static String f(String page, String id) {
		return WebAppServer.field(page, id);
	}

	@Test
	public void mqTransactionGetsTheHostAnswer() throws Exception {
		String p = run("dse_operationName=mqTranOp&mqId=1&userName=Ann&amount=12");
		// The request message is userName|amount; the reply adds two leading 0 fields and
		// upper-cases the name.
		assertEquals("Ann|12", f(p, "reqMsg"));
		assertEquals("0|0|ANN|12", f(p, "repMsg"));
		assertEquals("ANN|12|answered", f(p, "replyName") + "|" + f(p, "replyAmount") + "|" + f(p, "status"));
	}

	@Test
	public void mqWithoutAnswerFailsAfterTimeout() throws Exception {
		long t = System.currentTimeMillis();
		String p = run("dse_operationName=mqTranOp&mqId=2&userName=Ann&amount=12");
		// mqId 2 gets no reply, so the receive waits at least a second before giving up with
		// reason 2033.
		assertTrue(System.currentTimeMillis() - t >= 1000);
		assertEquals("ReceiveTranInfoAction001", f(p, "errorCode"));
		assertTrue(p.contains("MQReceiveService002") && p.contains("Reason '2033'"));
		// status stays empty because the answered step never ran.
		assertEquals("", f(p, "status"));
	}

	@Test
	public void mqPoolStopsAtMaximumAndTakesConnectionsBack() throws Exception {
		MQConnectionPool pool = (MQConnectionPool) Context.getRoot().getService("MQConnectionPool");
		// Two connections checked out leave none for the request below, which gets
		// ECCMQConnectionPool005.
		MQConnectionImp a = pool.getMQConnection("1");
		MQConnectionImp b = pool.getMQConnection("-1");
		String p = run("dse_operationName=mqTranOp&mqId=1&userName=Ann&amount=12");
		// Released before the asserts, so later requests find free connections.
		pool.releaseMQConnection(a);
		pool.releaseMQConnection(b);
		assertEquals("ECCMQConnectionPool005", f(p, "errorCode"));
		assertEquals("answered", f(run("dse_operationName=mqTranOp&mqId=1&userName=Bo&amount=1"), "status"));
		// An mqId of 9 gives ECCMQConnectionPool001 instead.
		assertEquals("ECCMQConnectionPool001", f(run("dse_operationName=mqTranOp&mqId=9&userName=Bo&amount=1"), "errorCode"));
	}

	@Test
	public void cicsCallAnswersAndHostCodeRoutesToFailure() throws Exception {
		String p = run("dse_operationName=cicsOp&userName=Bob&amount=30");
		assertEquals("0|BOB|30|answered", f(p, "rsHostCode") + "|" + f(p, "replyName") + "|" + f(p, "replyAmount") + "|" + f(p, "status"));
		assertEquals("", f(p, "CTEException"));

		// An empty userName makes the host return code 1; the flow routes that to refused and
		// copies the code into errorCode.
		p = run("dse_operationName=cicsOp&userName=&amount=30");
		assertEquals("1|refused", f(p, "rsHostCode") + "|" + f(p, "status"));
		assertEquals("1", f(p, "errorCode"));
	}

	@Test
	public void cicsPoolKeepsToMaxPoolSize() throws Exception {
		CICSResource pool = (CICSResource) Context.getRoot().getService("CICSResource");
		CICSConnection a = pool.getPoolService();
		CICSConnection b = pool.getPoolService();
		// With both connections held the call has none, so it fails with SendToCICSAction002 and
		// still ends refused.
		String p = run("dse_operationName=cicsOp&userName=Bob&amount=30");
		pool.releasePoolService(a);
		pool.releasePoolService(b);
		assertEquals("SendToCICSAction002", f(p, "errorCode"));
		assertEquals("refused", f(p, "status"));
		assertEquals("answered", f(run("dse_operationName=cicsOp&userName=Bob&amount=30"), "status"));
	}
}
