/*
 * Sends e-mail through JavaMail, either with a plain send or with an SMTP login (authSend).
 * Default host, sender, recipient list, user name, password and debug flag live in static fields,
 * so every instance shares them. persistentFrom or the static setters fill these fields, and both
 * send methods fall back on them when an argument is null or blank. Each send re-encodes the
 * addresses, builds a text or multipart message with file attachments, sends it and traces the
 * outcome. It returns 0 on success or a numeric status for each failure.
 */
package com.obmerex.cte.services.mail;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The static defaults are read on every send, so changing them through any instance or setter
 * affects all later sends in the JVM.
 */
public class SendMailService extends Service{

	/**
	 * The name goes to the Service base constructor.
	 */
	public SendMailService(String aName) throws IOException {
		super(aName);
	}

	/**
	 * Copies the attributes of aNode into the shared static defaults and returns this instance.
	 * Attribute names are matched ignoring case, except "Debug", which must match exactly.
	 */
	public Object persistentFrom(Node aNode) {
		//init
		debug = false;
		NamedNodeMap attrMap = aNode.getAttributes();
		int len = attrMap.getLength();
		for (int i = 0; i < len; i++) {
			Node attrNode = attrMap.item(i);
			String attrName = attrNode.getNodeName().trim();
			String attrValue = attrNode.getNodeValue();
			if (attrName.equalsIgnoreCase("mailFrom")) {
				mailFrom = attrValue;
			} else if (attrName.equalsIgnoreCase("mailTo")) {
				String temp = attrValue;
				// A null or blank mailTo keeps whatever list was already stored. Otherwise the old
				// list is replaced by a new one.
				if (attrValue != null && !attrValue.trim().equals("")) {
					mailToList = new Vector( 1 );
					temp.trim();
					// The value is split on ";". Example: "a@x;b@y" gives "a@x" from the loop, and
					// "b@y" is left in temp for the last-item step below.
					int nIdx = temp.indexOf(";");
					if (-1 != nIdx) {
						while (-1 != nIdx){
							String unit = temp.substring(0 , nIdx);
							temp.trim();
							// Empty pieces such as the one between ";;" are skipped without being
							// added.
							if (unit.equals("") || unit.equals(";")) {
								temp = temp.substring(nIdx + 1);
								nIdx = temp.indexOf(";");
								continue;
							}
							unit.trim();
							mailToList.add( unit );
							temp.trim();
							temp = temp.substring(nIdx + 1);
							temp.trim();
							nIdx = temp.indexOf(";");
						}
					}
					//the last one
					if (temp.length() > 2) {
						temp.trim();
						mailToList.add(temp);
					}
				}
				//  只能支持;分割符

			} else if (attrName.equalsIgnoreCase("SMTPHost")) {
				smtpHost = attrValue;
			} else if (attrName.equals("Debug")) {
				debug = attrValue.equalsIgnoreCase("true");
			}
			else if (attrName.equalsIgnoreCase("password")){
				password = attrValue;
			}
			else if (attrName.equalsIgnoreCase("userName"))
			{
				userName = attrValue;
			}
		}
		return this;
	}
	
	/**
	 * Creates an instance without passing a name to the Service base class.
	 */
	public SendMailService(){	
	}

	/**
	 * send简单发送：不用认证，附件collection格式必须为路径格式
	 */
	public int send(
		String psmtpHost,
		String pfrom,
		Vector ptoList,
		Vector pccList,
		Vector pbccList,
		String psubject,
		String pmessage,
		Vector pattFileList)
		throws Exception {
		//judge the params

		String lresult="";
		// Returns 1, 2 or 3 when the host, sender or TO list is missing both as an argument and as
		// a stored default. Returns 10 when JavaMail throws a MessagingException, which includes
		// AddressException for a malformed address. Other exceptions, such as an unknown charset
		// name, propagate to the caller.
		try {
			// Start time for the elapsed-time record written after a successful send.
			long btime = System.currentTimeMillis();
		
			// SMTP替换
			if (psmtpHost == null || psmtpHost.trim().equals("")) {
				psmtpHost = smtpHost;
				if (psmtpHost == null || psmtpHost.trim().equals("")) {
					return 1;
				}
			}
			// FROM替换
			if (pfrom == null || pfrom.trim().equals("")) {
				pfrom = mailFrom;
				if (pfrom == null || pfrom.trim().equals("")) {
					return 2;
				}
			}
			// TO替换
			if (ptoList == null || ptoList.size() == 0) {
				ptoList = mailToList;
				if (ptoList == null || ptoList.size() == 0) {
					return 3;
				}
			}
			InternetAddress[] addArr = null;

			// System.getProperties returns the JVM's own property set, so the host put into it
			// stays set for other code.
			Properties props = System.getProperties();
			
			//设定smtp server
			props.put("mail.smtp.host", psmtpHost);
			//创建会话对象
			Session mysession = Session.getDefaultInstance(props, null);
			mysession.setDebug(debug);
			//构造消息对象
			// sender and receiver
			MimeMessage lmsg = new MimeMessage(mysession);
			//mail from
			pfrom = new String(pfrom.getBytes(CTEConstance.getCharSet(false)), getEncoding());
			lmsg.setFrom(new InternetAddress(pfrom));
			// 设置reply to
			InternetAddress[] replyAddress = { new InternetAddress(pfrom)};
			lmsg.setReplyTo(replyAddress);
			//			 Instantiate the InternetAdress array and assign it
			//			 with the te list of recepients
			addArr = new InternetAddress[ptoList.size()];
			String mailToBefore;
			//first to
			for (int n = 0; n < ptoList.size(); n++) {
				mailToBefore = (String) ptoList.get(n);
				String mailTo = new String(mailToBefore.getBytes(CTEConstance.getCharSet(false)), getEncoding());
				addArr[n] = new InternetAddress(mailTo);
			}
			lmsg.setRecipients(Message.RecipientType.TO, addArr);
			//Cc
			if (pccList != null && pccList.size() != 0) {
				addArr = new InternetAddress[pccList.size()];
				for (int n = 0; n < pccList.size(); n++) {
					String mailTopcc = new String(((String) pccList.get(n)).getBytes(CTEConstance.getCharSet(false)), getEncoding());

					addArr[n] = new InternetAddress(mailTopcc);
				}
				lmsg.setRecipients(Message.RecipientType.CC, addArr);
			}

			//bcc
			if (pbccList != null && pbccList.size() != 0) {
				addArr = new InternetAddress[pbccList.size()];
				for (int n = 0; n < pbccList.size(); n++) {
					String mailTopbcc = new String(((String) pbccList.get(n)).getBytes(CTEConstance.getCharSet(false)), getEncoding());
					addArr[n] = new InternetAddress(mailTopbcc);
				}
				lmsg.setRecipients(Message.RecipientType.BCC, addArr);
			}
			// Unlike the addresses, the subject and body are passed on as given.
			lmsg.setSubject(psubject);
			//set the content
			MimeMultipart multi = null;
			//if has the attached file
			if (pattFileList != null && pattFileList.size() != 0) {
				//组合多部分对象
				multi = new MimeMultipart();
				//普通的邮件信息部分
				BodyPart textBodyPart = new MimeBodyPart();
				textBodyPart.setText(pmessage);

				//add every part to the combined part
				multi.addBodyPart(textBodyPart);

				String fileName = null;
				for (int n = 0; n < pattFileList.size(); n++) {
					fileName = (String) pattFileList.get(n);
					// The attachment is read from the path when the message is written out.
					// getName gives the file name without its directory, and that name is shown to
					// recipients.
					FileDataSource fds = new FileDataSource(fileName);

					BodyPart fileBodyPart = new MimeBodyPart();
					fileBodyPart.setDataHandler(new DataHandler(fds));
					fileName = fds.getName();

					fileBodyPart.setFileName(fds.getName());
					multi.addBodyPart(fileBodyPart);
				}
				//set the packege to the msg

				lmsg.setContent(multi);
				//保存消息头，确保添加到消息体中的附件和内容信息的正确性
				lmsg.saveChanges();
			} else {
				//正文
				lmsg.setText(pmessage);
			}

			// The Date header is stamped just before sending.
			lmsg.setSentDate(new Date());
			//发送邮件
			Transport.send(lmsg);

			// Builds an HTML-style summary for the trace. A Vector prints as "[a@x, b@y]".
			lresult = pfrom + "发送成功<br>收件人：" + ptoList + "<br>";
			if(pccList != null && pccList.size() > 0){
				lresult += "抄　送：" + pccList + "<br>";
			}
			if(pbccList != null && pbccList.size() > 0){
				lresult += "密　送：" + pbccList + "<br>";
			}
			
			// Records the time spent on the send, in milliseconds, under "hsmail". Only successful
			// sends reach this line.
			CTEConstance.appendMCData("hsmail", "", new Context(), "服务["+getName()+"]耗时："+(System.currentTimeMillis() - btime) + "ms", String.valueOf(System.currentTimeMillis() - btime));
			this.trace(lresult);
			return 0;

		} catch (MessagingException mex) {
			//记录错误日志
			lresult = "发送不正常";
			// The MessagingException itself is not logged; only a fixed text goes to the trace.
			this.trace(lresult);
			return 10;
		}
	}
	/**
	 * 用户认证方式邮件发送
	 */
	public int authSend(
		String psmtpHost,
		String puserName,
		String ppassword,
		String pfrom,
		Vector ptoList,
		Vector pccList,
		Vector pbccList,
		String psubject,
		String pmessage,
		Vector pattFileList)
		throws Exception {
		//judge the params

		String lresult="";
		// Uses the same status codes as send, plus 4 when the user name or password is missing and
		// 6 when the SMTP connection fails.
		try {			
			// SMTP替换
			if (psmtpHost == null || psmtpHost.trim().equals("")) {
				psmtpHost = smtpHost;
				if (psmtpHost == null || psmtpHost.trim().equals("")) {
					return 1;
				}
			}
			// FROM替换
			if (pfrom == null || pfrom.trim().equals("")) {
				pfrom = mailFrom;
				if (pfrom == null || pfrom.trim().equals("")) {
					return 2;
				}
			}
			// TO替换
			if (ptoList == null || ptoList.size() == 0) {
				ptoList = mailToList;
				if (ptoList == null || ptoList.size() == 0) {
					return 3;
				}
			}
			//用户名、口令
			if(puserName == null || puserName.trim().equals("")){
				puserName = userName;
				if(puserName == null || puserName.trim().equals("")){
					return 4;
				}
			}
			if(ppassword == null || ppassword.trim().equals("")){
				ppassword = password;
				// The stored password is only checked for null, so an empty stored password is
				// accepted.
				if(ppassword == null){
					return 4;
				}
			}
			
			InternetAddress[] addArr = null;

			Properties props = System.getProperties();
			
			//设定smtp server
			props.put("mail.smtp.host", smtpHost);
			props.put("mail.smtp.Auth", "true");

			//创建会话对象
			Session mysession = Session.getDefaultInstance(props, null);
			mysession.setDebug(debug);

			//连接邮件服务器
			Transport transport = mysession.getTransport("smtp");
			try {
				transport.connect(psmtpHost, puserName, ppassword);
			}
			catch (MessagingException ce) {
				lresult = "连接邮件服务器失败";
				this.trace(lresult);
				return 6;
			}
			// The finally block closes the transport on success, on early exit and on exceptions,
			// and ignores any error from close.
			try {
			
			//构造消息对象
			// sender and receiver
			MimeMessage lmsg = new MimeMessage(mysession);
			//mail from
			pfrom = new String(pfrom.getBytes(CTEConstance.getCharSet(false)), getEncoding());
			lmsg.setFrom(new InternetAddress(pfrom));
			// 设置reply to
			InternetAddress[] replyAddress = { new InternetAddress(pfrom)};
			lmsg.setReplyTo(replyAddress);
			//			 Instantiate the InternetAdress array and assign it
			//			 with the te list of recepients
			addArr = new InternetAddress[ptoList.size()];
			//first to
			for (int n = 0; n < ptoList.size(); n++) {
				String mailTo = new String(((String) ptoList.get(n)).getBytes(CTEConstance.getCharSet(false)), getEncoding());
				addArr[n] = new InternetAddress(mailTo);
			}
			lmsg.setRecipients(Message.RecipientType.TO, addArr);
			//Cc
			if (pccList != null && pccList.size() != 0) {
				addArr = new InternetAddress[pccList.size()];
				for (int n = 0; n < pccList.size(); n++) {
					String mailTopcc = new String(((String) pccList.get(n)).getBytes(CTEConstance.getCharSet(false)), getEncoding());
					addArr[n] = new InternetAddress(mailTopcc);
				}
				lmsg.setRecipients(Message.RecipientType.CC, addArr);
			}
			//bcc
			if (pbccList != null && pbccList.size() != 0) {
				addArr = new InternetAddress[pbccList.size()];
				for (int n = 0; n < pbccList.size(); n++) {
					String mailTopbcc = new String(((String) pbccList.get(n)).getBytes(CTEConstance.getCharSet(false)), getEncoding());
					addArr[n] = new InternetAddress(mailTopbcc);
				}
				lmsg.setRecipients(Message.RecipientType.BCC, addArr);
			}
			lmsg.setSubject(psubject);
			//set the content
			MimeMultipart multi = null;
			//if has the attached file
			if (pattFileList != null && pattFileList.size() != 0) {
				//组合多部分对象
				multi = new MimeMultipart();
				//普通的邮件信息部分
				BodyPart textBodyPart = new MimeBodyPart();
				textBodyPart.setText(pmessage);
				//add every part to the combined part
				multi.addBodyPart(textBodyPart);

				for (int n = 0; n < pattFileList.size(); n++) {
					FileDataSource fds = new FileDataSource((String)pattFileList.get(n));
					BodyPart fileBodyPart = new MimeBodyPart();
					fileBodyPart.setDataHandler(new DataHandler(fds));
					fileBodyPart.setFileName(fds.getName());
					multi.addBodyPart(fileBodyPart);
				}
				//set the packege to the msg
				lmsg.setContent(multi);
				//保存消息头，确保添加到消息体中的附件和内容信息的正确性
				lmsg.saveChanges();
			} else {
				lmsg.setText(pmessage);
			}
			lmsg.setSentDate(new Date());
			//发送邮件
			transport.sendMessage(lmsg, lmsg.getAllRecipients());

			lresult = pfrom + "发送成功<br>收件人：" + ptoList + "<br>";
			if(pccList != null && pccList.size() > 0){
				lresult += "抄　送：" + pccList + "<br>";
			}
			if(pbccList != null && pbccList.size() > 0){
				lresult += "密　送：" + pbccList + "<br>";
			}
			this.trace(lresult);
			return 0;
			} finally {
				try { transport.close(); } catch (MessagingException ce) {}
			}

		} catch (MessagingException mex) {
			//记录错误日志
			lresult = "发送不正常";
			this.trace(lresult);
			return 10;
		}
	}

	
	public static boolean isDebug() {
		return debug;
	}
	/**
	 * Reads "mailEncode" from the configuration on each call. If the lookup throws, it keeps
	 * "ISO-8859-1".
	 */
	private static String getEncoding() {
		String en = "ISO-8859-1";
		try {
			en = (String) Configs.getSettings().getValueAt("mailEncode");		
		} catch (Exception e) {}		
		return en;
	}
	public static String getMailFrom() {
		return mailFrom;
	}
	/**
	 * Returns the same shared list as getMailToList, not a copy.
	 */
	public static Vector getMailTo() {
		return mailToList;
	}
	public static String getSmtpHost() {
		return smtpHost;
	}
	public static String getPassword() {
		return password;
	}
	public static String getUserName() {
		return userName;
	}
	
	public static void setMailFrom(String mailFrom) {
		SendMailService.mailFrom = mailFrom;
	}

	public static void setMailTo(Vector mailToList) {
		SendMailService.mailToList = mailToList;
	}
	
	public static void setSmtpHost(String psmtpHost) {
		SendMailService.smtpHost = psmtpHost;
	}
	public static void setPassword(String password) {
		SendMailService.password = password;
	}
	public static void setUserName(String userName) {
		SendMailService.userName = userName;
	}
	
	/**
	 * Writes one trace entry under "->SendMailService", together with the current TID from
	 * Configs.
	 */
	private void trace(String info) {
		
		Trace.trace("->SendMailService", "M", "W",
		Configs.getTID(), info);
		
	}
	public static Vector getMailToList() {
		return mailToList;
	}

	public static void setDebug(boolean b) {
		debug = b;
	}

	public static void setMailToList(Vector vector) {
		mailToList = vector;
	}

	/**
	 * The static defaults start as null, so until persistentFrom or a setter fills them, a send
	 * without arguments returns 1, 2 or 3.
	 */
	private static String smtpHost = null;
	private static Vector mailToList = null;
	
	private static String mailFrom = null;
	
	//dedug or not
	private static boolean debug = false;
	private static String password = null;	
	private static String userName = null;

}
