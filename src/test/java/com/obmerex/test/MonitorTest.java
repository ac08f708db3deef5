/*
 * Tests the server-side monitor by speaking its length-framed protocol over a raw socket on port
 * 19700, drives the AWT monitor console against it under a display, runs the message scheduler by
 * interrupting its thread, and watches the progress window through an AWT event listener. Setup
 * finds the scheduler thread by name; teardown deletes the test's message items, stops the web app
 * and checks that thread ends. Console widgets are found by walking the component tree by type and
 * predicate, and buttons are pressed on the event thread.
 */
package com.obmerex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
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

	/**
	 * Relative to the working directory, so the tests must run from the project root.
	 */
	static final String CTE = "src/main/webapp/WEB-INF/cte/";
	/**
	 * A Vector, so probes adding from scheduler-started threads and the test reading do not race
	 * on the list.
	 */
	static final List<String> RUNS = new Vector<>();
	/**
	 * Set in setup only when a thread with the scheduler's name is running.
	 */
	static Thread scheduler;

	/** generate and send tasks of the test's message items: note the thread (named by the item) they run in */
	public static class GenProbe extends GenerateTaskThread {
		public void generateTask() {
			// The thread name carries the item number, which is how the scheduler test tells the
			// items apart.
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
		// Removes the rows inserted by item, all numbered with the msg prefix.
		DatabaseTest.sql("delete from message_item where itemNo like 'msg%'");
		WebAppServer.stop();
		scheduler.join(5000);
		assertFalse("the scheduler stops with the web app", scheduler.isAlive());
	}

	/** a console connection: sends a framed command, returns the first answer with the code (events skipped) */
	static String ask(Socket console, String cmd, String code) throws Exception {
		// Frame is the body length as five zero-padded digits followed by the body, so 1001 goes
		// out as 000041001.
		console.getOutputStream().write((String.format("%05d", cmd.getBytes().length) + cmd).getBytes());
		return next(console, code);
	}

	static String next(Socket console, String code) throws Exception {
		DataInputStream in = new DataInputStream(console.getInputStream());
		// Reads frames until one starts with the code, skipping events and other answers; the
		// five-second bound is checked only between frames, and a read blocked past the socket
		// timeout throws instead.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			byte[] head = new byte[5];
			in.readFully(head);
			byte[] body = new byte[Integer.parseInt(new String(head))];
			in.readFully(body);
			String msg = new String(body);
			if (msg.startsWith(code))
				return msg;
		}
		return null;
	}

	@Test
	public void monitorAnswersConsoleCommands() throws Exception {
		try (Socket console = new Socket("localhost", 19700)) {
			console.setSoTimeout(5000);
			// The count reply is 1001, two numbers, four T/U pairs and a memory part with a
			// percentage, the same text the console shows after a server name.
			assertTrue(ask(console, "1001", "1001").matches("1001\\d+\\|\\d+(\\|T:-?\\d+,U:-?\\d+){4}\\|T:\\d+,F:\\d+,U:\\d+ \\[ \\d+% \\]"));
			assertTrue(ask(console, "2012|app1", "2012").contains("java.specification.version = 17\n"));
			File list = new File(CTE + "limitedOpList.properties");
			// A readable file comes back as 20080, the server name and its full content; a missing
			// one gives 20081 and the name only.
			assertEquals("20080|app1|" + new String(Files.readAllBytes(list.toPath())),
				ask(console, "2008|app1|" + list.getAbsolutePath(), "2008"));
			assertEquals("20081|app1", ask(console, "2008|app1|" + CTE + "noSuchFile", "2008"));
			assertTrue(ask(console, "7004|app1", "7004").matches("(?s)70040\\|\nContext：\n<context id=\"rootCtx\".*"
				+ "<refService refId=\"monService\" alias=\"monitor\"/>.*"));
			assertEquals("70071|app1", ask(console, "7007|app1|noSuchResource", "7007"));
			// Runs greetOp once without a session so the current-operations reply lists it with no
			// instance running.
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
			// Only the right name and password give 20040; a wrong-case password or another name
			// gives 20043, and a missing password 20044.
			assertEquals("20040", ask(console, "2004|monAdmin|monPass", "2004"));
			assertEquals("20043", ask(console, "2004|monAdmin|monpass", "2004"));
			assertEquals("20043", ask(console, "2004|admin|monPass", "2004"));
			assertEquals("20044", ask(console, "2004|monAdmin", "2004"));
		}
	}

	/**
	 * Every item uses SendProbe as its send class; values are pasted into the SQL text, so they
	 * must not contain quotes.
	 */
	static void item(String no, String sendTime, String freq, String gen) throws Exception {
		DatabaseTest.sql("insert into message_item (itemNo, itemName, sendTime, frequency, generateClass, sendClass) values ('"
			+ no + "', '" + no + "', '" + sendTime + "', '" + freq + "', '" + gen + "', '" + SendProbe.class.getName() + "')");
	}

	/** wakes the scheduler for one pass and returns the tasks it ran */
	static List<String> schedulerPass(int tasks) throws Exception {
		// Wakes the scheduler from its sleep and waits until at least tasks probes ran and it
		// sleeps again; the extra 200 ms catches late threads, and sorting removes thread order
		// from the comparison.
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
		// Waiting for the sleep first means all four items are stored before the pass the helper
		// wakes.
		TcpHostTest.waitFor(() -> scheduler.getState() == Thread.State.TIMED_WAITING);
		String gen = GenProbe.class.getName();
		item("msgHour", "000000", "3", gen);
		item("msgDay", "000000", "2", gen);
		item("msgLate", "235959", "2", gen);
		item("msgBad", "000000", "3", "com.obmerex.test.NoSuchTask");
		// The first pass sends all four items, and only msgHour and msgDay also generate; the
		// second pass sends again with no generation.
		assertEquals(Arrays.asList("msgBad发送线程", "msgDay发送线程", "msgDay生成线程", "msgHour发送线程", "msgHour生成线程",
			"msgLate发送线程"), schedulerPass(6));
		assertEquals(Arrays.asList("msgBad发送线程", "msgDay发送线程", "msgHour发送线程", "msgLate发送线程"), schedulerPass(4));
	}

	/**
	 * Depth-first, checking each child before its own children; returns null when nothing matches.
	 */
	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && p.test(type.cast(child)))
				return type.cast(child);
			T t = child instanceof Container ? find((Container) child, type, p) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	static <T extends Window> T window(Class<T> type) throws Exception {
		// Waits for a showing window of the type, then returns the first in Window.getWindows
		// order.
		TcpHostTest.waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing()));
		return type.cast(Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).findFirst().get());
	}

	/** presses a button of the console (later: a modal dialog it opens blocks the event thread's dispatch) */
	static void press(Frame frame, String name) {
		// Found by component name, which the console sets to the action key.
		Button b = find(frame, Button.class, x -> name.equals(x.getName()));
		EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, name)));
	}

	static void click(Container c, String text) throws Exception {
		AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()) || text.equals(x.getName()));
		// Matches visible text or component name, and invokeAndWait returns only after the click's
		// handlers have run.
		EventQueue.invokeAndWait(b::doClick);
	}

	@Test
	public void consoleShowsServerEventsAndSendsWhatItsDialogsAreSetTo() throws Exception {
		assumeFalse("the console needs a display (run under xvfb-run)", GraphicsEnvironment.isHeadless());
		File log = File.createTempFile("monitor", ".log");
		// app2 points at port 19701, which is expected to refuse the connection, so its error is
		// shown while app1 works.
		MonitorMainFrame.main(new String[] { "app1=localhost:19700:monAdmin:monPass", "app2=localhost:19701:monAdmin:monPass" });
		MonitorMainFrame frame = window(MonitorMainFrame.class);
		try {
			// The first List found is the server list, since the console adds it before the
			// message list.
			java.awt.List servers = find(frame, java.awt.List.class, l -> true);
			java.awt.List messages = find(frame, java.awt.List.class, l -> l != servers);
			// settings: refresh every second, keep 5 lines, save them to a file
			press(frame, "settings_btn");
			SettingsDlg settings = window(SettingsDlg.class);
			EventQueue.invokeAndWait(() -> {
				find(settings, JTextField.class, t -> "IntervalTextField".equals(t.getName())).setText("1");
				find(settings, JTextField.class, t -> "MaxLineTextField".equals(t.getName())).setText("5");
			});
			click(settings, "Save to file");
			// The only unnamed text field takes the log path after Save to file.
			EventQueue.invokeAndWait(() -> find(settings, JTextField.class, t -> t.getName() == null).setText(log.getPath()));
			click(settings, "OK");
			// app1's row gains counts after logon, while app2 keeps its bare name.
			assertTrue(TcpHostTest.waitFor(() -> servers.getItem(0).matches("app1  \\d+\\|\\d+\\|T:.*")));
			assertEquals("app2", servers.getItem(1));
			assertTrue(TcpHostTest.waitFor(() -> find(frame, Label.class, l -> true).getText().startsWith("app2: java.net.ConnectException")));
			// With the limit at 5 the list fills to five rows, the newest from app1, and still
			// holds five after more passes.
			assertTrue(TcpHostTest.waitFor(() -> messages.getItemCount() == 5 && messages.getItem(4).contains(" [app1] ")));
			Thread.sleep(2500);
			assertEquals(5, messages.getItemCount());
			assertTrue(new String(Files.readAllBytes(log.toPath())).contains(" [app1] Current System time["));
			// reload: the limited-operation list, then the resource files
			servers.select(0);
			Thread.sleep(1500); // a count refresh comes in: the selection stays
			press(frame, "reload_btn");
			ReloadSettingsDlg reload = window(ReloadSettingsDlg.class);
			assertEquals("Reload settings of server [app1]", reload.getTitle());
			click(reload, "Limited operations");
			// jButton fetches the table from the server; its entries arrive as buttons named by
			// operation.
			click(reload, "jButton");
			assertTrue(TcpHostTest.waitFor(() -> find(reload, AbstractButton.class, b -> "greetOp".equals(b.getName())) != null));
			click(reload, "greetOp");
			// Only the limit field is editable; submitting 9 gets a 70020 reply and the server's
			// config then holds 9.
			EventQueue.invokeAndWait(() -> find(reload, JTextField.class, JTextField::isEditable).setText("9"));
			click(reload, "SubmitButton");
			JTextArea area = find(reload, JTextArea.class, a -> true);
			assertTrue(TcpHostTest.waitFor(() -> area.getText().contains("70020|app1")));
			assertEquals("9", CTEConstance.limitedOpListConfig.get("greetOp"));
			click(reload, "Resource files");
			click(reload, "jButton");
			assertTrue(TcpHostTest.waitFor(() -> find(reload, AbstractButton.class, b -> "limitedOpList".equals(b.getText())) != null));
			// Reloading limitedOpList from its file puts greetOp back to 5.
			click(reload, "limitedOpList");
			click(reload, "SubmitButton");
			assertTrue(TcpHostTest.waitFor(() -> area.getText().contains("70070|app1")));
			assertEquals("5", CTEConstance.limitedOpListConfig.get("greetOp"));
			click(reload, "Close");
		} finally {
			// Disposing runs the console's stop, so its check thread must end, which the assertion
			// after the finally checks.
			frame.dispose();
			log.delete();
		}
		assertTrue(TcpHostTest.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("monitor check thread"))));
	}

	@Test
	public void progressWindowShowsWhileDefinitionsLoad() throws Exception {
		assumeFalse("the progress window needs a display (run under xvfb-run)", GraphicsEnvironment.isHeadless());
		List<String> events = new Vector<>();
		// Records each progress window opening and, on closing, its label text, so the list shows
		// which files were loaded and in what order.
		AWTEventListener l = e -> {
			if (e.getSource() instanceof ProgressIndicator && e.getID() == WindowEvent.WINDOW_OPENED)
				events.add("opened");
			if (e.getSource() instanceof ProgressIndicator && e.getID() == WindowEvent.WINDOW_CLOSED)
				events.add(find((ProgressIndicator) e.getSource(), Label.class, x -> true).getText());
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(l, AWTEvent.WINDOW_EVENT_MASK);
		File bad = File.createTempFile("bad", ".xml");
		// The MonitorService element is never closed, so parsing fails with a line number in the
		// message.
		Files.write(bad.toPath(), "<dsesrvce.xml><MonitorService id=\"x\"></dsesrvce.xml>".getBytes());
		// The progress window is on only for the three reads below; the setting is removed in
		// finally.
		Configs.getSettings().addElement(new DataField("showProgressBar", "yes"));
		try {
			new ServiceDefXMLReader(CTE + "dsesrvce.xml");
			new FlowDefXMLReader(CTE + "dseoper.xml");
			try {
				new ServiceDefXMLReader(bad.getPath());
				fail("a file that is not well-formed");
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains("at line[1]"));
			}
		} finally {
			Configs.getSettings().removeElementAt("showProgressBar");
			bad.delete();
		}
		// Read without the setting, so no further window may open; the exact six-event list checks
		// that.
		new ServiceDefXMLReader(CTE + "dsesrvce.xml");
		assertTrue(TcpHostTest.waitFor(() -> events.size() >= 6));
		// The pause after six events lets any extra event arrive before the list is compared.
		Thread.sleep(300);
		Toolkit.getDefaultToolkit().removeAWTEventListener(l);
		assertEquals(Arrays.asList("opened", "Parsering the XML File: " + CTE + "dsesrvce.xml", "opened", "Parsering the XML File: "
			+ CTE + "dseoper.xml", "opened", "Parsering the XML File: " + bad.getPath()), events);
	}
}
