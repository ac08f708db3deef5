/*
 * Exercises file upload, file download, the portal redirects and the paging tag over real HTTP
 * against the server WebAppServer.start brings up, logging on through HtmlChannelTest where a
 * session is needed. Uploads are hand-built multipart bodies with the file part placed last, and
 * Excel content is written in memory with jxl. Download tests write files into a temporary
 * directory next to the upload folder. One test switches the delAfterDownload setting off and
 * restores it in finally. Reply pages are checked through WebAppServer.field and substring
 * matches.
 */
package com.obmerex.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.cte.base.Configs;

/** File upload (plain and Excel) and download, portal entries, the JSP helper and the paging tag. */
public class FilePortalTest {

	/**
	 * Package prefix of the servlet class names that follow /servlet/ in request paths.
	 */
	static final String PKG = "com.obmerex.cte.cs.servlet.";
	/**
	 * The portal servlets are addressed by their own package, not through PKG.
	 */
	static final String PORTAL = "servlet/com.obmerex.ctp.portal.servlet.";
	/**
	 * Resolved against the working directory, so these tests must run from the project root.
	 */
	static final File UPLOAD = new File("src/main/webapp/WEB-INF/cte/upload");
	/**
	 * Shared by every request; HttpClient follows no redirects by default, which lets the portal
	 * tests read the 302 status and its Location header.
	 */
	static final HttpClient client = HttpClient.newHttpClient();

	@BeforeClass
	public static void startWebApp() throws Exception {
		// get and upload also call start to obtain the base URL.
		WebAppServer.start();
	}

	static HttpResponse<String> get(String path, String cookie) throws Exception {
		// The path is appended after a single '/' without encoding; callers encode query values
		// themselves where needed.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(WebAppServer.start() + "/" + path));
		if (cookie != null)
			b.header("Cookie", cookie);
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** a multipart form: the fields, then the file part (last, as the Excel processor needs) */
	static String upload(String type, String sid, byte[] file, String... fields) throws Exception {
		Thread.sleep(1100); // every upload carries page id 1: keep clear of the resubmit window
		// Boundary built from the nanosecond clock, so each request gets a different one.
		String bd = "wt8" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The session id pair is put before the caller's pairs; fields must come in name/value
		// pairs, because an odd count makes f[i + 1] run past the array.
		String[] f = new String[fields.length + 2];
		f[0] = "dse_sessionId";
		f[1] = sid;
		System.arraycopy(fields, 0, f, 2, fields.length);
		for (int i = 0; i < f.length; i += 2)
			out.write(("--" + bd + "\r\nContent-Disposition: form-data; name=\"" + f[i] + "\"\r\n\r\n" + f[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		// The filename carries a Windows path; the upload test expects the saved name to end in
		// .in.dat, the part after the last backslash.
		out.write(("--" + bd + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"C:\\docs\\in.dat\"\r\n"
			+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(file);
		out.write(("\r\n--" + bd + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The whole query string is the upload type, for example file, closed or excel.
		HttpRequest req = HttpRequest.newBuilder(URI.create(WebAppServer.start() + "/servlet/" + PKG + "FileUpLoadServlet?" + type))
			.header("User-Agent", WebAppServer.BROWSER)
			.header("Content-Type", "multipart/form-data; boundary=" + bd)
			.POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build();
		return client.send(req, HttpResponse.BodyHandlers.ofString()).body();
	}

	/**
	 * Puts each string as a text cell at column c, row r of a single sheet and returns the
	 * workbook bytes; an empty string still makes a cell.
	 */
	static byte[] sheet(String[][] rows) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WritableWorkbook wb = Workbook.createWorkbook(out);
		WritableSheet s = wb.createSheet("s", 0);
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				s.addCell(new Label(c, r, rows[r][c]));
		wb.write();
		wb.close();
		return out.toByteArray();
	}

	static File tempFile(String name, String text) throws Exception {
		// Created under the parent of the upload folder, which the download servlet accepts as the
		// file storage directory; deleteOnExit removes the directory only if it is empty by then.
		File dir = Files.createTempDirectory(UPLOAD.getParentFile().toPath(), "wt8").toFile(); // the file storage directory
		dir.deleteOnExit();
		File f = new File(dir, name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void uploadSavesFileUnderUploadFolderAndPassesFields() throws Exception {
		String sid = HtmlChannelTest.logon("Ann");
		// Three uploads: short text, 30000 bytes of a repeating pattern and 20479 zero bytes; each
		// must be stored byte for byte and is deleted afterwards so the folder count in other
		// tests is not disturbed.
		byte[] binary = new byte[30000];
		for (int i = 0; i < binary.length; i++)
			binary[i] = (byte) (i * 7);
		String[] remarks = { "first", "second", "third" };
		byte[][] files = { "hello upload\n".getBytes(StandardCharsets.UTF_8), binary, new byte[20479] };
		for (int i = 0; i < files.length; i++) {
			String page = upload("file", sid, files[i], "dse_operationName", "uploadOp", "remark", remarks[i]);
			assertEquals(remarks[i], WebAppServer.field(page, "remark"));
			File saved = new File(WebAppServer.field(page, "fileName"));
			assertEquals(UPLOAD.getAbsoluteFile(), saved.getParentFile().getAbsoluteFile());
			assertTrue(saved.getName().endsWith(".in.dat"));
			assertArrayEquals(files[i], Files.readAllBytes(saved.toPath()));
			assertTrue(saved.delete());
		}
	}

	@Test
	public void oversizeFileAndClosedTypeAreRefused() throws Exception {
		String sid = HtmlChannelTest.logon("Ann");
		// Counting the folder before and after shows that refused uploads leave no file behind:
		// 70000 bytes is too large (ERR-00002), and the closed type is refused (ERR-00001) with no
		// file name.
		int before = UPLOAD.list().length;
		String page = upload("file", sid, new byte[70000], "dse_operationName", "uploadOp");
		assertTrue(page.contains("FileUpload-ERR-00002"));
		page = upload("closed", sid, new byte[10], "dse_operationName", "uploadOp");
		assertTrue(page.contains("FileUpload-ERR-00001"));
		assertNull(WebAppServer.field(page, "fileName"));
		assertEquals(before, UPLOAD.list().length);
	}

	@Test
	public void excelCellsReachOperationRowByRow() throws Exception {
		String sid = HtmlChannelTest.logon("Ann");
		// Each row comes back as its cells, each followed by '|', so two cells give apple|3|.
		String page = upload("excel", sid, sheet(new String[][] { { "apple", "3" }, { "pear", "5" } }), "dse_operationName", "excelOp");
		assertEquals("apple|3|", WebAppServer.field(page, "row0"));
		assertEquals("pear|5|", WebAppServer.field(page, "row1"));
		// colCount widens the rows; reading stops at the first empty row
		page = upload("excel", sid, sheet(new String[][] { { "kiwi", "7" }, { "" }, { "fig", "1" } }),
			"dse_operationName", "excelOp", "colCount", "3");
		// With colCount 3 a two-cell row gains one empty cell, giving kiwi|7||, and the row
		// holding only an empty string ends the read before the third row.
		assertEquals("kiwi|7||", WebAppServer.field(page, "row0"));
		assertNull(WebAppServer.field(page, "row1"));
		assertFalse(page.contains("fig"));
	}

	/** the servlet deletes the file after the client has the whole body */
	static boolean gone(File f) throws Exception {
		// Polls 50 times at 20 ms, about one second, returning as soon as the file is gone.
		for (int i = 0; i < 50 && f.exists(); i++)
			Thread.sleep(20);
		return !f.exists();
	}

	@Test
	public void downloadStreamsAttachmentAndDeletesUnlessConfigured() throws Exception {
		String dl = "servlet/" + PKG + "FileDownLoadServlet?fileName=";
		File f = tempFile("20240101.x", "report body");
		// The path is sent unencoded here; the next case encodes it, so both forms are covered.
		HttpResponse<String> r = get(dl + f.getPath() + "&showFileName=report.txt", null);
		assertEquals("attachment; filename=report.txt", r.headers().firstValue("Content-disposition").get());
		assertEquals("report body", r.body());
		assertTrue(gone(f));
		// shown name defaults to the part before ".$"
		f = tempFile("data.csv.$42", "a,b");
		r = get(dl + URLEncoder.encode(f.getPath(), "UTF-8"), null);
		assertEquals("attachment; filename=data.csv", r.headers().firstValue("Content-disposition").get());
		assertTrue(gone(f));
		// A shared setting; the finally block restores true so later downloads are deleted again.
		Configs.getSettings().setValueAt("delAfterDownload", "false");
		try {
			f = tempFile("keep.txt", "kept");
			assertEquals("kept", get(dl + f.getPath(), null).body());
			assertFalse(gone(f));
			assertTrue(f.delete());
		} finally {
			Configs.getSettings().setValueAt("delAfterDownload", "true");
		}
		// A missing file gets a page naming it and no attachment header.
		r = get(dl + f.getParent() + "/missing.txt", null);
		assertTrue(r.body().contains("missing.txt"));
		assertFalse(r.headers().firstValue("Content-disposition").get().startsWith("attachment"));
		// a file outside the file storage directory is neither sent nor deleted
		f = File.createTempFile("wt8", ".txt");
		f.deleteOnExit();
		r = get(dl + f.getPath(), null);
		assertTrue(r.body().contains(f.getName() + " is not in the file storage directory"));
		assertTrue(f.exists());
	}

	@Test
	public void portalRedirectsIntoApplicationOrToLogin() throws Exception {
		String sid = HtmlChannelTest.logon("Ann");
		// The target servlet and its own query are encoded so their ? and & travel as one
		// parameter.
		String op = "&portalService=" + URLEncoder.encode(PKG + "CSReqServlet?operationName=greetOp&userName=Bob", "UTF-8");
		HttpResponse<String> r = get("Portal?createCookies=true&dse_sessionId=" + sid + op, null);
		assertEquals(302, r.statusCode());
		// The expected Location shows operationName renamed to dse_operationName, with
		// dse_parentContextName, the session id and an empty netType placed before userName.
		assertTrue(r.headers().firstValue("Location").get().endsWith(
			"/" + PKG + "CSReqServlet?dse_parentContextName=&dse_operationName=greetOp&dse_sessionId=" + sid + "&netType=&userName=Bob"));
		assertTrue(r.headers().firstValue("Set-Cookie").get().startsWith(".dse_sessionId=" + sid));
		// This request has no session id in the query, only the cookie the previous reply set.
		r = get("Portal?portalService=jsp/greet.jsp", ".dse_sessionId=" + sid);
		assertTrue(r.headers().firstValue("Location").get().endsWith("/jsp/greet.jsp?dse_sessionId=" + sid + "&netType="));
		// no session: to the login address with the portal's user name first, then the portal's query
		r = get("Portal?portalService=jsp/greet.jsp&userName=Eve", ".dse_sessionId=NOSUCHSESSION");
		assertTrue(r.headers().firstValue("Location").get().endsWith(
			"/" + PKG + "CSEstablishSessionServlet?createCookies=true&netType=0&userName=null&portalService=jsp/greet.jsp&userName=Eve"));
	}

	@Test
	public void autoCreateSessionMapsOutsideSessionToLocalOne() throws Exception {
		String sid = HtmlChannelTest.logon("Ann");
		// A new outside session id per run, so the first request creates the mapping and the
		// second can only succeed by finding it.
		String main = "SYSSessionID=M" + System.nanoTime();
		String app = "/jsp/greet.jsp?dse_sessionId=" + sid + "&netType=";
		HttpResponse<String> r = get(PORTAL + "AutoCreateSessionReqServlet?" + main + "&portalService=jsp/greet.jsp&dse_sessionId=" + sid, null);
		assertTrue(r.headers().firstValue("Location").get().endsWith(app));
		r = get(PORTAL + "AutoCreateSessionReqServlet?" + main + "&portalService=jsp/greet.jsp", null);
		assertTrue(r.headers().firstValue("Location").get().endsWith(app));
		// An outside id with no local session sends the browser to logon with logonOp, keeping the
		// outside id and the target.
		r = get(PORTAL + "AutoCreateSessionReqServlet?SYSSessionID=unknown&portalService=jsp/greet.jsp", null);
		assertTrue(r.headers().firstValue("Location").get().endsWith(
			"/" + PKG + "CSEstablishSessionServlet?dse_operationName=logonOp&SYSSessionID=unknown&portalService=jsp/greet.jsp"));
	}

	/**
	 * Builds a paging request over five items named a to e with prices 1 to 5, two per page,
	 * followed by extra query text such as beginPos.
	 */
	static String items(String more) {
		StringBuffer sb = new StringBuffer("dse_operationName=turnPageOp&totalNum=5&showNum=2&remark=hot&codes.name_c=Cherry");
		for (int i = 0; i < 5; i++)
			sb.append("&items." + i + ".name=" + (char) ('a' + i) + "&items." + i + ".price=" + (i + 1));
		return sb + more;
	}

	static int rows(String page) {
		// The -1 limit keeps trailing empty pieces, so a row marker at the very end of the page is
		// still counted.
		return page.split("<tr class='bodyList'>", -1).length - 1;
	}

	@Test
	public void pagingTagRendersOnePageWithSessionFieldsAndLinks() throws Exception {
		String sid = HtmlChannelTest.logon("Ann");
		// beginPos 3, counted from 1, shows the third and fourth items, so two rows and item d.
		String page = HtmlChannelTest.request(sid, items("&beginPos=3"));
		assertEquals(sid, WebAppServer.field(page, "sessionId"));
		assertEquals(2, rows(page));
		assertTrue(page.contains("&nbsp;Cherry</td>") && page.contains("&nbsp;d</td>"));
		assertTrue(page.contains("initParams('1','3','5','100','2');"));
		assertTrue(page.contains("<input type=\"hidden\" name=\"dse_operationName\" value=\"turnPageOp\">"
			+ "<input type=\"hidden\" name=\"dse_pageId\""));
		assertTrue(page.contains("<input type=\"hidden\" name=\"dse_sessionId\" value=\"" + sid + "\">"));
		assertTrue(page.contains("<input type='hidden' name='remark' value='hot'>"));
		assertTrue(page.contains("action='/servlet/" + PKG + "CSReqServlet'"));
		assertTrue(page.contains("src='/js/turnPage.js'") && get("js/turnPage.js", null).body().contains("function initParams("));
		assertEquals(200, get("js/checkData.js", null).statusCode());
		// the last page is cut to what is left; an unreadable position falls back to the first page
		page = HtmlChannelTest.request(sid, items("&beginPos=5"));
		assertEquals(1, rows(page));
		assertTrue(page.contains("&nbsp;e</td>"));
		page = HtmlChannelTest.request(sid, items("&beginPos=x"));
		assertEquals(2, rows(page));
		assertTrue(page.contains("&nbsp;a</td>") && page.contains("&nbsp;b</td>"));
	}

	@Test
	public void noSessionReplyPageUsesJspHelper() throws Exception {
		// Without a session the page carries a fixed session id in its hidden field.
		String page = WebAppServer.post(PKG + "NoSessionReqServlet", WebAppServer.BROWSER, items("&beginPos=1")).body();
		assertEquals(2, rows(page));
		assertTrue(page.contains("<input type=\"hidden\" name=\"dse_sessionId\" value=\"CTE12345\">"));
	}
}
