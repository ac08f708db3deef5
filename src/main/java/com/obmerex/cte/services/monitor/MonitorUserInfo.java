/*
 * Client-side state for one monitored server: address, manager credentials, login flag and an
 * optional reload dialog. send frames each command with a five-digit byte-length prefix over a
 * HostConnection. newPackageReceived forwards every reply to the owning MonitorMainFrame.
 */
package com.obmerex.cte.services.monitor;

import com.obmerex.cte.services.tcpip.HostCommProcessor;
import com.obmerex.cte.services.tcpip.HostConnection;
import com.obmerex.cte.services.tcpip.PackageReceiver;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 监控台中的一台被监控服务器: 名称、地址、管理员,与其MonitorService的长连接和打开的重载对话框
 */
public class MonitorUserInfo implements PackageReceiver {
	String serverName;
	String hostAddr;
	int port;
	String mgrName;
	String mgrPass;
	boolean isLogon = false;
	HostConnection connection = null;
	ReloadSettingsDlg reloadDlg = null;
	MonitorMainFrame monitor = null;

	MonitorUserInfo(MonitorMainFrame monitor, String serverName, String hostAddr, int port, String mgrName, String mgrPass) {
		this.monitor = monitor;
		this.serverName = serverName;
		this.hostAddr = hostAddr;
		this.port = port;
		this.mgrName = mgrName;
		this.mgrPass = mgrPass;
	}

	public void setMonitorReloadSettingDlg(ReloadSettingsDlg dlg) {
		reloadDlg = dlg;
	}

	/**
	 * 发一条命令给服务器(加5位长度头),连接断开时重新连接
	 */
	synchronized void send(String msg) throws IOException {
		// The connection is created on the first send only while it is null; synchronized so
		// concurrent callers share one connection and their frames stay whole.
		if (connection == null)
			connection = new HostConnection(hostAddr, port, new HostCommProcessor(), this, true);
		connection.send((String.format("%05d", msg.getBytes().length) + msg).getBytes());
	}

	/**
	 * 服务器发来的应答或事件
	 */
	public void newPackageReceived(byte[] msg, OutputStream out) {
		monitor.receive(this, new String(msg));
	}

	void close() {
		if (connection != null)
			connection.close();
	}
}
