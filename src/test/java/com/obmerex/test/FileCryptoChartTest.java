/*
 * Posts forms naming operations to NoSessionReqServlet and checks fields of the reply page, except
 * for charts, whose raw JPEG bytes are read. Most tests run a round trip first: compress and
 * expand, encrypt and decrypt, or save and zip a file. They then send an input that makes a step
 * fail with its error code and leave its output empty. Password values are recomputed locally with
 * SHA-1, Base64 and DES and compared. removeFiles deletes the files fileOp writes, after all
 * tests.
 */
package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Test;

/** Data and file compression, encryption, passwords, signature check and charts, run in operations of the shipped definitions through the HTML channel. */
public class FileCryptoChartTest {

	static final String SERVLET = "com.obmerex.cte.cs.servlet.NoSessionReqServlet";

	static String run(String form) throws Exception {
		return WebAppServer.post(SERVLET, WebAppServer.BROWSER, form).body();
	}

	static String f(String page, String id) {
		return WebAppServer.field(page, id);
	}

	static String b64Sha1(String s) throws Exception {
		// SHA-1 of the UTF-8 bytes, Base64-encoded: the 20-byte digest gives 28 characters.
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")));
	}

	/** the files SaveToFileAction, ZipFileAction and UnzipFileAction leave in the settings folder */
	@AfterClass
	public static void removeFiles() {
		// listFiles returns null when the folder can't be read, hence the null check in the loop.
		File[] files = new File("src/main/webapp/WEB-INF/cte").listFiles((d, n) -> n.startsWith("fileOp.txt."));
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
	}

	@Test
	public void dataIsZippedAndUnzippedBothWaysAndBrokenInputFails() throws Exception {
		String p = run("dse_operationName=zipDataOp&text=Hello obmerex, hello zip");
		assertEquals("Hello obmerex, hello zip", f(p, "unzipped"));
		assertEquals("Hello obmerex, hello zip", f(p, "unzippedRaw"));
		assertNotEquals(f(p, "zipped"), f(p, "zippedRaw"));
		String zipped = f(p, "zippedRaw");

		p = run("dse_operationName=zipDataOp&text=转账 200 元 aaaaaaaaaaaaaaaa");
		assertEquals("转账 200 元 aaaaaaaaaaaaaaaa", f(p, "unzipped"));
		assertEquals("转账 200 元 aaaaaaaaaaaaaaaa", f(p, "unzippedRaw"));

		// Cutting the last 8 characters truncates the compressed data; '+' is sent as %2B because
		// a plus in a form body decodes to a space.
		p = run("dse_operationName=unzipDataOp&zipped=" + zipped.substring(0, zipped.length() - 8).replace("+", "%2B"));
		assertEquals("UNZIPDataAction001", f(p, "errorCode"));
		assertEquals("", f(p, "unzipped"));
	}

	@Test
	public void contextIsSavedToFileZippedAndUnzipped() throws Exception {
		String p = run("dse_operationName=fileOp&userName=Ann&amount=12");
		assertEquals("", f(p, "CTEException"));
		File out = new File(f(p, "filePath"));
		assertEquals("Ann:12", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		// Removing a trailing 13-digit number and ".zip" from filePath gives the name whose ".zip"
		// archive is checked: it must lie in the settings folder and its first entry must carry
		// that name.
		String saved = out.getPath().replaceAll("\\d{13}\\.zip$", "");
		assertEquals(new File("src/main/webapp/WEB-INF/cte").getCanonicalFile(), new File(saved).getParentFile().getCanonicalFile());
		try (ZipFile zip = new ZipFile(saved + ".zip")) {
			assertEquals(new File(saved).getName(), zip.entries().nextElement().getName());
		}

		p = run("dse_operationName=fileOp&userName=Bob&amount=7.5");
		// The amount keeps its written form, 7.5, in the saved text.
		assertEquals("Bob:7.5", new String(Files.readAllBytes(new File(f(p, "filePath")).toPath()), "UTF-8"));

		p = run("dse_operationName=fileNoFormatOp&userName=Bob&amount=1");
		assertEquals("SaveToFileAction001", f(p, "errorCode"));
		// The failing step leaves no file at the reported path.
		assertFalse(new File(f(p, "filePath")).exists());
	}

	@Test
	public void dataDecryptsWithTheSameKeyOnly() throws Exception {
		String p = run("dse_operationName=cryptOp&text=pay 100 to Ann");
		assertEquals("pay 100 to Ann", f(p, "decrypted"));
		String cipherText = f(p, "cipherText");
		// The same text gives the same cipher text on a second run, so encryption with this key is
		// deterministic.
		assertEquals(cipherText, f(run("dse_operationName=cryptOp&text=pay 100 to Ann"), "cipherText"));

		p = run("dse_operationName=cryptOp&text=转账 200 元");
		assertEquals("转账 200 元", f(p, "decrypted"));

		// otherKeyDecryptOp decrypts with another key and must fail with DecryptDataAction001.
		p = run("dse_operationName=otherKeyDecryptOp&cipherText=" + cipherText.replace("+", "%2B"));
		assertEquals("DecryptDataAction001", f(p, "errorCode"));
		assertEquals("", f(p, "decrypted"));
	}

	@Test
	public void passwordIsHashedAndPayPasswordMadeByNamedService() throws Exception {
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("pay8Key!".getBytes(), "DES"));
		String[][] inputs = { { "secret1", "6222001" }, { "abc", "95588" } };
		for (String[] in : inputs) {
			String p = run("dse_operationName=pwdOp&password=" + in[0] + "&acctNo=" + in[1]);
			assertEquals(b64Sha1(in[0]), f(p, "encPassword"));
			// payPwd is the first 12 characters of Base64(DES(b64Sha1(acctNo + password))); for
			// the second input the hashed string is "95588abc". doFinal resets the cipher, so one
			// instance serves both inputs.
			String pay = Base64.getEncoder().encodeToString(des.doFinal(b64Sha1(in[1] + in[0]).getBytes()));
			assertEquals(pay.substring(0, 12), f(p, "payPwd"));
		}

		// Without a password the step fails and no pay password is made.
		String p = run("dse_operationName=pwdOp&acctNo=95588");
		assertEquals("EncPasswordAction001", f(p, "errorCode"));
		assertEquals("", f(p, "payPwd"));
	}

	@Test
	public void signatureIsCheckedByNamedProcessor() throws Exception {
		String p = run("dse_operationName=signOp&signData=pay 100&signedData=MEUCIQ&clientCert=MIIB");
		assertEquals("verified", f(p, "signState"));

		// The same data without a configured processor fails with CTPVerifySignAction001.
		p = run("dse_operationName=signNoProcessorOp&signData=pay 100&signedData=MEUCIQ&clientCert=MIIB");
		assertEquals("CTPVerifySignAction001", f(p, "errorCode"));
		assertEquals("", f(p, "signState"));
	}

	@Test
	public void chartIsReturnedAsJpeg() throws Exception {
		String[] forms = { "chartType=PieChart3D&chartTitle=Deposits&chartData=120,North,;80,South,;45.5,East,;",
			"chartType=StackedBarChart&chartTitle=Sales&domain=Quarter&range=Amount&chartData=10,Cards,Q1;15,Loans,Q1;12,Cards,Q2;" };
		for (String form : forms) {
			// The reply is binary, so it is sent with its own HttpClient and read as bytes;
			// start() supplies the base address.
			HttpRequest req = HttpRequest.newBuilder(URI.create(WebAppServer.start() + "/servlet/" + SERVLET))
				.header("User-Agent", WebAppServer.BROWSER).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("dse_operationName=chartOp&" + form)).build();
			byte[] body = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofByteArray()).body();
			// FF D8 is the JPEG start-of-image marker; both chart types render at 480 by 320.
			assertEquals(0xFF, body[0] & 0xFF);
			assertEquals(0xD8, body[1] & 0xFF);
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
			assertEquals("480x320", image.getWidth() + "x" + image.getHeight());
		}

		// An unknown chart type fails with CreateChartAction005 after the points are parsed, since
		// points.0.value holds 120; a non-numeric value gives the same code.
		String p = run("dse_operationName=chartOp&chartType=PolarChart&chartTitle=Deposits&chartData=120,North,;");
		assertEquals("CreateChartAction005", f(p, "errorCode"));
		assertEquals("120", f(p, "points.0.value"));
		p = run("dse_operationName=chartOp&chartType=PieChart&chartData=abc,North,;80,South,;");
		assertEquals("CreateChartAction005", f(p, "errorCode"));
	}
}
