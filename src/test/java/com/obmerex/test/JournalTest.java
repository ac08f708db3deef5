/*
 * Checks the electronic journal operations against a MariaDB database. Before the app starts, a
 * data source is bound under java:comp/env/jdbc/ob. Journal operations are then run through a
 * logged-on session, and the tables are inspected with direct SQL. Each test uses a fresh branch
 * code, so rows left by earlier runs do not change its counts. The working table is re-read from
 * EJControl, because a generation change swaps which table that is.
 */
package com.obmerex.test;

import static com.obmerex.test.DatabaseTest.logon;
import static com.obmerex.test.DatabaseTest.sql;
import static org.junit.Assert.assertEquals;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The electronic journal of the running web app on MariaDB (scripts/db): teller sequence numbers, journal rows
 * recorded and updated, enquired and paged, generations changed and backed up, the teller journal per client type.
 */
public class JournalTest {

	@BeforeClass
	public static void startWebApp() throws Exception {
		// The data source is bound before WebAppServer.start, so it already exists under that name
		// when the app starts.
		javax.naming.Context comp = (javax.naming.Context) new InitialContext().lookup("java:comp");
		comp.createSubcontext("env").createSubcontext("jdbc").bind("ob", new MariaDbDataSource(DatabaseTest.DB + "?user=obmerex&password=obmerex"));
		WebAppServer.start();
	}

	/** a branch code no earlier run used (the journal and sequence tables keep their rows) */
	static String branch() {
		// The code is "J" followed by the last eight characters of uniq, nine characters in all.
		// Example: a value ending "12345678" gives "J12345678".
		String s = DatabaseTest.uniq();
		return "J" + s.substring(s.length() - 8);
	}

	static String run(String op, String form) throws Exception {
		return DatabaseTest.run(logon("Ann", ""), "", op, form);
	}

	static String working() throws Exception {
		return sql("select workingTable from EJControl");
	}

	/** the journal rows of a branch in a table: teller,op,sequence,host sequence,state,request,reply; rows by ';' */
	static String rows(String table, String branch) throws Exception {
		// Null columns are shown as '-' and rows are ordered by RECN. A branch with no rows yields
		// null, which the client-type test relies on. The branch text is pasted straight into the
		// SQL.
		return sql("select group_concat(concat_ws(',', TELLERID, TRANCODE, SEQUENCENO, ifnull(HOSTSEQNO, '-'), ifnull(STATE, '-'),"
			+ " ifnull(REQDATA, '-'), ifnull(REPDATA, '-')) order by RECN separator ';') from " + table + " where branchNumber = '" + branch + "'");
	}

	@Test
	public void entryIsRecordedWithTheNextSequenceNumbersThenUpdatedWithTheReply() throws Exception {
		String b = branch();
		String page = run("ejRecordOp", "branchCode=" + b + "&TellerID=T1&opCode=dep&amount=200");
		assertEquals("1", WebAppServer.field(page, "sequenceNo"));
		run("ejRecordOp", "branchCode=" + b + "&TellerID=T1&opCode=wdr&amount=350");
		// Each teller's first two entries get sequence 1 and 2. The expected reply detail is the
		// amount divided by 200: 200 gives 1, and 350 gives 1.75.
		assertEquals("T1,dep,1,1,1,dep|200,1|1;T1,wdr,2,2,1,wdr|350,1|1.75", rows(working(), b));
		// After two entries, both counters for the branch stand at 3.
		assertEquals("3,3", sql("select concat(hostSequenceNo, ',', EJSequenceNo) from TellerSequenceNo where BranchId = '" + b + "'"));
	}

	@Test
	public void journalIsEnquiredByItsFieldsAndPagedDownAndUp() throws Exception {
		String b = branch();
		for (String form : new String[] { "T1&opCode=dep&amount=10", "T1&opCode=wdr&amount=20", "T1&opCode=dep&amount=30", "T2&opCode=dep&amount=40" })
			run("ejRecordOp", "branchCode=" + b + "&TellerID=" + form);
		// This selects T1's entries 1 and 3 and T2's entry 1. A fourth row does not exist, and
		// field returns null, which concatenates as "null".
		String page = run("ejQryOp", "branchCode=" + b + "&opCode=dep&state=1");
		assertEquals("T1 3 T2 dep|40 null", WebAppServer.field(page, "iJournal.0.TellerID") + " " + WebAppServer.field(page, "iJournal.1.sequenceNo")
			+ " " + WebAppServer.field(page, "iJournal.2.TellerID") + " " + WebAppServer.field(page, "iJournal.2.reqDetail") + " " + WebAppServer.field(page, "iJournal.3.TellerID"));
		page = run("ejQryOp", "branchCode=" + b + "&TellerID=T1&sequenceNo=2");
		assertEquals("wdr|20 1|0.1 null", WebAppServer.field(page, "iJournal.0.reqDetail") + " " + WebAppServer.field(page, "iJournal.0.repDetail")
			+ " " + WebAppServer.field(page, "iJournal.1.reqDetail"));
		// The smallest RECN of the branch must come back as firstKey from the first page.
		String first = sql("select min(RECN) from " + working() + " where branchNumber = '" + b + "'");
		String form = "branchCode=" + b + "&TellerID=T1&pageMode=";
		// Mode 0 pages down. The first page shows two of the three matching rows, sequences 1 and
		// 2, and the next page shows sequence 3 alone.
		page = run("ejPageOp", form + "0");
		assertEquals("3 1 2", WebAppServer.field(page, "recordSize") + " " + WebAppServer.field(page, "iJournal.0.sequenceNo") + " " + WebAppServer.field(page, "iJournal.1.sequenceNo"));
		assertEquals(first, WebAppServer.field(page, "firstKey"));
		page = run("ejPageOp", form + "0&recordSize=3&curIdx=2&firstKey=" + first + "&lastKey=" + WebAppServer.field(page, "lastKey"));
		assertEquals("3 null", WebAppServer.field(page, "iJournal.0.sequenceNo") + " " + WebAppServer.field(page, "iJournal.1.sequenceNo"));
		String key = WebAppServer.field(page, "firstKey");
		// Mode 1 pages up from the last page's key. It returns to sequences 1 and 2 with no
		// exception.
		page = run("ejPageOp", form + "1&recordSize=3&curIdx=2&firstKey=" + key + "&lastKey=" + key);
		assertEquals("null 1 2", WebAppServer.field(page, "CTEException") + " " + WebAppServer.field(page, "iJournal.0.sequenceNo") + " "
			+ WebAppServer.field(page, "iJournal.1.sequenceNo"));
	}

	@Test
	public void generationChangesAndBacksUpButNotWhileAChangeIsUnderWay() throws Exception {
		// isChanging and timeStamp are cleared first, so state left by an earlier run cannot block
		// the backup.
		sql("update EJControl set isChanging = 0, timeStamp = 0");
		String w = working(), l = sql("select lastTable from EJControl"), b = branch();
		run("ejRecordOp", "branchCode=" + b + "&TellerID=T1&opCode=dep&amount=60");
		run("ejRecordOp", "branchCode=" + b + "&TellerID=T2&opCode=dep&amount=80");
		String entries = sql("select count(*) from " + w), saved = sql("select count(*) from ej_his");
		String page = run("ejBackupOp", "");
		assertEquals(entries, WebAppServer.field(page, "ejBackupCount"));
		// The backup swaps the working and last tables, marks a change as under way, copies every
		// working row to ej_his and empties the old working table.
		assertEquals(l + "," + w + ",1", sql("select concat_ws(',', workingTable, lastTable, isChanging) from EJControl"));
		assertEquals("T1,dep,1,1,1,dep|60,1|0.3;T2,dep,1,1,1,dep|80,1|0.4", rows("ej_his", b));
		assertEquals(Integer.parseInt(saved) + Integer.parseInt(entries), Integer.parseInt(sql("select count(*) from ej_his")));
		assertEquals("0", sql("select count(*) from " + w));
		page = run("ejChangeOp", "");
		// A change started while isChanging is set and the timestamp is recent is refused with
		// code 9001, and the working table stays as it is.
		assertEquals("9001 日志正在切换！", WebAppServer.field(page, "CTEException"));
		assertEquals(l, working());
		// Moving timeStamp back by 301 lets the next change go through. The change swaps the
		// tables back.
		sql("update EJControl set timeStamp = timeStamp - 301");
		page = run("ejChangeOp", "");
		assertEquals("null", WebAppServer.field(page, "CTEException"));
		assertEquals(w + "," + l, sql("select concat_ws(',', workingTable, lastTable) from EJControl"));
		run("ejRecordOp", "branchCode=" + b + "&TellerID=T1&opCode=wdr&amount=5");
		// T1's next entry in the same branch gets sequence 2, so the teller counter carries on
		// across the generation change.
		assertEquals("T1,wdr,2,2,1,wdr|5,1|0.025", rows(w, b));
	}

	@Test
	public void tellerJournalNamesItsTablesByClientType() throws Exception {
		String b = branch();
		// The client types T and S prefix the working table's name. The sequence is shared across
		// both, giving 1 then 2, and the plain working table gets no row.
		run("ejTellerOp", "branchCode=" + b + "&TellerID=T1&opCode=dep&clientType=T");
		run("ejTellerOp", "branchCode=" + b + "&TellerID=T1&opCode=qry&clientType=S");
		String w = working();
		assertEquals("T1,dep,1,-,-,-,-", rows("T" + w, b));
		assertEquals("T1,qry,2,-,-,-,-", rows("S" + w, b));
		assertEquals(null, rows(w, b));
	}
}
