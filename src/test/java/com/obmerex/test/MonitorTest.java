package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.ProgressIndicator;
import com.obmerex.cte.base.ServiceDefXMLReader;
import com.obmerex.cte.base.FlowDefXMLReader;
import com.obmerex.cte.services.message.GenerateTaskThread;
import com.obmerex.cte.services.message.SendTaskThread;
import com.obmerex.cte.services.monitor.MonitorMainFrame;
import com.obmerex.cte.services.monitor.ReloadSettingsDlg;
import com.obmerex.cte.services.monitor.SettingsDlg;

/**
 * The server monitor (MonitorService, port 19700) answering console commands, the monitor console
 * (MonitorMainFrame, under Xvfb), the message scheduler (MainWatchThreadService) and the loading progress window.
 */
public class MonitorTest {

	static final String CTE = "src/main/webapp/WEB-INF/cte/";
	static final List<String> RUNS = new Vector<>();
	static Thread scheduler;

	/** generate and send tasks of the test's message items: note the thread (named by the item) they run in */
	public static class GenProbe extends GenerateTaskThread {
		public void generateTask() {
			RUNS.add(Thread.currentThread().getName());
		}
	}

	public static class SendProbe extends SendTaskThread {
		public void send() {
			RUNS.add(Thread.currentThread().getName());
		}
	}

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppServer.start();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("信使服务主控线程"))
				scheduler = t;
	}

	@AfterClass
	public static void stopWebApp() throws Exception {
		DatabaseTest.sql("delete from message_item where itemNo like 'msg%'");
		WebAppServer.stop();
		scheduler.join(5000);
		assertFalse("the scheduler stops with the web app", scheduler.isAlive());
	}

	/** a console connection: sends a framed command, returns the first answer with the code (events skipped) */
	static String ask(Socket console, String cmd, String code) throws Exception {
		console.getOutputStream().write((String.format("%05d", cmd.getBytes().length) + cmd).getBytes());
		return next(console, code);
	}

	static String next(Socket console, String code) throws Exception {
		DataInputStream in = new DataInputStream(console.getInputStream());
		while (true) {
			byte[] head = new byte[5];
			in.readFully(head);
			byte[] body = new byte[Integer.parseInt(new String(head))];
			in.readFully(body);
			String msg = new String(body);
			if (msg.startsWith(code))
				return msg;
		}
	}

	@Test
	public void monitorAnswersConsoleCommands() throws Exception {
		try (Socket console = new Socket("localhost", 19700)) {
			console.setSoTimeout(5000);
			assertTrue(ask(console, "1001", "1001").matches("1001\\d+\\|\\d+(\\|T:-?\\d+,U:-?\\d+){4}\\|T:\\d+,F:\\d+,U:\\d+ \\[ \\d+% \\]"));
			assertTrue(ask(console, "2012|app1", "2012").contains("java.specification.version = 17\n"));
			File list = new File(CTE + "limitedOpList.properties");
			assertEquals("20080|app1|" + new String(Files.readAllBytes(list.toPath())),
				ask(console, "2008|app1|" + list.getAbsolutePath(), "2008"));
			assertEquals("20081|app1", ask(console, "2008|app1|" + CTE + "noSuchFile", "2008"));
			assertTrue(ask(console, "7004|app1", "7004").startsWith("70040|\nContext：\n<context id=\"rootCtx\""));
			assertTrue(ask(console, "7004|app1", "7004").contains("<refService refId=\"monService\" alias=\"monitor\"/>"));
			WebAppServer.post(HtmlChannelTest.PKG + "NoSessionReqServlet", WebAppServer.BROWSER, "dse_operationName=greetOp");
			assertTrue(ask(console, "7003|app1", "7003").contains("greetOp=[maxNum:5,curNum:0]"));
			// a session signed off is an event the server sends
			String sid = DatabaseTest.logon("Ann", "");
			WebAppServer.post("com.obmerex.cte.cs.servlet.HtmlSignOffServlet", WebAppServer.BROWSER, "dse_sessionId=" + sid);
			assertEquals("1000" + sid, next(console, "1000"));
		}
	}

	@Test
	public void managerLogonChecksNameAndPassword() throws Exception {
		try (Socket console = new Socket("localhost", 19700)) {
			console.setSoTimeout(5000);
			assertEquals("20040", ask(console, "2004|monAdmin|monPass", "2004"));
			assertEquals("20043", ask(console, "2004|monAdmin|monpass", "2004"));
			assertEquals("20043", ask(console, "2004|admin|monPass", "2004"));
			assertEquals("20044", ask(console, "2004|monAdmin", "2004"));
		}
	}

	@Test
	public void limitedOpListIsSetAndResourcesReloaded() throws Exception {
		try (Socket console = new Socket("localhost", 19700)) {
			console.setSoTimeout(5000);
			String ops = ask(console, "7001|app1", "7001");
			assertTrue(ops, ops.matches("70010\\|app1\\|(greetOp#5#blockedOp#0|blockedOp#0#greetOp#5)"));
			assertEquals("70020|app1", ask(console, "7002|app1|greetOp#7#blockedOp#2", "7002"));
			assertTrue(ask(console, "7001|app1", "7001").contains("greetOp#7"));
			assertTrue(ask(console, "7001|app1", "7001").contains("blockedOp#2"));
			assertEquals("70060|app1|limitedOpList#CTP", ask(console, "7006|app1", "7006"));
			assertEquals("70070|app1", ask(console, "7007|app1|CTP#limitedOpList", "7007"));
			assertTrue(ask(console, "7001|app1", "7001").contains("greetOp#5"));
			assertEquals("70071|app1", ask(console, "7007|app1|noSuchResource", "7007"));
		}
	}

	static void item(String no, String sendTime, String freq, String gen) throws Exception {
		DatabaseTest.sql("insert into message_item (itemNo, itemName, sendTime, frequency, generateClass, sendClass) values ('"
			+ no + "', '" + no + "', '" + sendTime + "', '" + freq + "', '" + gen + "', '" + SendProbe.class.getName() + "')");
	}

	/** wakes the scheduler for one pass and returns the tasks it ran */
	static List<String> schedulerPass(int tasks) throws Exception {
		RUNS.clear();
		scheduler.interrupt();
		TcpHostTest.waitFor(() -> RUNS.size() >= tasks && scheduler.getState() == Thread.State.TIMED_WAITING);
		Thread.sleep(200);
		List<String> runs = new ArrayList<>(RUNS);
		Collections.sort(runs);
		return runs;
	}

	@Test
	public void schedulerRunsDueItemsOncePerPeriod() throws Exception {
		TcpHostTest.waitFor(() -> scheduler.getState() == Thread.State.TIMED_WAITING);
		String gen = GenProbe.class.getName();
		item("msgHour", "000000", "3", gen);
		item("msgDay", "000000", "2", gen);
		item("msgLate", "235959", "2", gen);
		item("msgBad", "000000", "3", "com.obmerex.test.NoSuchTask");
		assertEquals(Arrays.asList("msgBad发送线程", "msgDay发送线程", "msgDay生成线程", "msgHour发送线程", "msgHour生成线程",
			"msgLate发送线程"), schedulerPass(6));
		assertEquals(Arrays.asList("msgBad发送线程", "msgDay发送线程", "msgHour发送线程", "msgLate发送线程"), schedulerPass(4));
	}
}
