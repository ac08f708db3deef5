/*
 * Runs a monitor console holding one connection per application server, each given on the command
 * line as name=host:port:manager:password. A thread started by the constructor makes one pass over
 * the servers every checkInterval milliseconds. On each pass a server not yet logged on is sent a
 * manager logon and a logged-on one a count request, both through sendreloadpara. Replies come
 * back through receive, which routes them by their leading code to the server list, the status
 * line, an open reload dialog or the message list. Disposing the window sets the stop flag, wakes
 * the thread and closes every connection.
 */
package com.obmerex.cte.services.monitor;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 监控台: 连接各应用服务器的MonitorService,以管理员登录(2004),每隔checkInterval毫秒
 * 取服务器的计数和内存(1001)显示在服务器列表中,显示服务器发来的事件和应答;
 * 可取系统属性(2012)、当前交易(7003)、上下文资源(7004)、文件内容(2008),打开设置和重载对话框。
 * 启动: java com.obmerex.cte.services.monitor.MonitorMainFrame 名称=主机:端口:管理员:口令 ...
 */
public class MonitorMainFrame extends Frame implements ActionListener, Runnable {
	/**
	 * Loaded on first use by getResource; if loading fails it stays null and every later lookup
	 * tries again.
	 */
	private static ResourceBundle resource = null;
	/**
	 * receive finds a server's row with indexOf here, and getSellectedServer maps a row back to a
	 * name, so both depend on this order.
	 */
	private Vector servers = new Vector(10);		//服务器名,与列表顺序一致
	/**
	 * A repeated server name overwrites the earlier entry here while servers and serverList each
	 * gain a second row.
	 */
	private Hashtable userInfos = new Hashtable(10);
	private List serverList = new List(5);
	private List messageList = new List();
	private Label messageLine = new Label();
	private TextField fileField = new TextField(30);
	/**
	 * Milliseconds between passes; the settings dialog is given it in whole seconds, so 10000
	 * shows as 10.
	 */
	private int checkInterval = 10000;
	private int maxLines = 500;
	private String fileName = null;
	/**
	 * Checked both between passes and between servers, so a close ends a pass part way through.
	 */
	private boolean isStop = false;
	private Thread checkThread = null;

	/**
	 * @param args 每台服务器一个: 名称=主机:端口:管理员:口令
	 */
	public MonitorMainFrame(String[] args) {
		super(getResource("MonitorMainFrame_title"));
		Panel buttons = new Panel(new FlowLayout(FlowLayout.LEFT));
		// Each key is at once the label's resource key, the component name and the action command,
		// so actionPerformed matches on the key alone.
		String[] cmds = { "settings_btn", "reload_btn", "props_btn", "ops_btn", "ctx_btn", "file_btn" };
		for (int i = 0; i < cmds.length; i++) {
			Button button = new Button(getResource(cmds[i]));
			button.setName(cmds[i]);
			button.setActionCommand(cmds[i]);
			button.addActionListener(this);
			buttons.add(button);
		}
		buttons.add(fileField);
		Panel center = new Panel(new BorderLayout());
		center.add(serverList, "North");
		center.add(messageList, "Center");
		add(buttons, "North");
		add(center, "Center");
		add(messageLine, "South");
		// Split at the first '=' and then on ':' into host, port, manager and password; a missing
		// '=', fewer than four fields or a non-numeric port throws before the check thread starts.
		for (int i = 0; i < args.length; i++) {
			int idx = args[i].indexOf('=');
			StringTokenizer tok = new StringTokenizer(args[i].substring(idx + 1), ":");
			MonitorUserInfo info = new MonitorUserInfo(this, args[i].substring(0, idx), tok.nextToken(),
				Integer.parseInt(tok.nextToken()), tok.nextToken(), tok.nextToken());
			servers.addElement(info.serverName);
			userInfos.put(info.serverName, info);
			serverList.add(info.serverName);
		}
		// Cleanup runs from windowClosed rather than windowClosing, so calling dispose directly
		// also stops the thread and closes the connections.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
			public void windowClosed(WindowEvent e) {
				stop();
			}
		});
		setSize(900, 520);
		checkThread = new Thread(this, "monitor check thread");
		checkThread.start();
	}

	/**
	 * 定时检查: 未登录的服务器发登录,已登录的取计数
	 */
	public void run() {
		// setCheckInterval and stop interrupt the sleep below, so a new interval or a close takes
		// effect at once instead of after the old delay.
		while (!isStop) {
			for (int i = 0; i < servers.size() && !isStop; i++) {
				MonitorUserInfo info = getUserInfo((String) servers.elementAt(i));
				// Until a 2004 reply sets isLogon, each pass repeats the logon; a failed send
				// clears isLogon, so the next pass logs on again.
				sendreloadpara(info.isLogon ? "1001" : "2004|" + info.mgrName + "|" + info.mgrPass, info.serverName);
			}
			try {
				Thread.sleep(checkInterval);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * The flag is set before the interrupt so the woken thread leaves its loop instead of starting
	 * another pass.
	 */
	private void stop() {
		isStop = true;
		checkThread.interrupt();
		for (int i = 0; i < servers.size(); i++)
			getUserInfo((String) servers.elementAt(i)).close();
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		String server = getSellectedServer();
		// Settings works without a selection; every other button needs a selected row and
		// otherwise only prompts on the status line.
		if (cmd.equals("settings_btn")) {
			SettingsDlg dlg = new SettingsDlg(this);
			dlg.setInterval(checkInterval / 1000);
			dlg.setMaxLine(maxLines);
			dlg.setFile(fileName);
		} else if (server == null) {
			showMessage(getResource("select_server"));
		} else if (cmd.equals("reload_btn")) {
			new ReloadSettingsDlg(this).setVisible(true);
		} else if (cmd.equals("props_btn")) {
			sendreloadpara("2012|" + server, server);
		} else if (cmd.equals("ops_btn")) {
			sendreloadpara("7003|" + server, server);
		} else if (cmd.equals("ctx_btn")) {
			sendreloadpara("7004|" + server, server);
		} else if (cmd.equals("file_btn")) {
			sendreloadpara("2008|" + server + "|" + fileField.getText(), server);
		}
	}

	/**
	 * 服务器发来的消息: 计数显示在服务器列表,登录结果显示在消息行,
	 * 限制交易表和资源表(70010/70060)交给重载对话框,其余重载应答显示在对话框的消息区,其他显示在消息列表
	 */
	void receive(final MonitorUserInfo info, final String msg) {
		// The row text becomes the name, two spaces and whatever follows the four-digit code; the
		// selection is read first and reapplied so a refresh keeps it.
		if (msg.startsWith("1001")) {
			int index = servers.indexOf(info.serverName);
			boolean selected = serverList.isIndexSelected(index);
			serverList.replaceItem(info.serverName + "  " + msg.substring(4), index);
			if (selected)
				serverList.select(index);
		} else if (msg.startsWith("2004")) {
			// Only the exact reply 20040 counts as success; any other, such as 20043, leaves the
			// server logged off so the logon is retried.
			info.isLogon = msg.equals("20040");
			showMessage(info.serverName + ": " + getResource(info.isLogon ? "logon_ok" : "logon_failed") + " " + msg);
		} else if (info.reloadDlg != null && (msg.startsWith("70010") || msg.startsWith("70060"))) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					info.reloadDlg.iniSettings(msg.substring(msg.indexOf('|', 6) + 1));
				}
			});
		} else if (info.reloadDlg != null && msg.matches("(?s)700[1267].*")) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					info.reloadDlg.showMessage(msg);
				}
			});
		} else {
			addMessage(info.serverName, msg);
		}
	}

	/**
	 * Synchronized with setMaxLines so trimming and appending do not interleave; each line of a
	 * message becomes its own row, and empty lines disappear because StringTokenizer skips
	 * repeated delimiters.
	 */
	private synchronized void addMessage(String server, String msg) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		StringTokenizer lines = new StringTokenizer(msg, "\n");
		while (lines.hasMoreTokens()) {
			String line = time + " [" + server + "] " + lines.nextToken();
			messageList.add(line);
			if (fileName != null) {
				try {
					// Opened in append mode and closed for every line; a write failure goes to the
					// status line and the row stays in the list.
					FileWriter out = new FileWriter(fileName, true);
					out.write(line + System.getProperty("line.separator"));
					out.close();
				} catch (Exception e) {
					showMessage(fileName + ": " + e.getMessage());
				}
			}
		}
		// Trimmed after the whole message is added, so a message longer than maxLines keeps only
		// its last maxLines lines.
		while (messageList.getItemCount() > maxLines)
			messageList.remove(0);
		messageList.makeVisible(messageList.getItemCount() - 1);
	}

	public void showMessage(String msg) {
		messageLine.setText(msg);
	}

	/**
	 * Returns the key itself on any failure, so labels still appear without the monitor bundle.
	 */
	public static String getResource(String key) {
		try {
			if (resource == null)
				resource = ResourceBundle.getBundle("monitor");
			return resource.getString(key);
		} catch (Exception e) {
			return key;
		}
	}

	public String getSellectedServer() {
		int idx = serverList.getSelectedIndex();
		return idx < 0 ? null : (String) servers.elementAt(idx);
	}

	public MonitorUserInfo getUserInfo(String server) {
		return (MonitorUserInfo) userInfos.get(server);
	}

	/**
	 * 发一条命令给指定的服务器
	 */
	public void sendreloadpara(String pkg, String server) {
		// A refused connection or any other send failure marks the server logged off and shows
		// name: exception on the status line.
		MonitorUserInfo info = getUserInfo(server);
		try {
			info.send(pkg);
		} catch (Exception e) {
			info.isLogon = false;
			showMessage(server + ": " + e);
		}
	}

	/**
	 * Takes milliseconds; the interrupt ends the current sleep so the next pass uses the new
	 * value.
	 */
	public void setCheckInterval(int checkInterval) {
		this.checkInterval = checkInterval;
		checkThread.interrupt();
	}

	public synchronized void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		while (messageList.getItemCount() > maxLines)
			messageList.remove(0);
	}

	/**
	 * Null turns file logging off; since addMessage opens the file per line, a new name applies
	 * from the next line.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("usage: MonitorMainFrame name=host:port:mgrName:mgrPass ...");
			return;
		}
		new MonitorMainFrame(args).setVisible(true);
	}
}
