/*
 * Checks the web app's TCP/IP services, both on ports the app owns and on ports the test opens to
 * play the host. A package is framed as a five-digit zero-padded byte length followed by the body;
 * frame() builds it and read() reads back an exact count. Operations run through op(), each in a
 * fresh session, and hostReads() listens on 19101, answers once and returns what the operation
 * sent. Services are fetched from the root Context by alias, and any package processor a test
 * replaces is restored in finally. MonitorTest also uses waitFor() for polling.
 */
package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.socket.SocketPoolService;
import com.obmerex.cte.services.socket.SocketSet;
import com.obmerex.cte.services.tcpip.HostPackageProcessor;
import com.obmerex.cte.services.tcpip.TCPIPCheckerService;
import com.obmerex.cte.services.tcpip.TCPIPCommService;
import com.obmerex.cte.services.tcpip.TCPIPDualServerCommService;

/**
 * TCP/IP host communication of the running web app: request/reply to the virtual host (keep-alive and
 * short links), dual links, server port, line checker, socket pool and raw socket step, virtual host.
 */
public class TcpHostTest {

	/** the statement the virtual host answers (its body; the header is the body's byte length) */
	static final String BODY = "0000|人民币|借|123,000,00|-|9时15分40秒|121|-|人民币|贷|121,20|-|10时15分40秒|131|-|人民币|借|2,345,20|-|11时7分42秒|121|-|";
	/**
	 * The part of BODY after its first four fields, which the host steps return as hostRest.
	 */
	static final String TAIL = BODY.substring("0000|人民币|借|123,000,00|".length());
	/**
	 * 00144 is BODY's byte length, which the virtual host sends as the header.
	 */
	static final String REPLY = "00144" + BODY;

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppServer.start();
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		WebAppServer.stop();
	}

	/** runs an operation in a new session (its context reaches the root services through the session) */
	static String op(String op, String acctNo) throws Exception {
		String pkg = "com.obmerex.cte.cs.servlet.";
		// Each call signs on anew, so no session state carries over between operations.
		String sid = WebAppServer.field(WebAppServer.post(pkg + "CSEstablishSessionServlet", WebAppServer.BROWSER,
			"userName=Ann").body(), "sessionId");
		// The host receives these two values as acctNo|100|.
		return WebAppServer.post(pkg + "CSReqServlet", WebAppServer.BROWSER,
			"dse_sessionId=" + sid + "&dse_operationName=" + op + "&acctNo=" + acctNo + "&amount=100").body();
	}

	static Object service(String alias) throws Exception {
		return Context.getRoot().getService(alias);
	}

	static byte[] frame(String body) {
		// For example, frame("hello") gives "00005hello", ten bytes.
		return (String.format("%05d", body.getBytes().length) + body).getBytes();
	}

	static String read(Socket s, int len) throws IOException {
		// A 5 s timeout ends a read that gets too few bytes; readFully throws if the stream ends
		// before len bytes.
		s.setSoTimeout(5000);
		byte[] b = new byte[len];
		new DataInputStream(s.getInputStream()).readFully(b);
		return new String(b);
	}

	/** runs op in a new session while the test plays the host on 19101: returns the len bytes it read, answers reply */
	static String hostReads(String op, String acctNo, int len, byte[] reply) throws Exception {
		String read;
		// Bound before the client starts, so the operation's connect finds a listener.
		try (ServerSocket host = new ServerSocket(19101)) {
			Thread client = new Thread(() -> {
				try {
					// The operation's result and errors are ignored; only the bytes the host
					// received count.
					op(op, acctNo);
				} catch (Exception e) {
				}
			});
			client.start();
			try (Socket s = host.accept()) {
				read = read(s, len);
				s.getOutputStream().write(reply);
			}
			// Waits for the operation to finish before the port closes.
			client.join();
		}
		return read;
	}

	static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
		// Polls up to 50 times at 100 ms intervals, about 5 s, then returns the last reading. A
		// timeout gives false without failing, so callers must assert the result.
		for (int i = 0; i < 50 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		return cond.getAsBoolean();
	}

	static void assertStatement(String page) {
		// The error field is empty, and the first fields of BODY land in currency, dcFlag and
		// hostAmount.
		assertEquals("", WebAppServer.field(page, "error"));
		assertEquals("人民币", WebAppServer.field(page, "currency"));
		assertEquals("借", WebAppServer.field(page, "dcFlag"));
		assertEquals("123,000,00", WebAppServer.field(page, "hostAmount"));
	}

	@Test
	public void sendStepGetsHostReplyOverKeepAliveAndShortLinks() throws Exception {
		// Each op runs twice, so the second request goes over a kept link or a fresh short one.
		for (String op : new String[] { "hostLongLinkOp", "hostLongLinkOp", "hostShortLinkOp", "hostShortLinkOp" }) {
			String page = op(op, "6222");
			assertStatement(page);
			assertEquals("0000", WebAppServer.field(page, "retCode"));
			assertEquals(TAIL, WebAppServer.field(page, "hostRest"));
		}
	}

	@Test
	public void sendStepHeaderCountsBodyBytes() throws Exception {
		// The percent-encoded acctNo is six bytes; with |100| the body is 11 bytes, and with the
		// header 16.
		assertEquals("00011账户|100|", hostReads("hostDownOp", "%E8%B4%A6%E6%88%B7", 16, frame("0000|")));
	}

	@Test
	public void sendStepToHostThatIsDownGivesItsError() throws Exception {
		// Outside hostReads nothing listens on the host port, so the send step fails with its
		// code.
		assertEquals("Send2Host4TCPIPAction003", WebAppServer.field(op("hostDownOp", "6222"), "error"));
	}

	@Test
	public void dualLinksSendOnOutgoingLinkAndReceiveOnListenPort() throws Exception {
		TCPIPCommService links = (TCPIPCommService) service("dualLinks");
		try (ServerSocket host = new ServerSocket(19110)) {
			// The second argument is the framed length: "00005hello" is 10 bytes and "00006world!"
			// is 11.
			links.send(frame("hello"), 10);
			// send connects out to 19110, and the test also connects in on the listen port 19111.
			try (Socket link = host.accept(); Socket in = new Socket("localhost", 19111)) {
				links.send(frame("world!"), 11);
				// Both packages arrive on the one outgoing link with their headers: 10 + 11 = 21
				// bytes.
				assertEquals("00005hello00006world!", read(link, 21));
				in.getOutputStream().write(frame("one"));
				// receive returns the body without its header, whether it came in on the listen
				// port or back on the outgoing link.
				assertEquals("one", new String(links.receive(5000)));
				link.getOutputStream().write(frame("two"));
				assertEquals("two", new String(links.receive(5000)));
			}
		}
		// Gives the link time to see that the host closed before the next send.
		Thread.sleep(300);
		try {
			// "00004lost" is 9 bytes; with the host gone, the send throws IOException.
			links.send(frame("lost"), 9);
			fail("host is down");
		} catch (IOException e) {
		}
	}

	@Test
	public void inboundPackageAnsweredByProcessorLeavesOnOutgoingLink() throws Exception {
		TCPIPCommService links = (TCPIPCommService) service("dualLinks");
		// This processor frames its own answer, so the link sends it exactly as built.
		links.setPackageProcessor((msg, out) -> frame("re:" + new String(msg)));
		try (ServerSocket host = new ServerSocket(19110); Socket in = new Socket("localhost", 19111)) {
			in.getOutputStream().write(frame("ping"));
			try (Socket link = host.accept()) {
				// "00007re:ping" is 12 bytes.
				assertEquals("00007re:ping", read(link, 12));
			}
		} finally {
			// Puts the default processor back for later tests.
			links.setPackageProcessor(new HostPackageProcessor());
		}
	}

	@Test
	public void serverPortWritesProcessorAnswerOnSameSocket() throws Exception {
		TCPIPDualServerCommService server = (TCPIPDualServerCommService) service("serverPort");
		// This answer is raw bytes with no header.
		server.setPackageProcessor((msg, out) -> ("ok:" + new String(msg)).getBytes());
		try (Socket c = new Socket("localhost", 19120)) {
			c.getOutputStream().write(frame("first"));
			// The answer comes back unframed on the same socket, since "ok:first" is 8 bytes; a
			// second package on that connection is answered too.
			assertEquals("ok:first", read(c, 8));
			c.getOutputStream().write(frame("second"));
			assertEquals("ok:second", read(c, 9));
		} finally {
			server.setPackageProcessor(new HostPackageProcessor());
		}
	}

	@Test
	public void serverPortClosesConnectionWhenProcessorFails() throws Exception {
		TCPIPDualServerCommService server = (TCPIPDualServerCommService) service("serverPort");
		server.setPackageProcessor((msg, out) -> {
			throw new IllegalStateException("bad package");
		});
		try (Socket c = new Socket("localhost", 19120)) {
			c.getOutputStream().write(frame("first"));
			c.setSoTimeout(5000);
			// A read of -1 means end of stream: the server closed the connection instead of
			// answering.
			assertEquals(-1, c.getInputStream().read());
		} finally {
			server.setPackageProcessor(new HostPackageProcessor());
		}
	}

	@Test
	public void lineCheckerReportsHostDownAndUpAgain() throws Exception {
		TCPIPCheckerService checker = (TCPIPCheckerService) service("lineChecker");
		// Nothing listens on 19130 at first, so the checker reports the host down.
		assertTrue(waitFor(checker::isHostDown));
		try (ServerSocket host = new ServerSocket(19130)) {
			// While the port listens the checker sees the host up, and after the socket closes it
			// sees it down again.
			assertTrue(waitFor(() -> !checker.isHostDown()));
		}
		assertTrue(waitFor(checker::isHostDown));
	}

	@Test
	public void socketStepSendsPackageAndReadsAnswer() throws Exception {
		for (int i = 0; i < 2; i++) {
			String page = op("socketPackageOp", "6222");
			assertStatement(page);
			// hostHead is the reply's 5-byte header 00144 followed by the retCode 0000.
			assertEquals("001440000", WebAppServer.field(page, "hostHead"));
		}
		// The percent-encoded acctNo is seven bytes; with |100| that is a 12-byte body, and 17
		// bytes with the header.
		assertEquals("00012账户9|100|", hostReads("socketPackageDownOp", "%E8%B4%A6%E6%88%B79", 17, REPLY.getBytes()));
		// With no host listening, the socket step fails with its own code.
		assertEquals("SocketPackageAction001", WebAppServer.field(op("socketPackageDownOp", "6222"), "error"));
	}

	@Test
	public void socketPoolGivesTakesBackAndClosesSocketsPerResource() throws Exception {
		SocketPoolService pool = (SocketPoolService) service("socketPool");
		SocketSet a = pool.getConnection("vhost");
		// Two checkouts of the same resource give two distinct socket sets.
		SocketSet b = pool.getConnection("vhost");
		assertNotSame(a, b);
		for (SocketSet s : new SocketSet[] { a, b }) {
			s.outStream.write(frame("hello"));
			s.socket.setSoTimeout(5000);
			// readAllBytes reads to end of stream, so this holds only because the virtual host
			// closes after its reply.
			assertEquals(REPLY, new String(s.inStream.readAllBytes()));
		}
		// Hands a back after 500 ms while the main thread blocks waiting for a free set.
		Thread release = new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			pool.releaseConnection("vhost", a);
		});
		long begin = System.currentTimeMillis();
		release.start();
		// The blocked call gets back the very set that was released, well within 5 s.
		assertSame(a, pool.getConnection("vhost"));
		assertTrue(System.currentTimeMillis() - begin < 5000);
		release.join();
		pool.closeConnection("vhost", a);
		pool.closeConnection("vhost", b);
		// After both sets are closed, a new checkout opens a new, connected socket.
		SocketSet c = pool.getConnection("vhost");
		assertTrue(c != a && c != b && c.socket.isConnected());
		pool.closeConnection("vhost", c);
		try {
			pool.getConnection("noSuchResource");
			fail("unknown resource");
		} catch (TranFailException e) {
			assertEquals("EchannelsSocketPoolService001", e.getErrorCode());
		}
	}

	@Test
	public void virtualHostAnswersEachRequest() throws Exception {
		// Each connection sends one framed request and gets the same REPLY, then end of stream.
		for (String body : new String[] { "hello", "账户6222|100|" }) {
			try (Socket s = new Socket("localhost", 19100)) {
				s.getOutputStream().write(frame(body));
				s.setSoTimeout(5000);
				assertEquals(REPLY, new String(s.getInputStream().readAllBytes()));
			}
		}
	}
}
