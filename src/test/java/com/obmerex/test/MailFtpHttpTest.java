/*
 * Runs the mail, FTP and HTTP operations of the app through the no-session servlet and checks what
 * reaches the local hosts started for the test. The SMTP server's received messages are read back.
 * The FTP server is rooted in a temporary directory, and the app itself also listens on port
 * 19490. startHosts sets the SMTP port property before the hosts start. stopHosts stops them,
 * removes the FTP home and the local download directory, and clears the property. Failures are
 * checked through the reply's errorCode field.
 */
package com.obmerex.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import hosts.StandInHosts;

/**
 * Mail, FTP and HTTP jobs of the running web app: SendMailAction to GreenMail, FtpFileAction to Apache
 * FtpServer, HttpCommAction to the gateway stand-in, HttpRequestDispatcherAction and SystemDataSyncByHttpAction
 * to the app's own NoSessionReqServlet (served also on localhost:19490, the peer address of the definitions).
 */
public class MailFtpHttpTest {

	static File ftpHome;
	/**
	 * This is the directory that a localPath of "ftp" writes into, under WEB-INF/cte. It is
	 * deleted after the class.
	 */
	static File localDir = new File("src/main/webapp/WEB-INF/cte/ftp");

	@BeforeClass
	public static void startHosts() throws Exception {
		// The JavaMail property points SMTP sessions at port 19425. It is set before the hosts
		// start.
		System.setProperty("mail.smtp.port", "19425");
		ftpHome = Files.createTempDirectory("ftphome").toFile();
		StandInHosts.start(ftpHome);
		WebAppServer.listen(19490);
	}

	@AfterClass
	public static void stopHosts() throws Exception {
		WebAppServer.stop();
		StandInHosts.stop();
		delete(ftpHome);
		delete(localDir);
		System.clearProperty("mail.smtp.port");
	}

	static void delete(File dir) throws Exception {
		if (dir.exists())
			try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
				// Paths are sorted in reverse so that each file and subdirectory is deleted before
				// the directory holding it. A directory that does not exist is skipped.
				s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
	}

	static String op(String form) throws Exception {
		// The whole form after the operation name is passed as given, so callers must encode
		// non-ASCII values themselves, as the gateway test does.
		return WebAppServer.post("com.obmerex.cte.cs.servlet.NoSessionReqServlet", WebAppServer.BROWSER,
			"dse_operationName=" + form).body();
	}

	static String f(String page, String id) {
		return WebAppServer.field(page, id);
	}

	@Test
	public void mailArrivesPlainAndAuthenticatedWithCopiesAndAttachment() throws Exception {
		File att = File.createTempFile("rates", ".txt");
		Files.writeString(att.toPath(), "USD 7.10");
		String p = op("mailOp&mailTo=ann@localhost;bob@localhost&mailCc=cy@localhost&mailBcc=dee@localhost"
			+ "&subject=Notice&custName=Ann&amount=12&filePath=" + att.getAbsolutePath());
		assertEquals("sent", f(p, "status"));
		// Two To addresses, one Cc and one Bcc each receive a copy, so four deliveries are
		// awaited. The Bcc address must not show up as a header.
		assertTrue(StandInHosts.smtp.waitForIncomingEmail(5000, 4));
		MimeMessage m = StandInHosts.smtp.getReceivedMessages()[0];
		assertEquals("Notice", m.getSubject());
		assertEquals("ann@localhost, bob@localhost", m.getHeader("To", ","));
		assertEquals("cy@localhost", m.getHeader("Cc", ","));
		assertEquals(null, m.getHeader("Bcc"));
		MimeMultipart parts = (MimeMultipart) m.getContent();
		// The body is custName and amount, each followed by '|'. The attachment keeps the
		// temporary file's name and content.
		assertEquals("Ann|12|", parts.getBodyPart(0).getContent());
		assertEquals(att.getName(), parts.getBodyPart(1).getFileName());
		assertEquals("USD 7.10", parts.getBodyPart(1).getContent());
		att.delete();

		p = op("mailOp&hostType=1&mailUser=mailer&mailPwd=mailpwd&mailFrom=bo@localhost&mailTo=eve@localhost"
			+ "&subject=Auth&custName=Bo&amount=7");
		assertEquals("sent", f(p, "status"));
		assertTrue(StandInHosts.smtp.waitForIncomingEmail(5000, 5));
		// The authenticated mail is the fifth delivery overall, so it sits at index 4.
		m = StandInHosts.smtp.getReceivedMessages()[4];
		assertEquals("bo@localhost", m.getFrom()[0].toString());
		assertEquals("eve@localhost", m.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Bo|7|", m.getContent());
	}

	@Test
	public void mailWithoutAddressOrFileOrWithWrongPasswordGivesItsCode() throws Exception {
		// A missing address gives code 003, a file that does not exist gives 005, and a wrong SMTP
		// password gives 006.
		assertEquals("SendMailAction003", f(op("mailOp&subject=x&custName=Ann&amount=1"), "errorCode"));
		assertEquals("SendMailAction005", f(op("mailOp&mailTo=a@localhost&custName=Ann&amount=1&filePath=no/such.txt;"),
			"errorCode"));
		assertEquals("SendMailAction006", f(op("mailOp&hostType=1&mailUser=mailer&mailPwd=wrong&mailTo=a@localhost"
			+ "&custName=Ann&amount=1"), "errorCode"));
	}

	@Test
	public void ftpGetsAndPutsFilesUnderTheLocalPath() throws Exception {
		new File(ftpHome, "in").mkdirs();
		Files.writeString(new File(ftpHome, "in/rates.txt").toPath(), "USD 7.10\n");
		// localPath "ftp" resolves to localDir, so the fetched file is read from there.
		String p = op("ftpGetOp&localFile=rates.txt&localPath=ftp&remoteFile=rates.txt&remotePath=/in");
		assertEquals("got", f(p, "status"));
		assertEquals("USD 7.10\n", Files.readString(new File(localDir, "rates.txt").toPath()));

		p = op("ftpPutOp&localFile=rates.txt&localPath=ftp&remoteFile=rates-copy.txt&remotePath=/");
		assertEquals("put", f(p, "status"));
		assertArrayEquals(Files.readAllBytes(new File(localDir, "rates.txt").toPath()),
			Files.readAllBytes(new File(ftpHome, "rates-copy.txt").toPath()));
	}

	@Test
	public void ftpMistakesGiveTheirErrors() throws Exception {
		assertEquals("FtpFileAction005",
			f(op("ftpGetOp&localFile=x.txt&localPath=ftp&remoteFile=missing.txt&remotePath=/"), "errorCode"));
		// A failed get must not leave a partial local file behind.
		assertFalse(new File(localDir, "x.txt").exists());
		assertEquals("FtpFileAction004",
			f(op("ftpGetOp&localFile=x.txt&localPath=ftp&remoteFile=x.txt&remotePath=/nodir"), "errorCode"));
		// the local path stays under the ini path
		Files.writeString(new File(ftpHome, "esc.txt").toPath(), "x");
		// A localPath climbing out with "../.." gets no status, and nothing is written above the
		// web app directory.
		String p = op("ftpGetOp&localFile=esc.txt&localPath=../..&remoteFile=esc.txt&remotePath=/");
		assertEquals("", f(p, "status"));
		assertFalse(new File("src/main/webapp/esc.txt").exists());
	}

	@Test
	public void gatewayAnswersFramedRequests() throws Exception {
		String p = op("gatewayOp&tranCode=PAY001&custName=Ann&amount=12");
		assertEquals("answered|Ann|12", f(p, "status") + "|" + f(p, "replyName") + "|" + f(p, "replyAmount"));
		// the frame length counts bytes, or the gateway would answer 100001
		p = op("gatewayOp&tranCode=PAY002&custName=%E5%BC%A0%E4%B8%89&amount=7.5");
		assertEquals("answered|张三|7.5", f(p, "status") + "|" + f(p, "replyName") + "|" + f(p, "replyAmount"));
	}

	@Test
	public void gatewayCodeOrDownGatewayTakesTheFailureBranch() throws Exception {
		// An empty tranCode makes the gateway answer 100002. The failure branch then leaves status
		// and replyName empty.
		String p = op("gatewayOp&tranCode=&custName=Ann&amount=12");
		assertEquals("100002", f(p, "errorCode"));
		assertEquals("", f(p, "status"));
		assertEquals("", f(p, "replyName"));
		// An unreachable gateway gives HttpCommAction004 instead.
		assertEquals("HttpCommAction004", f(op("gatewayDownOp&tranCode=PAY001&custName=Ann&amount=1"), "errorCode"));
	}

	@Test
	public void dispatcherPostsToEachHostDirectAndByProxy() throws Exception {
		String p = op("dispatchOp");
		assertEquals("", f(p, "CTEException"));
		// retMsg is used as the assertion message so a mismatch shows the whole reply.
		assertTrue(f(p, "retMsg"), f(p, "retMsg").contains("Dispatch:1"));
		p = op("dispatchProxyOp");
		assertTrue(f(p, "retMsg"), f(p, "retMsg").contains("Proxy:2"));
		assertEquals("HttpCommAction001", f(op("dispatchDownOp"), "errorCode"));
	}

	@Test
	public void dataSyncPostsFilledParametersToEachPeer() throws Exception {
		String p = op("syncOp&peerOp=greetOp&custName=Ann&amount=12");
		assertEquals("synchronized", f(p, "status"));
		String ret = f(p, "retMsg");
		assertTrue(ret, ret.contains("[http://localhost:19490/servlet/com.obmerex.cte.cs.servlet.NoSessionReqServlet] ReceiveMsg:"));
		assertTrue(ret, ret.contains("[http://127.0.0.1:19490/servlet/com.obmerex.cte.cs.servlet.NoSessionReqServlet] ReceiveMsg:"));
		// split with limit -1 keeps trailing empty parts, so parts minus one counts occurrences.
		// Example: "xAnn:12yAnn:12" splits into three parts, which means two greetings, one per
		// peer.
		assertEquals(2, ret.split("Ann:12", -1).length - 1);
		p = op("syncOp&peerOp=greetOp&custName=Bo&amount=7");
		assertEquals(2, f(p, "retMsg").split("Bo:7", -1).length - 1);
	}

	@Test
	public void dataSyncFailsWhenAPeerIsDownOrAParameterIsMissing() throws Exception {
		String p = op("syncDownOp&custName=Cy&amount=3");
		assertEquals("HttpCommAction001", f(p, "errorCode"));
		// The live peer's greeting still appears next to the error from the peer on port 19482.
		assertTrue(f(p, "retMsg"), f(p, "retMsg").contains("Cy:3"));
		assertTrue(f(p, "retMsg"), f(p, "retMsg").contains("[http://localhost:19482/servlet/com.obmerex.cte.cs.servlet.NoSessionReqServlet]Exception:"));
		// Leaving out custName fails the sync with HttpCommAction001, and no status is set.
		p = op("syncOp&peerOp=greetOp&amount=12");
		assertEquals("HttpCommAction001", f(p, "errorCode"));
		assertEquals("", f(p, "status"));
	}
}
