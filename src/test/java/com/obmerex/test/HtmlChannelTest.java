/*
 * Drives the web app's HTML channel over HTTP and checks the server-side session state directly
 * through MultiChannelSessionManager. logon and logonReply post to the session servlet and read
 * the new id from the reply page, and request posts a form carrying that id to the request
 * servlet. submit replays a form of a served page the way a browser would. FilePortalTest uses
 * these helpers, and MonitorTest uses PKG.
 */
package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.clientserver.MultiChannelRegistry;
import com.obmerex.mci.base.ChannelsManager;

/** The HTML channel of the running web app: start, logon, request, no-session request, sign-off, expiry, channel switch. */
public class HtmlChannelTest {

	static final String PKG = "com.obmerex.cte.cs.servlet.";

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppServer.start();
	}

	/**
	 * The assertion in logonReply fails the calling test when the reply status is not logged on.
	 */
	static String logon(String user) throws Exception {
		return WebAppServer.field(logonReply(user).body(), "sessionId");
	}

	static HttpResponse<String> logonReply(String user) throws Exception {
		HttpResponse<String> reply = WebAppServer.post(PKG + "CSEstablishSessionServlet", WebAppServer.BROWSER, "userName=" + user);
		assertEquals("logged on", WebAppServer.field(reply.body(), "status"));
		return reply;
	}

	/** submits the n-th form of a served page as a browser does: to its action, with its hidden fields and the given ones */
	static String submit(HttpResponse<String> page, int n, String fields) throws Exception {
		// Each indexOf starts one past the previous hit, so n counts forms from zero; the action
		// is resolved against the page's own URI, so a relative action works.
		String html = page.body();
		int at = -1;
		for (int i = 0; i <= n; i++)
			at = html.indexOf("<form", at + 1);
		String form = html.substring(at, html.indexOf("</form>", at));
		// The 8 skips the characters action=" to reach the start of the URL.
		int a = form.indexOf("action=\"") + 8;
		String action = form.substring(a, form.indexOf('"', a));
		// Only hidden inputs written with double quotes in the order type, name, value are copied,
		// appended after the given fields.
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form);
		while (hidden.find())
			fields += "&" + hidden.group(1) + "=" + hidden.group(2);
		HttpResponse<String> reply = WebAppServer.post(page.uri().resolve(action), WebAppServer.BROWSER, fields);
		// Any non-200 reply fails the test here rather than in the caller.
		assertEquals(200, reply.statusCode());
		return reply.body();
	}

	static String request(String sid, String form) throws Exception {
		return WebAppServer.post(PKG + "CSReqServlet", WebAppServer.BROWSER, "dse_sessionId=" + sid + "&" + form).body();
	}

	static boolean exists(String sid) {
		// Any exception from the lookup is treated as no session.
		try {
			return MultiChannelSessionManager.getSession(sid) != null;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void startLoadsDefinitionsAndRunsSessionChecker() throws Exception {
		// The listener service being registered and the client/server server running show that
		// start loaded its definitions.
		assertNotNull(Context.getRoot().getService("CTEListener"));
		assertTrue(Context.getCSServer().isServerStart());
		// a channel whose handlers fail to load is not left registered empty: each try fails again
		for (int i = 0; i < 2; i++)
			assertThrows(CTEException.class, () -> MultiChannelRegistry.createMultiChannelRegistry("nosuch"));
	}

	@Test
	public void logonCreatesSessionAndShowsItsId() throws Exception {
		String sid = logon("Ann");
		// Checks only that the id is longer than ten characters and that the session manager holds
		// it.
		assertTrue(sid.length() > 10);
		assertTrue(exists(sid));
	}

	@Test
	public void requestRunsOperationOnItsFields() throws Exception {
		String page = submit(logonReply("Ann"), 0, "userName=Bob&amount=12"); // the reply page's Greet form
		assertEquals("Bob:12", WebAppServer.field(page, "greeting"));
	}

	@Test
	public void unknownSessionGivesErrorReplyWithoutStackTrace() throws Exception {
		String page = request("NOSUCHSESSION", "dse_operationName=greetOp&userName=Bob");
		assertTrue(page.contains("Sys001"));
		assertFalse(page.contains("at com.obmerex"));
		int a = page.indexOf("<a href='") + 9;
		URI link = URI.create(WebAppServer.start() + "/servlet/" + PKG + "CSReqServlet").resolve(page.substring(a, page.indexOf('\'', a)));
		HttpResponse<String> logonPage = WebAppServer.get(link);
		assertEquals(200, logonPage.statusCode()); // the re-logon link opens the logon page
		assertTrue(logonPage.body().contains("CSEstablishSessionServlet"));
	}

	@Test
	public void resubmittedPageAndLimitedOperationAreRefused() throws Exception {
		String sid = logon("Ann");
		// A fixed page id: the first post runs greetOp, and the same id sent again is a
		// resubmission with no greeting.
		String form = "dse_operationName=greetOp&userName=Bob&amount=1&dse_pageId=7";
		assertEquals("Bob:1", WebAppServer.field(request(sid, form), "greeting"));
		assertNull(WebAppServer.field(request(sid, form), "greeting"));
		// blockedOp is refused with the Sys001 error page and runs nothing.
		String page = request(sid, "dse_operationName=blockedOp&dse_pageId=8");
		assertNull(WebAppServer.field(page, "greeting"));
		assertTrue(page.contains("Sys001"));
	}

	@Test
	public void noSessionRequestRunsOperation() throws Exception {
		String page = WebAppServer.post(PKG + "NoSessionReqServlet", WebAppServer.BROWSER,
			"dse_operationName=greetOp&userName=Cy&amount=3").body();
		assertEquals("Cy:3", WebAppServer.field(page, "greeting"));
	}

	@Test
	public void signOffRemovesSession() throws Exception {
		HttpResponse<String> reply = logonReply("Ann");
		String sid = WebAppServer.field(reply.body(), "sessionId");
		// Read after logon, so signing off must lower the count by exactly one.
		int count = CTEConstance.logonCount;
		String page = submit(reply, 1, ""); // the reply page's Sign off form
		assertEquals("signed off", WebAppServer.field(page, "status"));
		for (int i = 0; i < 50 && exists(sid); i++)
			Thread.sleep(100); // the session is pruned after the reply page is sent
		assertFalse(exists(sid));
		assertEquals(count - 1, CTEConstance.logonCount);
		assertTrue(request(sid, "dse_operationName=greetOp&userName=Bob").contains("Sys001"));
	}

	@Test
	public void idleSessionExpiresAndIsRemoved() throws Exception {
		String sid = logon("Ann");
		// Polls once a second for up to 90 seconds until the idle checker removes the session, so
		// this test can take that long.
		long end = System.currentTimeMillis() + 90000;
		while (exists(sid) && System.currentTimeMillis() < end)
			Thread.sleep(1000);
		assertFalse(exists(sid));
		assertTrue(request(sid, "dse_operationName=greetOp&userName=Bob").contains("Sys001"));
	}

	@Test
	public void inactiveChannelIsRefused() throws Exception {
		// Registers channel 9 for the local address as inactive: a request naming netType 9 gets
		// 500, while the same request on the default channel gets 200.
		CTEConstance.manager.regist("9", "127.0.0.1", ChannelsManager.INACTIVE);
		String form = "dse_operationName=greetOp&userName=Cy&amount=3";
		assertEquals(500, WebAppServer.post(PKG + "NoSessionReqServlet", WebAppServer.BROWSER, form + "&netType=9").statusCode());
		assertEquals(200, WebAppServer.post(PKG + "NoSessionReqServlet", WebAppServer.BROWSER, form).statusCode());
	}
}
