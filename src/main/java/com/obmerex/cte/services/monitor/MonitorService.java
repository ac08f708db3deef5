/*
 * Server-side monitoring endpoint. A listener on the configured port accepts console connections
 * framed by HostCommProcessor, and each command it receives runs in a new MoniterPackageProcessor
 * thread. Every console that has sent a command is remembered by its output stream.
 * sendMessageToServer broadcasts replies and server events to all of them with a five-digit length
 * prefix.
 */
package com.obmerex.cte.services.monitor;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.MonitorInteface;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.services.tcpip.HostCommProcessor;
import com.obmerex.cte.services.tcpip.ListenThread;
import com.obmerex.cte.services.tcpip.PackageReceiver;

import java.io.OutputStream;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * 服务器监控代理: 在port端口监听监控台(MonitorMainFrame)的连接,
 * 每条监控命令交给一个新的MoniterPackageProcessor线程处理,
 * 处理结果和服务器事件(CTEConstance.sendMessageToMonitor)发给已连接的监控台。
 * 报文前加5位长度头(与HostCommProcessor一致)。
 */
public class MonitorService extends Service implements MonitorInteface, PackageReceiver {
	private int port = 0;
	private String mgrName = null;
	private String mgrPass = null;
	private ListenThread listenThread = null;
	private Vector consoles = new Vector(10);	//已连接监控台的输出流

	public MonitorService() {
	}

	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);
		try {
			port = Integer.parseInt(getNodeAttributeValue(aNode, "port"));
			mgrName = getNodeAttributeValue(aNode, "mgrName");
			mgrPass = getNodeAttributeValue(aNode, "mgrPass");
		} catch (Exception e) {
			// The port must parse as an integer; a bad value aborts loading with CTEException
			// before the listener is created.
			throw new CTEException("MonitorService", "MonitorService.persistentFrom", e.toString());
		}
		listenThread = new ListenThread(port, new HostCommProcessor(), this, true);
		Trace.trace("->MONITOR", "L", "I", null, "monitor service listens at port " + port);
		return this;
	}

	/**
	 * 监控台发来一条命令
	 */
	public void newPackageReceived(byte[] msg, OutputStream out) {
		// A console is registered on its first command, so it receives broadcasts only after it
		// has sent something.
		if (!consoles.contains(out))
			consoles.addElement(out);
		new Thread(new MoniterPackageProcessor(this, new String(msg))).start();
	}

	/**
	 * 发消息给所有已连接的监控台,发不出的连接被去掉
	 */
	public synchronized void sendMessageToServer(String msg) {
		// The prefix counts bytes in the platform default charset, zero-padded to five digits, so
		// "1001abc" becomes "000071001abc".
		byte[] pkg = (String.format("%05d", msg.getBytes().length) + msg).getBytes();
		// Iterates backwards so removing a failed stream does not skip the next one; the method is
		// synchronized so frames from concurrent threads are not interleaved.
		for (int i = consoles.size() - 1; i >= 0; i--) {
			OutputStream out = (OutputStream) consoles.elementAt(i);
			try {
				out.write(pkg);
				out.flush();
			} catch (Exception e) {
				consoles.removeElementAt(i);
			}
		}
	}

	public void sendMessageToMonitor(String msg) {
		sendMessageToServer(msg);
	}

	public String getMgrName() {
		return mgrName;
	}

	public String getMgrPass() {
		return mgrPass;
	}

	public void terminate() throws CTEException {
		if (listenThread != null)
			listenThread.stop();
		for (int i = 0; i < consoles.size(); i++) {
			try {
				((OutputStream) consoles.elementAt(i)).close();
			} catch (Exception e) {
			}
		}
		consoles.removeAllElements();
	}
}
