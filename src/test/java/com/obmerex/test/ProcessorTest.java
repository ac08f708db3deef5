/*
 * Exercises state-machine processors, typed field conversion and a formula-driven check step over
 * the HTML channel. All requests run in one session, opened once in logon and shared by every
 * test. event() posts a processor event that names the processor by its operation name and states
 * its current state. shown() and check() join result fields into one string so each case needs a
 * single assert. The formula part calls the lexer and CFormula directly; it resolves $-variables
 * from the static vars table and answers every function call with null.
 */
package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.cte.statemachine.StateMachineManager;
import com.obmerex.util.formula.CFormula;
import com.obmerex.util.formula.FormulaValue;
import com.obmerex.util.formula.LexicalAnalyser;

/** Processors on the HTML channel, typed data from a request, and the formula validation step. */
public class ProcessorTest {

	/**
	 * Shared by all tests, so processors left behind by one test stay in the session for the next.
	 */
	static String sid;

	@BeforeClass
	public static void logon() throws Exception {
		String page = WebAppServer.post(HtmlChannelTest.PKG + "CSEstablishSessionServlet", WebAppServer.BROWSER, "userName=Ann").body();
		// The page's sessionId field carries the id of the new session.
		sid = WebAppServer.field(page, "sessionId");
	}

	static String request(String form) throws Exception {
		return HtmlChannelTest.request(sid, form);
	}

	static String event(String proc, String state, String event) throws Exception {
		// processorId equals the operation name, so each processor is addressed by that name.
		return request("dse_operationName=" + proc + "&dse_processorId=" + proc + "&dse_processorState=" + state + "&dse_nextEventName=" + event);
	}

	/**
	 * A field that WebAppServer.field returns as null shows as "null" in the joined string.
	 */
	static String shown(String page) {
		return WebAppServer.field(page, "processor") + "/" + WebAppServer.field(page, "state") + "/"
			+ WebAppServer.field(page, "status") + "/" + WebAppServer.field(page, "step");
	}

	@Test
	public void processorRunsToPageStateResumesAndEnds() throws Exception {
		// operation state, then an action state, stops at the page state
		String page = request("dse_operationName=orderProc&dse_nextEventName=start&dse_processorState=");
		// One request runs through the operation and action states and stops at askPage.
		assertEquals("orderProc/askPage/filled/marked", shown(page));
		assertEquals("orderProc/end/confirmed/marked", shown(event("orderProc", "askPage", "confirm")));
		// The processor has already ended, so a second confirm returns an error field.
		assertNotNull(WebAppServer.field(event("orderProc", "askPage", "confirm"), "error"));
	}

	@Test
	public void subFlowRunsChildProcessorAndComesBack() throws Exception {
		request("dse_operationName=orderProc&dse_nextEventName=start");
		// The event "more" moves orderProc into its sub state, which hands control to extraProc.
		assertEquals("orderProc/sub/filled/in sub", shown(event("orderProc", "askPage", "more")));
		// the child ends; the parent goes on from its subFlow state
		assertEquals("extraProc/extraEnd/extra/null", shown(event("extraProc", "extraPage", "ok")));
		// extraProc has ended, so the same page event now returns an error.
		assertNotNull(WebAppServer.field(event("extraProc", "extraPage", "ok"), "error"));
		// step keeps the value set in the sub state after orderProc ends.
		assertEquals("orderProc/end/confirmed/in sub", shown(event("orderProc", "askPage", "confirm")));
	}

	@Test
	public void idleProcessorIsRemoved() throws Exception {
		assertEquals("shortProc/wait/filled/null", shown(request("dse_operationName=shortProc&dse_nextEventName=start")));
		long end = System.currentTimeMillis() + 20000;
		// Polls every 500 ms for up to 20 s until the session's table drops shortProc; the assert
		// below is what proves the removal.
		while (StateMachineManager.getStateMachineInfoTableForCheckSession(sid).containsKey("shortProc") && System.currentTimeMillis() < end)
			Thread.sleep(500);
		assertNotNull(WebAppServer.field(event("shortProc", "wait", "next"), "error"));
	}

	static String typed(String form) throws Exception {
		String page = request("dse_operationName=typedOp&" + form);
		String error = WebAppServer.field(page, "error");
		// Any error field short-circuits, so a refused request returns the error text.
		if (error != null)
			return error;
		String s = "";
		// Six typed fields, each followed by a |.
		for (String id : new String[] { "custName", "acctNo", "count", "rate", "price", "birthDate" })
			s += WebAppServer.field(page, id) + "|";
		return s;
	}

	@Test
	public void typedFieldsAreConvertedAndValidated() throws Exception {
		// acctNo is padded to 8 digits (1234 becomes 00001234) and count to 3 (7 becomes 007);
		// rate and price get two decimals (2.5 becomes 2.50).
		assertEquals("Bob|00001234|007|2.50|19.90|19900315|",
			typed("custName=Bob&acctNo=1234&count=7&rate=2.5&price=19.9&birthDate=19900315"));
		// 20240229 is a valid leap day, and 100 is the highest count allowed.
		assertEquals("Alexandra|98765432|100|10.00|0.00|20240229|",
			typed("custName=Alexandra&acctNo=98765432&count=100&rate=10&price=0&birthDate=20240229"));
		assertTrue(typed("custName=Bob&count=101").contains("Integer cannot be greater than 100"));
	}

	@Test
	public void typedValuesBreakingTheirRulesAreRefused() throws Exception {
		// A name must have 2 to 10 characters; the second value has 12.
		assertTrue(typed("custName=B").contains("String length cannot be less than 2"));
		assertTrue(typed("custName=Bartholomew1").contains("String length cannot be greater than 10"));
		assertTrue(typed("custName=").contains("empty"));
		// acctNo accepts digits only, and at most 8 of them.
		assertTrue(typed("acctNo=12a4").contains("Only Number"));
		assertTrue(typed("acctNo=123456789").contains("String length cannot be greater than 8"));
		assertTrue(typed("birthDate=18991231").contains("Date cannot be before lower limit"));
		assertTrue(typed("price=-1").contains("Double cannot be less than 0"));
	}

	static String check(String form) throws Exception {
		String page = request("dse_operationName=checkOp&" + form);
		// Joins four fields: a passing check gives accepted/null/null/, with no code or message
		// and an empty exception field.
		return WebAppServer.field(page, "status") + "/" + WebAppServer.field(page, "errCode") + "/"
			+ WebAppServer.field(page, "errMsg") + "/" + WebAppServer.field(page, "exception");
	}

	@Test
	public void validationStepChecksFieldsByFormula() throws Exception {
		assertEquals("accepted/null/null/", check("custName=Ann&amount=50"));
		// vip routes straight to the limit check
		assertEquals("accepted/null/null/", check("custName=vip&amount=5000"));
		assertEquals("null/E02/amount out of range/E02", check("custName=Ann&amount=5000"));
	}

	@Test
	public void failedCheckStopsWithItsError() throws Exception {
		// A failing check sets its code both as errCode and as exception, and status stays unset.
		assertEquals("null/E01/name required/E01", check("custName=&amount=50"));
		assertEquals("null/E03/amount over limit/E03", check("custName=vip&amount=500000"));
	}

	/**
	 * Static and shared across eval calls, so variables put by one test stay set.
	 */
	static Hashtable vars = new Hashtable();

	static FormulaValue eval(String formula) {
		LexicalAnalyser lexical = new LexicalAnalyser();
		// The token sequence is built first and handed to the formula through setContent.
		lexical.string2TokenSequence(formula);
		CFormula f = new CFormula();
		// Known variables come back with data type 2 and their string value; unknown ones come
		// back with type 6 and a null value.
		f.setVariableController(name -> {
			FormulaValue v = new FormulaValue();
			v.nDataType = vars.containsKey(name) ? 2 : 6;
			v.sStringValue((String) vars.get(name));
			return v;
		});
		// Every function call is answered with null.
		f.setFunctionController((name, args) -> null);
		f.setContent(lexical);
		return f.getValue();
	}

	static String bool(String formula) {
		FormulaValue v = eval(formula);
		// Reads the boolean only when the result's type is 3; otherwise reports the type number.
		return v.nDataType == 3 ? String.valueOf(v.bBooleanValue()) : "type" + v.nDataType;
	}

	@Test
	public void formulaRules() {
		vars.put("$a", "9");
		vars.put("$b", "10");
		vars.put("$s", "x y");
		// 9 < 10 holds only as numbers, because as text "9" sorts after "10".
		assertEquals("true", bool("$a < $b"));
		assertEquals("false", bool("$a < '10x'"));
		assertEquals("true", bool("$s == \"x y\" && not ($a >= 10)"));
		// This is true only if && binds tighter than ||; read left to right it would be false.
		assertEquals("true", bool("true || false && false"));
		// 1.0 = 1 holds, so ! makes it false, and 2 <> 2.0 is false; = and <> treat 1 and 1.0, and
		// 2 and 2.0, as equal.
		assertEquals("false", bool("!(1.0 = 1) or 2 <> 2.0"));
		// A trailing operator, an unknown variable, an unknown function, an open quote, an unknown
		// operator, a stray operand and an ordering of booleans each end as type 6.
		for (String bad : new String[] { "$a < ", "$none == 1", "Nope(1)", "'open", "$a # 1", "1 < 2 3", "true > false" })
			assertEquals(bad, "type6", bool(bad));
	}
}
