/*
 * Starts the web app against a live database after binding a JNDI data source and seeding an aged
 * saved session. It then drives operations through the session and request servlets, reading
 * results from reply fields and checking tables directly over JDBC. Most tests create rows under a
 * name made unique from the nanosecond clock, so repeated runs on one database do not collide.
 * Timing-dependent checks poll through await or assertConnectionsReturned. The pool counter read
 * there is the static one shared by every ConnectionManager.
 */
package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.util.database.ConnectionManager;

/**
 * The database services of the running web app on MariaDB (scripts/db starts it and loads the schema):
 * pools, procedures, SQL, tables, saved sessions, operation data, personal settings, signature data, trace.
 */
public class DatabaseTest {

	static final String DB = "jdbc:mariadb://localhost:3306/obmerex";
	/**
	 * Unique id of the aged saved session inserted before startup; a later test checks that the
	 * clean-up removed it.
	 */
	static final String OLD = "OLD" + System.nanoTime();
	/**
	 * Shared counter that run increments, so each request in the class sends a higher page id.
	 */
	static int pageId = 100;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// the host's data source for the JNDI pools, bound where jetty-env.xml binds it under jetty:run
		javax.naming.Context comp = (javax.naming.Context) new InitialContext().lookup("java:comp");
		// Must be bound before WebAppServer.start so the app's pools can look it up under
		// java:comp/env/jdbc/ob.
		comp.createSubcontext("env").createSubcontext("jdbc").bind("ob", new MariaDbDataSource(DB + "?user=obmerex&password=obmerex"));
		// a saved session left two days ago, for the garbage clean-up of SessionManagerService
		sql("insert into cust_session (Session_id, Session_mark, Session_type, Start_millTime) values ('" + OLD + "', 1, 'P', '"
			+ (System.currentTimeMillis() - 48 * 3600000L) + "')");
		// Started last, so the data source and the session row dated 48 * 3600000 = 172800000 ms
		// back are in place when the app comes up.
		WebAppServer.start();
	}

	/** runs a statement; for a query, the first column of the first row (null if none) */
	static String sql(String s) throws Exception {
		// Each call opens its own connection outside the app's pools, so these reads and writes
		// never change ConnectionManager's counters.
		try (Connection c = DriverManager.getConnection(DB, "obmerex", "obmerex")) {
			// The prefix test is case-sensitive, so a query written as 'SELECT' would be executed
			// as an update and return null.
			if (!s.startsWith("select")) {
				c.createStatement().execute(s);
				return null;
			}
			ResultSet rs = c.createStatement().executeQuery(s);
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** the query's value once it equals expected (the server may still be finishing the request), within 3 s */
	static String await(String expected, String query) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		String v = sql(query);
		// String.valueOf on both sides lets a null expected or read value compare as 'null'
		// without throwing. On timeout, the last value read is returned so the caller's assertion
		// shows it.
		while (!String.valueOf(expected).equals(String.valueOf(v)) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			v = sql(query);
		}
		return v;
	}

	static String uniq() {
		// Base 36 keeps the nanosecond value short; for example, 1000000 gives 'lfls'.
		return Long.toString(System.nanoTime(), 36);
	}

	static String logon(String user, String netType) throws Exception {
		String page = WebAppServer.post(HtmlChannelTest.PKG + "CSEstablishSessionServlet", WebAppServer.BROWSER,
			"userName=" + user + "&netType=" + netType).body();
		// A session with an empty net type reports its id in the sessionId field; other net types
		// report it in session.dse_sessionId.
		return WebAppServer.field(page, netType.isEmpty() ? "sessionId" : "session.dse_sessionId");
	}

	static String run(String sid, String netType, String op, String form) throws Exception {
		return WebAppServer.post(HtmlChannelTest.PKG + "CSReqServlet", WebAppServer.BROWSER, "dse_sessionId=" + sid + "&netType="
			+ netType + "&dse_operationName=" + op + "&dse_pageId=" + (++pageId) + "&" + form).body();
	}

	static void assertConnectionsReturned() throws Exception {
		long end = System.currentTimeMillis() + 3000;
		// Polls the shared static in-use count for up to 3 s, because connections may be handed
		// back after the reply is sent.
		while (ConnectionManager.inUseConnections != 0 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(0, ConnectionManager.inUseConnections);
	}

	@Test
	public void eachPoolGivesAndTakesBackConnections() throws Exception {
		String cust = "Pool" + uniq(), sid = logon("Ann", "");
		sql("insert into acct (acctNo, custName, balance) values ('P1', '" + cust + "', 1), ('P2', '" + cust + "', 2)");
		// Each of the three operations must list the same two rows in acctNo order, with a count
		// of 2.
		for (String op : new String[] { "tblQryOp", "poolDsOp", "poolWasOp" }) {
			String page = run(sid, "", op, "custName=" + cust);
			assertEquals(op, "2", WebAppServer.field(page, "cnt"));
			assertEquals(op, "P2", WebAppServer.field(page, "accts.1.acctNo"));
		}
		assertConnectionsReturned();
	}

	@Test
	public void wrongPasswordOrUrlGivesThePoolsError() throws Exception {
		String sid = logon("Ann", "");
		String pw = WebAppServer.field(run(sid, "", "badPwOp", ""), "CTEException");
		String url = WebAppServer.field(run(sid, "", "badUrlOp", ""), "CTEException");
		// Both failures must carry the pool service's error code plus the database's own message,
		// and neither may leave a connection counted as in use.
		assertTrue(pw, pw.startsWith("JDBCConnectionPoolService001") && pw.contains("Access denied"));
		assertTrue(url, url.startsWith("JDBCConnectionPoolService001") && url.contains("nosuchdb"));
		assertConnectionsReturned();
	}

	@Test
	public void procedureWritesOutValuesRowsAndJournal() throws Exception {
		String cust = "Proc" + uniq(), sid = logon("Ann", "");
		sql("insert into acct (acctNo, custName, balance) values ('R1', '" + cust + "', 3.5), ('R2', '" + cust + "', 4)");
		String page = run(sid, "", "procOp", "custName=" + cust);
		assertEquals("0", WebAppServer.field(page, "procRet"));
		assertEquals("2", WebAppServer.field(page, "procCount"));
		// The balance comes back with two decimals, so 4 reads as '4.00'.
		assertEquals("4.00", WebAppServer.field(page, "accts.1.balance"));
		assertEquals(cust + "|2", sql("select journalStr from tran_journal where journalStr like '" + cust + "|%' and errorCode = ''"));
		// A customer name with no rows makes the procedure fail. The error path must still write a
		// journal row with PROC001 and the count 0.
		page = run(sid, "", "procOp", "custName=No" + cust);
		assertEquals("ProcedureAccessAction.1", WebAppServer.field(page, "MCI_CTRL_NODE"));
		assertTrue(WebAppServer.field(page, "CTEException").startsWith("PROC001"));
		assertEquals("PROC001", sql("select errorCode from tran_journal where journalStr = 'No" + cust + "|0'"));
	}

	@Test
	public void mockProcedureAnswersFromItsFile() throws Exception {
		String sid = logon("Ann", "");
		String page = run(sid, "", "mockProcOp", "custName=Any");
		assertEquals("2", WebAppServer.field(page, "procCount"));
		assertEquals("M2", WebAppServer.field(page, "accts.1.acctNo"));
		assertTrue(WebAppServer.field(run(sid, "", "mockBadOp", ""), "CTEException").startsWith("MockProcedureAccessAction001"));
	}

	@Test
	public void sqlStatementsLoopOverArraysAndReadColumns() throws Exception {
		String cust = "Sql" + uniq(), sid = logon("Ann", "");
		// Repeated acctNo and balance fields form arrays that the SQL statements loop over, so two
		// accounts insert two rows.
		String page = run(sid, "", "sqlOp", "custName=" + cust + "&acctNo=S1&acctNo=S2&balance=1.5&balance=2");
		assertEquals("2", WebAppServer.field(page, "cnt"));
		assertEquals("S2", WebAppServer.field(page, "accts.1.acctNo"));
		assertEquals("1.50", WebAppServer.field(page, "accts.0.balance"));
		page = run(sid, "", "sqlOp", "custName=" + cust + "&acctNo=S3&balance=7");
		assertEquals("3", WebAppServer.field(page, "cnt"));
		// Two account numbers with only one balance must fail with SQLAccessService003 and insert
		// nothing, leaving the count at 3.
		page = run(sid, "", "sqlOp", "custName=" + cust + "&acctNo=S4&acctNo=S5&balance=1");
		assertTrue(WebAppServer.field(page, "CTEException").startsWith("SQLAccessService003"));
		assertEquals("3", sql("select count(*) from acct where custName = '" + cust + "'"));
	}

	@Test
	public void tableRowsAreInsertedUpdatedDeletedAndListed() throws Exception {
		String cust = "Tbl" + uniq(), sid = logon("Ann", "");
		run(sid, "", "tblAddOp", "custName=" + cust + "&acctNo=" + cust + "1&balance=5");
		String page = run(sid, "", "tblAddOp", "custName=" + cust + "&acctNo=" + cust + "2&balance=6.25");
		assertEquals("2", WebAppServer.field(page, "cnt"));
		assertEquals("6.25", WebAppServer.field(page, "accts.1.balance"));
		page = run(sid, "", "tblUpdOp", "custName=" + cust + "&acctNo=" + cust + "1&balance=7");
		assertEquals("7.00", WebAppServer.field(page, "accts.0.balance"));
		page = run(sid, "", "tblDelOp", "custName=" + cust + "&acctNo=" + cust + "2");
		assertEquals("1", WebAppServer.field(page, "cnt"));
		// A delete without an account number must fail and leave the one remaining row in place.
		page = run(sid, "", "tblDelOp", "custName=" + cust);
		assertTrue(WebAppServer.field(page, "CTEException").startsWith("JDBCTableAction001"));
		assertEquals("1", sql("select count(*) from acct where custName = '" + cust + "'"));
		// The doubled quote stores a name containing an apostrophe. The form sends it as %27, and
		// the name must reach the query intact and match exactly one row.
		sql("insert into acct (acctNo, custName, balance) values ('" + cust + "3', 'O''" + cust + "', 1)");
		assertEquals("1", WebAppServer.field(run(sid, "", "tblQryOp", "custName=O%27" + cust), "cnt"));
	}

	@Test
	public void tablePagesDownAndUp() throws Exception {
		String cust = "Page" + uniq(), sid = logon("Ann", "");
		sql("insert into acct (acctNo, custName, balance) values ('G1', '" + cust + "', 1), ('G2', '" + cust + "', 2), ('G3', '"
			+ cust + "', 3), ('G4', '" + cust + "', 4), ('G5', '" + cust + "', 5)");
		// With five rows, the first page starts at G1. Paging down from curIdx 0 shows G3 and G4,
		// and paging up from curIdx 2 with that page's keys returns G1 and G2.
		String page = run(sid, "", "tblPageOp", "custName=" + cust + "&pageMode=0");
		assertEquals("5", WebAppServer.field(page, "recordSize"));
		assertEquals("G2", WebAppServer.field(page, "accts.1.acctNo"));
		// firstKey and lastKey from each reply are sent back, so the next page is found relative
		// to the one shown.
		String keys = "&firstKey=" + WebAppServer.field(page, "firstKey") + "&lastKey=" + WebAppServer.field(page, "lastKey");
		page = run(sid, "", "tblPageOp", "custName=" + cust + "&pageMode=0&curIdx=0" + keys);
		assertEquals("G3", WebAppServer.field(page, "accts.0.acctNo"));
		assertEquals("G4", WebAppServer.field(page, "accts.1.acctNo"));
		keys = "&firstKey=" + WebAppServer.field(page, "firstKey") + "&lastKey=" + WebAppServer.field(page, "lastKey");
		page = run(sid, "", "tblPageOp", "custName=" + cust + "&pageMode=1&curIdx=2" + keys);
		// Using errorCode as the assertion message shows the failure code whenever an exception is
		// reported.
		assertEquals(WebAppServer.field(page, "errorCode"), "null", WebAppServer.field(page, "CTEException"));
		assertEquals("G1", WebAppServer.field(page, "accts.0.acctNo"));
		assertEquals("G2", WebAppServer.field(page, "accts.1.acctNo"));
	}

	@Test
	public void savedSessionIsRebuiltOnAFreshServerAndRemovedAtSignOff() throws Exception {
		String sid = logon("Ann", "P");
		assertEquals("P", await("P", "select session_type from cust_session where session_id = '" + sid + "'"));
		assertEquals(sid + "|P|Ann", await(sid + "|P|Ann", "select cast(session_data as char) from cust_session_data where session_id = '" + sid + "'"));
		// Removing the id from the in-memory table forces the next request to rebuild the session
		// from the saved rows.
		MultiChannelSessionManager.getSessionTable().remove(sid);
		String page = run(sid, "P", "sessOp", "userName=Bea");
		assertEquals("LoadSessionDataAction.0", WebAppServer.field(page, "MCI_CTRL_NODE"));
		assertEquals("Bea", WebAppServer.field(page, "session.userName"));
		// The saved data is rewritten with the new user name after the request.
		assertEquals(sid + "|P|Bea", sql("select cast(session_data as char) from cust_session_data where session_id = '" + sid + "'"));
		String off = WebAppServer.post("com.obmerex.cte.servlet.CTESignOffServlet", WebAppServer.BROWSER,
			"dse_sessionId=" + sid + "&netType=P&dse_operationName=signOffOp&dse_pageId=" + (++pageId)).body();
		assertEquals("signed off", WebAppServer.field(off, "status"));
		// Sign-off must delete both the session row and its data row; await allows for the
		// deletion finishing after the reply.
		assertEquals("0", await("0", "select count(*) from cust_session where session_id = '" + sid + "'"));
		assertEquals("0", sql("select count(*) from cust_session_data where session_id = '" + sid + "'"));
	}

	@Test
	public void processorSavedAtLogonKeepsTheNewSessionRow() throws Exception {
		String user = "Proc" + uniq();
		// The row is found through its data row, whose saved text ends in '|P|' plus the user
		// name. A session_mark of 1 shows that the row written at logon was kept.
		WebAppServer.post(HtmlChannelTest.PKG + "CSEstablishSessionServlet", WebAppServer.BROWSER,
			"userName=" + user + "&netType=P&dse_operationName=logonProcP&dse_nextEventName=start");
		assertEquals("1", await("1", "select session_mark from cust_session where session_id = (select session_id"
			+ " from cust_session_data where cast(session_data as char) like '%|P|" + user + "')"));
	}

	@Test
	public void sessionCheckRemovesATimedOutSavedSession() throws Exception {
		String sid = logon("Ann", "Q");
		run(sid, "Q", "opDataOp", "custName=Cy&acctNo=C1");
		assertEquals("1", await("1", "select count(*) from operationdata where sessionid = '" + sid + "'"));
		// The session check must send the browser to the logon page. It must also drop the session
		// from memory, its saved row and its operation data.
		String page = run(sid, "Q", "sessCheckOp", "");
		assertTrue(page.contains("logon.jsp"));
		assertFalse(MultiChannelSessionManager.getSessionTable().containsKey(sid));
		assertEquals("0", await("0", "select count(*) from cust_session where session_id = '" + sid + "'"));
		assertEquals("0", sql("select count(*) from operationdata where sessionid = '" + sid + "'"));
	}

	@Test
	public void expiredSavedSessionIsRemovedAndOldOnesCleanedUp() throws Exception {
		String sid = logon("Ann", "P");
		assertEquals(sid, await(sid, "select session_id from cust_session where session_id = '" + sid + "'"));
		// Waits up to 100 s, checking once a second, for the server's own expiry to delete the
		// saved row. The aged row inserted before startup must be gone by then as well.
		long end = System.currentTimeMillis() + 100000;
		while (sql("select session_id from cust_session where session_id = '" + sid + "'") != null && System.currentTimeMillis() < end)
			Thread.sleep(1000);
		assertFalse(MultiChannelSessionManager.getSessionTable().containsKey(sid));
		assertNull(sql("select session_id from cust_session where session_id = '" + sid + "'"));
		assertNull(sql("select session_id from cust_session where session_id = '" + OLD + "'"));
	}

	@Test
	public void operationDataIsSavedAndLoadedInMemoryAndInTheDatabase() throws Exception {
		// With no net type, the operation data stays in memory and dynamicOpId is set. With net
		// type P, it is stored in operationdata_data as custName and acctNo joined by '|', and
		// dynamicOpId reads 'null'.
		String page = run(logon("Ann", ""), "", "opDataOp", "custName=Eve&acctNo=E1");
		assertEquals("LoadOpDataAction.0", WebAppServer.field(page, "MCI_CTRL_NODE"));
		assertEquals("Eve", WebAppServer.field(page, "custName"));
		assertEquals("opDataOp", WebAppServer.field(page, "dynamicOpId"));
		String sid = logon("Ann", "P");
		page = run(sid, "P", "opDataOp", "custName=Dan&acctNo=D1");
		assertEquals("D1", WebAppServer.field(page, "acctNo"));
		assertEquals("Dan|D1", sql("select cast(operationdata as char) from operationdata_data where sessionid = '" + sid + "'"));
		assertEquals("null", WebAppServer.field(page, "dynamicOpId"));
		// opLoadOp with only a customer name must fail with LoadOpDataAction002.
		page = run(sid, "P", "opLoadOp", "custName=Dan");
		assertTrue(WebAppServer.field(page, "CTEException").startsWith("LoadOpDataAction002"));
	}

	@Test
	public void personalSettingIsSetThenGot() throws Exception {
		String cust = "Set" + uniq(), sid = logon("Ann", "");
		// Two settings under one customer and group must each read back their own value.
		String form = "custName=" + cust + "&groupId=G1&settingName=";
		run(sid, "", "setSettingOp", form + "theme&settingValue=blue");
		run(sid, "", "setSettingOp", form + "lang&settingValue=en");
		assertEquals("blue", WebAppServer.field(run(sid, "", "getSettingOp", form + "theme"), "settingValue"));
		assertEquals("en", WebAppServer.field(run(sid, "", "getSettingOp", form + "lang"), "settingValue"));
		// A setting that was never stored ends at node .1 and reads as 'null' instead of failing.
		String page = run(sid, "", "getSettingOp", form + "size");
		assertEquals("GetPersonalSettingAction.1", WebAppServer.field(page, "MCI_CTRL_NODE"));
		assertEquals("null", WebAppServer.field(page, "settingValue"));
	}

	@Test
	public void signatureDataIsInserted() throws Exception {
		String serial = "S" + uniq(), sid = logon("Ann", "");
		// The signature text must be stored exactly as sent. A second save without signData must
		// fail with CTPSaveSignDataAction002, insert no row and leave no connection in use.
		run(sid, "", "signSaveOp", "serialNo=" + serial + "&signData=c2lnbmVk");
		assertEquals("c2lnbmVk", sql("select signdata from sign_data where serialno = '" + serial + "'"));
		String page = run(sid, "", "signSaveOp", "serialNo=" + serial + "x");
		assertTrue(WebAppServer.field(page, "CTEException").startsWith("CTPSaveSignDataAction002"));
		assertNull(sql("select signdata from sign_data where serialno = '" + serial + "x'"));
		assertConnectionsReturned();
	}

	@Test
	public void operationRunsAreTracedToFileAndErrorsToTheDatabase() throws Exception {
		String cust = "Trace" + uniq(), sid = logon("Ann", "P");
		sql("insert into acct (acctNo, custName, balance) values ('T1', '" + cust + "', 1)");
		// The trace file name carries today's date as yyyyMMdd under the webapp tree; the path is
		// relative, so the test must run from the project root.
		File log = new File("src/main/webapp/WEB-INF/cte/trace/optrace-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
		// Counts error events before and after: the successful run must add none, and the failing
		// run for an unknown customer must add exactly one.
		String events = sql("select count(*) from op_event where opName = 'procOp'");
		run(sid, "P", "procOp", "custName=" + cust);
		assertEquals(events, sql("select count(*) from op_event where opName = 'procOp'"));
		run(sid, "P", "procOp", "custName=" + cust + "x");
		assertEquals(Integer.parseInt(events) + 1, Integer.parseInt(sql("select count(*) from op_event where opName = 'procOp'")));
		// Both runs must appear in the trace file, the failing one with its PROC001 error code.
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text.contains("procOp " + cust + " "));
		assertTrue(text.contains("procOp " + cust + "x ") && text.contains("Error Code:\t\tPROC001"));
	}
}
