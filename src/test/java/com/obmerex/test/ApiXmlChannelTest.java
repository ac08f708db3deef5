/*
 * Starts the web app once for the class, then posts forms or XML bodies to servlets by class name
 * through WebAppServer and checks the reply text. The API tests expect a pipe-separated logon
 * reply with the status third, and they reuse the returned session id in later requests.
 */
package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.util.crypt.Base64;
import com.obmerex.util.crypt.Des;

/** The API channel (logon, plain and DES requests, logoff) and the three XML request servlets of the running web app. */
public class ApiXmlChannelTest {

	static final String API = "com.obmerex.cte.cs.api.APIReqServlet";
	static final String XML = "com.obmerex.cte.cs.xml.";
	static final String BODY = "<tranCode>S300000</tranCode><userName>Bob</userName><amount>12</amount>";

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppServer.start();
	}

	static String api(String form) throws Exception {
		// Every API call is posted as a browser form, and only the reply body is compared.
		return WebAppServer.post(API, WebAppServer.BROWSER, form).body();
	}

	/** logs on through the API; returns the session id (first field of the reply) */
	static String logon(String form) throws Exception {
		// The pattern escapes the pipe because a bare '|' is a regex alternation of two empty
		// patterns, which would split between every character.
		String[] reply = api("RequstFlag=0&opName=apiLogonOp&" + form).split("\\|");
		assertEquals("logged on", reply[2]);
		return reply[0];
	}

	@Test
	public void apiLogonRequestLogoff() throws Exception {
		String sid = logon("data.reqData=Ann");
		assertEquals("0|12@Bob", api("dse_sessionId=" + sid + "&opName=apiGreetOp&reqData=Bob:12"));
		assertEquals("OK", api("RequstFlag=1&dse_sessionId=" + sid + "&opName=apiLogoffOp"));
		// After logoff, the same session id must be refused with an error reply.
		assertTrue(api("dse_sessionId=" + sid + "&opName=apiGreetOp&reqData=Bob:12").startsWith("ERROR"));
	}

	@Test
	public void apiSessionWithKeyDecryptsRequestDataOnly() throws Exception {
		String sid = logon("data.reqData=Ann&netType=7");
		// The request data is DES-encrypted with a fixed key, then Base64-encoded. It is then
		// URL-encoded, because Base64 text can contain '+', '/' and '='. The plain request that
		// follows must be refused for this session.
		String data = new String(new Base64().encode(new Des().encrypt("apiKey07", "Dee:45".getBytes())));
		assertEquals("0|45@Dee", api("dse_sessionId=" + sid + "&opName=apiGreetOp&reqData=" + URLEncoder.encode(data, "UTF-8")));
		assertTrue(api("dse_sessionId=" + sid + "&opName=apiGreetOp&reqData=Bob:12").startsWith("ERROR"));
	}

	@Test
	public void apiUnknownSessionAnswersError() throws Exception {
		assertTrue(api("dse_sessionId=NOSUCHSESSION&opName=apiGreetOp&reqData=Bob:12").startsWith("ERROR"));
	}

	@Test
	public void xmlRequestRunsOperationThroughEachServlet() throws Exception {
		for (String servlet : new String[] { "XmlRequestServlet", "XmlRequestServlet1", "SimpleXmlRequestServlet" })
			assertEquals(servlet, "<reply><tranCode>S300000</tranCode><greeting>12@Bob</greeting></reply>",
				WebAppServer.post(XML + servlet, WebAppServer.BROWSER, BODY).body().trim());
	}

	@Test
	public void xmlUnknownTranCodeOrBadBodyGivesEmptyReply() throws Exception {
		// An unknown transaction code gives an empty reply from two of the servlets.
		// XmlRequestServlet1 answers it anyway and returns an empty reply only for malformed XML.
		String body = BODY.replace("S300000", "S399999");
		assertEquals("", WebAppServer.post(XML + "XmlRequestServlet", WebAppServer.BROWSER, body).body());
		assertEquals("", WebAppServer.post(XML + "SimpleXmlRequestServlet", WebAppServer.BROWSER, body).body());
		assertEquals("<reply><tranCode>S399999</tranCode><greeting>12@Bob</greeting></reply>",
			WebAppServer.post(XML + "XmlRequestServlet1", WebAppServer.BROWSER, body).body().trim());
		assertEquals("", WebAppServer.post(XML + "XmlRequestServlet1", WebAppServer.BROWSER, "<userName>Bob<amount>12</amount>").body());
	}
}
