package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.cte.base.CTEClientActionFlow;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.cs.servlet.CSClient;
import com.obmerex.mci.base.MCIActionFlow;

/**
 * The Java client channel: a program in the web app's JVM uses the CSClient service "javaClient"
 * and the client flow "javaGreetClientOp" of the shipped definitions against the running web app.
 * main() is the example program of the README (its own JVM, against an app already running).
 */
public class JavaClientTest {

	@BeforeClass
	public static void startWebApp() throws Exception {
		String base = WebAppServer.start();
		// Set before any client is read, so the "javaClient" service targets the started app
		// rather than the settings file's address.
		Configs.getSettings().setValueAt("CSClient.javaClient.serverName", base);
	}

	static CSClient client() throws Exception {
		// The no-session test counts on the client returned here having no session established
		// yet.
		return (CSClient) Service.readObject("javaClient");
	}

	static CTEClientActionFlow greetFlow(String user, String amount) throws Exception {
		CTEClientActionFlow flow = (CTEClientActionFlow) MCIActionFlow.readObject("javaGreetClientOp");
		flow.setValueAt("userName", user);
		flow.setValueAt("amount", amount);
		return flow;
	}

	@Test
	public void logonEstablishesSessionAndGetsItsId() throws Exception {
		CSClient c = client();
		c.establishSession();
		assertEquals(1, c.getSessionStatus());
		assertNotNull(MultiChannelSessionManager.getSession(c.getSessionId()));
	}

	@Test
	public void requestRunsServerOperationAndUnformatsReply() throws Exception {
		CSClient c = client();
		c.establishSession();
		CTEClientActionFlow flow = greetFlow("Ann", "12");
		c.sendAndWait(flow);
		assertEquals("Ann:12", flow.getValueAt("greeting"));
		flow = greetFlow("Omar", "77"); // the server's operation is cached: a second request runs it again
		c.sendAndWait(flow);
		assertEquals("Omar:77", flow.getValueAt("greeting"));
	}

	@Test
	public void requestWithoutSessionComesBackAsClientException() throws Exception {
		try {
			client().sendAndWait(greetFlow("Ann", "12"));
			fail();
		} catch (CTEException e) {
			assertTrue(e.getMessage().startsWith("Exception in server operation"));
		}
	}

	@Test
	public void silentServerGivesTimeout() throws Exception {
		// Port 0 lets the system pick a free port. Connections are accepted there but never
		// answered, so the 500 ms wait must end in a timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			CSClient c = client();
			c.setServerName("http://localhost:" + silent.getLocalPort());
			try {
				c.sendAndWait(greetFlow("Ann", "12"), 500);
				fail();
			} catch (CTEException e) {
				assertTrue(e.getMessage().startsWith("Time out"));
			}
		}
	}

	/** Example program: [serverName [userName amount]]; serverName defaults to the settings value. */
	public static void main(String[] args) throws Exception {
		// The path is relative, so main must be run from the project root.
		Configs.reset(new File("src/main/webapp/WEB-INF/cte/settings.xml").getAbsolutePath());
		if (args.length > 0)
			Configs.getSettings().setValueAt("CSClient.javaClient.serverName", args[0]);
		CSClient c = client();
		c.establishSession();
		System.out.println("session " + c.getSessionId());
		// User name and amount are taken only when all three arguments are given; with exactly
		// two, args[1] is ignored.
		CTEClientActionFlow flow = greetFlow(args.length > 2 ? args[1] : "Ann", args.length > 2 ? args[2] : "12");
		c.sendAndWait(flow);
		System.out.println("greeting " + flow.getValueAt("greeting"));
		// Ends the program explicitly instead of waiting for other threads.
		System.exit(0);
	}
}
