/*
 * Logs on once as Ann and sends each operation's form through CSReqServlet with that session, or
 * through NoSessionReqServlet for pageOp. Each test runs a normal case, a variant and an input
 * that makes one step fail. It then checks the step's errorCode and errorText and that the fields
 * the failing step would set stay empty.
 */
package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.BeforeClass;
import org.junit.Test;

/** Flow steps that need no host, run in the operations of the shipped definitions through the HTML channel. */
public class FlowStepsTest {

	static final String PKG = "com.obmerex.cte.cs.servlet.";

	/**
	 * Set once in logon() and shared by every session request in the class.
	 */
	static String sid;

	@BeforeClass
	public static void logon() throws Exception {
		String page = WebAppServer.post(PKG + "CSEstablishSessionServlet", WebAppServer.BROWSER, "userName=Ann").body();
		sid = WebAppServer.field(page, "sessionId");
	}

	static String request(String form) throws Exception {
		return WebAppServer.post(PKG + "CSReqServlet", WebAppServer.BROWSER, "dse_sessionId=" + sid + "&" + form).body();
	}

	static String noSession(String form) throws Exception {
		return WebAppServer.post(PKG + "NoSessionReqServlet", WebAppServer.BROWSER, form).body();
	}

	static String f(String page, String id) {
		return WebAppServer.field(page, id);
	}

	@Test
	public void valuesAreSetCopiedAndComputed() throws Exception {
		String p = request("dse_operationName=valueOp&custName=Ann&amount=200&feeRate=1.5&changeRoleId=teller");
		assertEquals("accepted", f(p, "status"));
		assertEquals("CNY", f(p, "currency"));
		assertEquals("Ann", f(p, "payee"));
		assertEquals("200", f(p, "payAmount"));
		assertEquals(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), f(p, "today"));
		// total is amount plus amount × feeRate / 100: 200 + 200 × 1.5 / 100 = 203, and below
		// -12.5 + (-0.25) = -12.75.
		assertEquals("203", f(p, "total"));
		assertTrue(f(p, "checkCode").matches("[0-9A-Z]{6}"));
		assertTrue(f(p, "keyIndex").matches("[0-9](,[0-9]){9}"));
		assertEquals("teller", f(p, "defaultRoleId"));
		// tranNo acts as a counter: the next valueOp returns it plus one, zero-padded to 8 digits,
		// provided no other valueOp runs in between.
		long tranNo = Long.parseLong(f(p, "tranNo"));

		p = request("dse_operationName=valueOp&custName=Bo&amount=-12.5&feeRate=2&changeRoleId=auditor");
		assertEquals("-12.75", f(p, "total"));
		assertEquals("auditor", f(p, "defaultRoleId"));
		assertEquals(String.format("%08d", tranNo + 1), f(p, "tranNo"));

		// An empty amount makes the computation fail, so total and tranNo stay empty.
		p = request("dse_operationName=valueOp&custName=Bo&amount=&feeRate=2");
		assertEquals("ComputeExpressionAction001", f(p, "errorCode"));
		assertEquals("金额计算失败，请检查输入的数值", f(p, "errorText"));
		assertEquals("", f(p, "total"));
		assertEquals("", f(p, "tranNo"));
	}

	@Test
	public void branchesFollowValuesAndFailingStepSetsException() throws Exception {
		// One request exercises five branches: equal passwords, choice 1, kind gold, one row, and
		// host and gateway codes both 0.
		String p = request("dse_operationName=branchOp&pwd=abc&pwdAgain=abc&choice=1&kind=gold&rows.0.acct=A1&hostRetCode=0&GWRetCode=0");
		assertEquals("same|one|gold card|one|ok", f(p, "pwdCheck") + "|" + f(p, "choiceName") + "|" + f(p, "kindName")
			+ "|" + f(p, "rowsState") + "|" + f(p, "hostState"));
		assertEquals("", f(p, "CTEException"));

		p = request("dse_operationName=branchOp&pwd=abc&pwdAgain=abd&choice=2&kind=silver&hostRetCode=0&GWRetCode=0");
		assertEquals("differ|two|silver card|empty|ok", f(p, "pwdCheck") + "|" + f(p, "choiceName") + "|" + f(p, "kindName")
			+ "|" + f(p, "rowsState") + "|" + f(p, "hostState"));

		// A host code of 9101 becomes the errorCode with its configured text, and hostState stays
		// empty; two rows give "some".
		p = request("dse_operationName=branchOp&pwd=a&pwdAgain=a&choice=1&kind=gold&rows.0.acct=A1&rows.1.acct=A2&hostRetCode=9101&GWRetCode=0");
		assertEquals("some", f(p, "rowsState"));
		assertEquals("9101", f(p, "errorCode"));
		assertEquals("账户余额不足", f(p, "errorText"));
		assertEquals("", f(p, "hostState"));

		// kind bronze matches no branch, so the switch step fails and kindName stays empty.
		p = request("dse_operationName=branchOp&pwd=a&pwdAgain=a&choice=1&kind=bronze");
		assertEquals("TranStringSwitch001", f(p, "errorCode"));
		assertEquals("交易类型无效", f(p, "errorText"));
		assertEquals("", f(p, "kindName"));
	}

	@Test
	public void replyPageIsChosenByStep() throws Exception {
		String p = noSession("dse_operationName=pageOp&pageKind=1");
		assertEquals("/jsp/flowResult.jsp", f(p, "page"));
		// MCI_CTRL_NODE names the step that chose the page; below, netType=2 selects the wap page.
		assertEquals("SetReplyPage.0", f(p, "MCI_CTRL_NODE"));

		p = noSession("dse_operationName=pageOp&pageKind=2&netType=2");
		assertEquals("/jsp/wap/flowResult.jsp", f(p, "page"));
		assertEquals("SetReplyPageAction.0", f(p, "MCI_CTRL_NODE"));

		p = noSession("dse_operationName=pageOp&pageKind=3");
		assertEquals("/jsp/flowResult.jsp", f(p, "page"));
		// pageKind 3 fails with SetReplyPage001 while the page stays /jsp/flowResult.jsp.
		assertEquals("SetReplyPage001", f(p, "errorCode"));
	}

	@Test
	public void indexedCollectionsAreFilteredCountedAndPacked() throws Exception {
		// kept holds the rows whose acct is also in sel (A2), dropped holds the other rows (A1,
		// A3), merged is rows plus sel's new B9, and rows is cut down to the kept row.
		String p = request("dse_operationName=listOp&rows.0.acct=A1&rows.1.acct=A2&rows.2.acct=A3&sel.0.acct=A2&sel.1.acct=B9");
		assertEquals("A2", f(p, "kept.0.acct"));
		assertEquals("1", f(p, "kept.size"));
		assertEquals("A1 A2 A3 B9", f(p, "merged.0.acct") + " " + f(p, "merged.1.acct") + " " + f(p, "merged.2.acct") + " " + f(p, "merged.3.acct"));
		assertEquals("A1 A3", f(p, "dropped.0.acct") + " " + f(p, "dropped.1.acct"));
		assertEquals("A2", f(p, "rows.0.acct"));
		assertEquals("002", f(p, "rowCount"));
		// The xml field arrives HTML-escaped, so &lt; and &gt; are undone before matching; the row
		// element name is left open as \w+.
		String xml = f(p, "xml").replace("&lt;", "<").replace("&gt;", ">");
		assertTrue(xml, xml.matches("<XMLRetPack>\n<kept>\n<\\w+ acct=\"A2\" />\n</kept>\n"
			+ "<dropped>\n<\\w+ acct=\"A1\" />\n<\\w+ acct=\"A3\" />\n</dropped>\n</XMLRetPack>"));

		p = request("dse_operationName=listOp&rows.0.acct=X1");
		assertEquals("0", f(p, "kept.size"));
		assertEquals("X1", f(p, "dropped.0.acct"));
		assertEquals("000", f(p, "rowCount"));

		// Rows without an acct field make the filter step fail, and rowCount stays empty.
		p = request("dse_operationName=listOp&rows.0.name=Bob");
		assertEquals("FiltSubmitDataAction001", f(p, "errorCode"));
		assertEquals("", f(p, "rowCount"));
	}

	@Test
	public void codesAreTranslatedFromBothTables() throws Exception {
		String p = request("dse_operationName=codeOp&acctType=1&ccy=01&rows.0.state=0&rows.1.state=1");
		assertEquals("活期储蓄", f(p, "acctType"));
		assertEquals("人民币", f(p, "ccy"));
		assertEquals("正常", f(p, "rows.0.state"));
		assertEquals("冻结", f(p, "rows.1.state"));

		// Codes 1, 2, 01, 14, 0 and 1 are found in the two tables; state 7 is not and comes back
		// empty.
		p = request("dse_operationName=codeOp&acctType=2&ccy=14&rows.0.state=7");
		assertEquals("定期储蓄", f(p, "acctType"));
		assertEquals("美元", f(p, "ccy"));
		assertEquals("", f(p, "rows.0.state"));

		// Without ccy the translation fails with CodeTransferOp001.
		p = request("dse_operationName=codeOp&acctType=2");
		assertEquals("CodeTransferOp001", f(p, "errorCode"));
		assertEquals("代码转换失败", f(p, "errorText"));
	}

	@Test
	public void subFlowRunsInSameContextAndRoutesOnItsResult() throws Exception {
		// The sub-flow computes total with the same formula, 12.5 + 12.5 × 2 / 100 = 12.75 and 80
		// + 20 = 100, and its result routes to status "computed".
		String p = request("dse_operationName=subFlowOp&amount=12.5&feeRate=2");
		assertEquals("12.75", f(p, "total"));
		assertEquals("computed", f(p, "status"));

		p = request("dse_operationName=subFlowOp&amount=80&feeRate=25");
		assertEquals("100", f(p, "total"));

		// Without feeRate the sub-flow's computation fails and status is never set.
		p = request("dse_operationName=subFlowOp&amount=12.5");
		assertEquals("ComputeExpressionAction001", f(p, "errorCode"));
		assertEquals("", f(p, "status"));
	}
}
