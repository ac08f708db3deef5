/*
 * Runs the format definitions end to end by posting form fields to the no-session servlet, which
 * runs the named operation, and then reading named fields back from the reply page. Each test
 * feeds request strings to an operation. It checks that the reply formats reproduce them, or a
 * derived form of them. It also checks that malformed input makes the unformat step report a given
 * exception text. The helpers run, get and assertFails carry the one post-and-read path. The web
 * app is started once, before any test runs.
 */
package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Formats through the running web app: operations of the shipped definitions unformat request
 * messages into their context and format reply messages (fmt.jsp shows bytes as hex).
 */
public class FormatsTest {

	/**
	 * Every case and failure input starts its body with one of these prefixes, so the bytes
	 * appended after each prefix must supply the fields listed in the trailing comment, in that
	 * order.
	 */
	static final String BITMAP_ISO = "p \0\0\0\1\0\0";      // fields 2,3,4 | 11 | 48
	static final String BITMAP_VISA = "P\0\0\0\b\0\0\2";    // fields 2,4 | 37 | 63

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppServer.start();
	}

	/** runs an operation with the given name/value pairs; returns the reply page */
	static String run(String op, String... pairs) throws Exception {
		// The operation name always goes first, and the pairs are read two at a time as name then
		// value. Only values are URL-encoded, in UTF-8, so names must already be form-safe.
		// Example: run("fmtFieldOp", "fieldIn", "a|b") posts
		// dse_operationName=fmtFieldOp&fieldIn=a%7Cb.
		StringBuilder form = new StringBuilder("dse_operationName=" + op);
		for (int i = 0; i < pairs.length; i += 2)
			form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		return WebAppServer.post("com.obmerex.cte.cs.servlet.NoSessionReqServlet", WebAppServer.BROWSER, form.toString()).body();
	}

	static String get(String page, String id) {
		// "&amp;" is replaced last so an escaped entity is undone only once. Example: "&amp;lt;"
		// matches neither of the first two replacements and ends as "&lt;", not "<".
		return WebAppServer.field(page, id).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	static void assertFails(String page, String step, String error) {
		// The reply's CTEException text is also passed as the assertion message, so a mismatch
		// shows what the server actually reported. The expected prefix is the step name, a space,
		// then the error.
		String e = get(page, "CTEException");
		assertTrue(e, e.startsWith(step + " " + error));
	}

	@Test
	public void fieldFormatsUnpackRequestAndJoinReply() throws Exception {
		// The last field of fieldOut is the current date in the same yyyyMMdd pattern, so the
		// expectation is built here from the test's own clock.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The worked values show the reply formats at work: "123456" becomes "1,234.56",
		// "20240131" becomes "31/01/2024", and an empty name field gives "004anon", a three-digit
		// length then the text. In the second case "Bo" gives "002Bo".
		String page = run("fmtFieldOp", "fieldIn", "7wubhnNJXIA=|city=Paris|1234|5678||123456|20240131");
		// The first field is ciphertext. The operation exposes its decryption as desPlain and
		// echoes the ciphertext unchanged in fieldOut.
		assertEquals("secret", get(page, "desPlain"));
		assertEquals("1,234.56|amtMinor=1,234.56|7wubhnNJXIA=|31/01/2024|nvCity=Paris|city=Paris|004anon|1234|5678|CTE|" + today,
			get(page, "fieldOut"));
		page = run("fmtFieldOp", "fieldIn", "6RN734ZAQGqUbUVD+yNQ3Q==|city=Rome|0042|0007|Bo|12345678|19991231");
		assertEquals("123,456.78|amtMinor=123,456.78|6RN734ZAQGqUbUVD+yNQ3Q==|31/12/1999|nvCity=Rome|city=Rome|002Bo|0042|0007|CTE|" + today,
			get(page, "fieldOut"));
		// A first field that does not decrypt stops the request in the unformat step, before any
		// reply field is built.
		assertFails(run("fmtFieldOp", "fieldIn", "AAAAAAAA|city=Rome|1|2|Bo|1|19991231"),
			"UnformatAction001", "java.lang.IllegalArgumentException: DES decrypt error");
	}

	@Test
	public void recordsRoundTripThroughTextAndBinaryRows() throws Exception {
		// Each case pairs a text record with the hex string expected for the binary row the
		// operation builds from it.
		String[][] cases = {
			{ "Ann;2A1,3;B2,5;", "ff416e016e" + "0200" + "3032" + "4131" + "00000003" + "3032" + "4232" + "00000005" },
			{ "Zoe;3X,10;Y,200;ZZZ,7;", "ff5a6f0165" + "0300" + "3031" + "58" + "0000000a" + "3031" + "59" + "000000c8"
				+ "3033" + "5a5a5a" + "00000007" } };
		for (String[] c : cases) {
			String page = run("fmtRecordOp", "recIn", c[0]);
			// Both text outputs must equal the input exactly, including the trailing ';', and the
			// binary output must match the hex string.
			assertEquals(c[0], get(page, "recOut"));
			assertEquals(c[1], get(page, "binRec"));
			assertEquals(c[0], get(page, "recEchoOut"));
		}
		// A record holding only a name has no item part, and unformatting it fails with a string
		// index error.
		assertFails(run("fmtRecordOp", "recIn", "Ann;"), "UnformatAction001", "java.lang.StringIndexOutOfBoundsException");
	}

	@Test
	public void iso8583AndVisa8583MessagesRoundTrip() throws Exception {
		// In each case, c[0] is the ISO request, c[1] the per-case hex tail of isoEbc, c[2] the
		// Visa request, and c[3], c[4] and c[5] the amount, the oper subfield and the private code
		// expected after unformatting.
		String[][] cases = {
			{ BITMAP_ISO + "10" + "6222021234" + "000001" + "000000001500" + "000042" + "008" + "0007ann ",
				"f1f0" + "f6f2f2f2f0f2f1f2f3f4" + "f0f0f0f0f0f0f0f0f1f5f0f0" + "f0f0f0f0f4f2" + "f0f0f8" + "f0f0f0f7" + "81959540",
				BITMAP_VISA + "08" + "12345678" + "000250" + "R7  " + "006" + "01AB  ", "1500", "ann", "AB" },
			{ BITMAP_ISO + "10" + "4000123456" + "200000" + "000000099999" + "123456" + "008" + "0012bo  ",
				"f1f0" + "f4f0f0f0f1f2f3f4f5f6" + "f0f0f0f0f0f0f0f9f9f9f9f9" + "f1f2f3f4f5f6" + "f0f0f8" + "f0f0f1f2" + "82964040",
				BITMAP_VISA + "10" + "8765432100" + "000001" + "Z9  " + "006" + "22XY  ", "99999", "bo", "XY" } };
		for (String[] c : cases) {
			String page = run("fmt8583Op", "isoIn", c[0], "visaIn", c[2]);
			assertEquals(c[0], get(page, "isoOut"));
			assertEquals(c[3], get(page, "isoAmt"));
			assertEquals(c[4], get(page, "isoAdd.oper"));
			// isoEbc is compared as one whole hex string: a fixed leading part common to both
			// cases, followed by the per-case tail.
			assertEquals("d020000000010000" + "0000000000000000" + c[1], get(page, "isoEbc"));
			assertEquals(c[3], get(page, "ebcAmt"));
			assertEquals(c[4], get(page, "ebcAdd.oper"));
			assertEquals(c[2], get(page, "visaOut"));
			assertEquals(c[5], get(page, "visaPriv.code"));
		}
		String visa = BITMAP_VISA + "08" + "12345678" + "000250" + "R7  " + "006" + "01AB  ";
		// An ISO body cut short after the bitmap is refused as an invalid request. A Visa body cut
		// short right after "08" "1234" is refused with the failing field named.
		assertFails(run("fmt8583Op", "isoIn", BITMAP_ISO + "99" + "6222", "visaIn", visa),
			"UnformatAction001", "com.obmerex.cte.base.CTEInvalidRequestException");
		assertFails(run("fmt8583Op", "isoIn", cases[0][0], "visaIn", BITMAP_VISA + "08" + "1234"),
			"UnformatAction001", "com.obmerex.cte.base.CTEInvalidRequestException: field 2");
	}

	@Test
	public void xmlAndMciTableMessagesRoundTrip() throws Exception {
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
		// A template with the name slot left open. The name must be XML-escaped in the input,
		// mciOut must reproduce the input with its escapes, and mciName is compared against the
		// unescaped name.
		String mciHead = "<reply>\n\t<name>%s</name>\n<dealDetail>\n<detail>\n\t<sku>Item</sku>\n\t<qty>Count</qty>\n</detail>\n\t<Rows>\n";
		String[][] cases = {
			{ head + "<order><channel>WEB</channel><user>Ann</user><items><item><sku>A1</sku><qty>3</qty></item>"
				+ "<item><sku>B2</sku><qty>5</qty></item></items></order>",
				"<msg ver=\"2\"><payer xmlPayer=\"Ann\"/><amt cur=\"EUR\">12</amt></msg>",
				String.format(mciHead, "Ann &amp; Bo") + "\t\t<row>A1,3,</row>\n\t\t<row>B2,5,</row>\n\t</Rows>\n</dealDetail>\n</reply>\n",
				"Ann & Bo" },
			{ head + "<order><channel>WEB</channel><user>Bob</user><items><item><sku>Z</sku><qty>10</qty></item></items></order>",
				"<msg ver=\"2\"><payer xmlPayer=\"Bob\"/><amt cur=\"EUR\">7.50</amt></msg>",
				String.format(mciHead, "a&lt;b") + "\t\t<row>X,1,</row>\n\t\t<row>Y,2,</row>\n\t\t<row>Z,3,</row>\n\t</Rows>\n</dealDetail>\n</reply>\n",
				"a<b" } };
		for (String[] c : cases) {
			String page = run("fmtXmlOp", "xmlIn", c[0], "xmlRecIn", c[1], "mciIn", c[2]);
			assertEquals(c[0], get(page, "xmlOut"));
			assertEquals(c[1], get(page, "xmlRecOut"));
			assertEquals(c[2], get(page, "mciOut"));
			assertEquals(c[3], get(page, "mciName"));
		}
		String[] ok = cases[0];
		// The three inputs are an unclosed inner tag, an unquoted attribute value and an MCI
		// package missing its closing tags. Each is paired with valid other inputs, so only the
		// broken one can cause the reported failure.
		assertFails(run("fmtXmlOp", "xmlIn", "<order><user>Ann</order>", "xmlRecIn", ok[1], "mciIn", ok[2]),
			"UnformatAction001", "java.lang.IllegalArgumentException: Invalid data detail: TagName [user]");
		assertFails(run("fmtXmlOp", "xmlIn", ok[0], "xmlRecIn", "<msg ver=\"2\"><payer xmlPayer=Ann/></msg>", "mciIn", ok[2]),
			"UnformatAction001", "com.obmerex.cte.base.CTEInvalidRequestException: Failed to unformat data!");
		assertFails(run("fmtXmlOp", "xmlIn", ok[0], "xmlRecIn", ok[1], "mciIn", "<reply>\n\t<name>Ann</reply>"),
			"UnformatAction001", "com.obmerex.cte.base.CTEInvalidRequestException: Invalid XML package!");
	}
}
