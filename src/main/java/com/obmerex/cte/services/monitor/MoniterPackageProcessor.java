/*
 * Handles one monitoring request string, usually on its own thread: run picks a handler by the
 * four-character code at the front of the message. Each non-empty handler parses the rest of the
 * message, reads or changes shared state in CTEConstance, Configs, ConnectionManager or the JVM,
 * and sends its reply through the MonitorService. A reply starts with the request code followed by
 * a status digit, where 0 means success and 1 failure, except the logon reply, which carries the
 * code from mgrLogon. Most handlers catch their own exceptions and answer with the failure code
 * instead. A message whose code matches no branch, and the empty handlers, send nothing.
 */
package com.obmerex.cte.services.monitor;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.util.database.ConnectionManager;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class MoniterPackageProcessor implements Runnable {
	/**
	 * Raw request text; its first four characters select the handler.
	 */
	String message = null;
	/**
	 * Receives every reply; only the two-argument constructor sets it, so with the other
	 * constructors any handler that replies has no service to send to.
	 */
	MonitorService monitor = null;

	/**
	 * MoniterPackageProcessor constructor.
	 */
	public MoniterPackageProcessor() {
	}

	/**
	 * MoniterPackageProcessor
	 */
	public MoniterPackageProcessor(MonitorService monitor, String msg) {
		this.message = msg;
		this.monitor = monitor;
	}

	/**
	 * MoniterPackageProcessor
	 */
	public MoniterPackageProcessor(String msg) {
		this.message = msg;
	}

	/**
	 * Returns a status code: 0 when both trimmed credentials match the monitor service's manager
	 * name and password, 1 when no monitor service is registered, 2 when either stored value is
	 * null, 3 on a mismatch, and 4 on any exception, such as a null userName or userPass.
	 */
	private int mgrLogon(String userName, String userPass) {
		try {
			MonitorService monitorClient =
				(MonitorService) CTEConstance.getServiceInRootCtx("monitor");
			if (monitorClient == null) {
				//monitor not exits!
				return 1;
			}

			String mgrName = monitorClient.getMgrName();
			String mgrPass = monitorClient.getMgrPass();

			if (mgrName == null || mgrPass == null) {
				//mgr name or mgr pass is null
				return 2;
			}

			if (!userName.trim().equals(mgrName.trim())
				|| !userPass.trim().equals(mgrPass.trim())) {
				//logon failed!
				return 3;
			}

			//logon sucess!
			return 0;

		} catch (Exception e) {
			//exception!
			return 4;
		}
	}

	/**
	 * Each branch tests startsWith on the message, so for example "2004|user|pw" is routed to
	 * do2004 and the rest of the text is left to the handler.
	 */
	public void run() {
		if (message.startsWith("1001")) {
			//get current infomation!
			do1001(message);
		} else if (message.startsWith("2004")) {
			//manager logon.
			do2004(message);
		} else if (message.startsWith("2009")) {
			//get memoory info.
			do2009(message);
		} else if (message.startsWith("2011")) {
			do2011(message);
		} else if (message.startsWith("2012")) {
			//get system properties.
			do2012(message);
		} else if (message.startsWith("2008")) {
			//get file content.
			do2008(message);
		} else if (message.startsWith("2016")) {
			//get file content.
			do2016(message);
		} else if (message.startsWith("7000")) {
			do7000(message);
		} else if (message.startsWith("7001")) {
			//for limit op list
			do7001(message);
		} else if (message.startsWith("7002")) {
			//for change limit op list
			do7002(message);
		} else if (message.startsWith("7003")) {
			//for show current op list
			do7003(message);
		} else if (message.startsWith("7004")) {
			//get context resource
			do7004(message);
		} else if (message.startsWith("7005")) {
			do7005(message);
		} else if (message.startsWith("7006")) {
			//query ResourceCfg vector element name
			do7006(message);
		} else if (message.startsWith("7007")) {
			//invoke the configured no-arg method of each named resource
			do7007(message);
		}
	}
	
	private void do1001(String message){
		// Negative counters are clamped to zero and written back to the shared fields before they
		// are reported.
		if(CTEConstance.logonCount<0){
			CTEConstance.logonCount = 0;
		}
		if(CTEConstance.onlineCount<0){
			CTEConstance.onlineCount = 0;
		}
		// Reply layout: 1001, the logon count, the online count, then a T:total,U:used pair for
		// each of the four connection counts, all separated by '|'.
		message = new StringBuffer("1001")
			.append(CTEConstance.logonCount)
			.append("|")
			.append(CTEConstance.onlineCount)
			.append("|T:")
			.append(ConnectionManager.maxConnections)
			.append(",U:")
			.append(ConnectionManager.inUseConnections)
			.append("|T:")
			.append(CTEConstance.mqConnectionNum)
			.append(",U:")
			.append(CTEConstance.mqInUseNum)
			.append("|T:")
			.append(CTEConstance.cicsConnectionNum)
			.append(",U:")
			.append(CTEConstance.inUsedcicsConnectionNum)
			.append("|T:")
			.append(CTEConstance.tcpipConnectionNum)
			.append(",U:")
			.append(CTEConstance.inUsedTcpipConnectionNum)
			.toString();
		Runtime rt = Runtime.getRuntime();
		long tm = rt.totalMemory();
		long fm = rt.freeMemory();
		// Sizes are whole megabytes from integer division; for example 200 MB total and 50 MB free
		// gives T:200,F:50,U:150 [ 75% ], since 100 - 50*100/200 = 75.
		String total = String.valueOf(tm/(1024*1024));
		String free = String.valueOf(fm/(1024*1024));
		String used = String.valueOf((tm - fm)/(1024*1024));
		used += new StringBuffer(" [ ").append(String.valueOf(100 - fm*100/tm)).append("% ]").toString();
		message += "|T:"+total+",F:"+free+",U:"+used;
		monitor.sendMessageToServer(message);
	}

	private void do7000(String message) {
	}

	private void do2004(String message) {
		try {
			// Expects "2004|user|pass": this drops the code and its separator, and the password is
			// everything after the next '|', so it may itself contain '|'. A message with no
			// second '|' makes substring throw, which is answered with 20044.
			message = message.substring(message.indexOf("|") + 1, message.length());
			int index = message.indexOf("|");
			String userName, userPass;
			userName = message.substring(0, index);
			userPass = message.substring(index + 1, message.length());
			message = "2004" + mgrLogon(userName, userPass);
			monitor.sendMessageToServer(message);
		} catch (Exception e) {
			monitor.sendMessageToServer("20044");
		}
	}

	private void do2009(String message) {
		try {
			Runtime rt = Runtime.getRuntime();
			// Requests a garbage collection first so that the free figure tends to leave out
			// collectable objects; the figures are raw bytes, unlike the megabytes in do1001.
			rt.gc();

			long tm = rt.totalMemory();
			long fm = rt.freeMemory();
			String total = "total memory is      " + String.valueOf(tm);
			String free = "free memory is       " + String.valueOf(fm);
			String av = "used memory is       " + String.valueOf(tm - fm);
			String info = "20090" + "\n" + total + "\n" + free + "\n" + av;
			monitor.sendMessageToServer(info);
		} catch (Exception e) {
			monitor.sendMessageToServer("20091");
		}
	}

	private void do2011(String message) {

	}

	private void do2012(String message) {
		try {
			// Skips the four-digit code and one separator character, so the server name is
			// everything from position 5 on.
			String srvName = message.substring(5, message.length());
			String pkg = "20120|" + srvName + "|";
			Properties properties = System.getProperties();
			// Each system property becomes a "key = value" line appended after the header.
			Enumeration enu = properties.keys();
			while (enu.hasMoreElements()) {
				String s1 = (String) enu.nextElement();
				String s2 = (String) properties.get(s1);
				pkg += s1 + " = " + s2 + "\n";
			}
			monitor.sendMessageToServer(pkg);
		} catch (Exception e) {
			monitor.sendMessageToServer("20121");
		}
	}

	private void do2008(String message) {
		// The split into server name and file path happens before the try, so only failures inside
		// the try produce the 20081 reply.
		message = message.substring(5, message.length());
		int index = message.indexOf("|");
		String srvName, file;
		srvName = message.substring(0, index);
		file = message.substring(index + 1, message.length());
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			// available() is taken as the file length, and the bytes are decoded with the platform
			// default charset.
			int len = in.available();
			byte[] bContent = new byte[len];
			in.read(bContent, 0, len);
			String content = new String(bContent);
			monitor.sendMessageToServer("20080|" + srvName + "|" + content);
		} catch (Exception e) {
			monitor.sendMessageToServer("20081|" + srvName);
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception ignored) {}
			}
		}
	}

	private void do2016(String message) {
		// Same parsing and file read as do2008, answered with the 2016 codes instead.
		message = message.substring(5, message.length());
		int index = message.indexOf("|");
		String srvName, file;
		srvName = message.substring(0, index);
		file = message.substring(index + 1, message.length());
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			int len = in.available();
			byte[] bContent = new byte[len];
			in.read(bContent, 0, len);
			String content = new String(bContent);
			monitor.sendMessageToServer("20160|" + srvName + "|" + content);
		} catch (Exception e) {
			monitor.sendMessageToServer("20161|" + srvName);
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception ignored) {}
			}
		}
	}
	
	private void do7001(String message) {
		// The server name is everything after the first '|'.
		String srvName = message.substring(message.indexOf("|")+1);
		try{
			StringBuffer buffer = new StringBuffer();
			if(CTEConstance.limitedOpListConfig != null && !CTEConstance.limitedOpListConfig.isEmpty()){
				String key;
				for(Enumeration e = CTEConstance.limitedOpListConfig.keys();e.hasMoreElements();){
					key = (String) e.nextElement();
					// Builds alternating key and limit entries; for example {A=5, B=3} gives
					// A#5#B#3 in enumeration order once the trailing '#' is removed. A null or
					// empty table sends an empty list.
					buffer.append(key).append("#").append((String)CTEConstance.limitedOpListConfig.get(key)).append("#");
				}
				buffer.deleteCharAt(buffer.length()-1);
			}
			monitor.sendMessageToServer("70010|" + srvName + "|" + buffer.toString());
		}catch(Exception e){
			monitor.sendMessageToServer("70011|" + srvName);
		}
	}	

	private void do7002(String message) {
		String server;
		// Expects "7002|server|name#value#..."; tokens are taken in pairs and written into the
		// shared limit table, replacing any existing limit for the same name.
		message = message.substring(5);
		int idx = message.indexOf("|");
		server = message.substring(0,idx);
		message = message.substring(idx+1);
		try{
			StringTokenizer tok = new StringTokenizer(message,"#");
			String name,value;
			while(tok.hasMoreElements()){
				name = (String)tok.nextElement();
				// With an odd number of tokens this call throws and the reply is 70021, although
				// the pairs read before it are already stored.
				value = (String)tok.nextElement();
				// A failing put is ignored for that pair alone, so the remaining pairs are still
				// applied and success is reported.
				try{
					CTEConstance.limitedOpListConfig.put(name,value);
				}catch(Exception e){
				}
			}
			monitor.sendMessageToServer("70020|"+server);
		}catch(Exception ex){
			monitor.sendMessageToServer("70021|"+server);
		}
	}
	
	private void do7003(String message) {
		if(CTEConstance.opList != null && !CTEConstance.opList.isEmpty()){
			StringBuffer buffer = new StringBuffer();
			String key;
			buffer.append("\nCurrent parellel operations:\n");
			// Lists each operation tracked in opList with its configured maximum from
			// limitedOpListConfig and its current count; a missing limit is appended as null.
			for(Enumeration e=CTEConstance.opList.keys();e.hasMoreElements();){
				key = (String)e.nextElement();
				buffer.append("\t\t").append(key).append("=[")
					.append("maxNum:").append((Object)CTEConstance.limitedOpListConfig.get(key)).append(",")
					.append("curNum:").append((Object)CTEConstance.opList.get(key)).append("] ")
					.append("\n");
			}
			monitor.sendMessageToServer("70030|"+buffer.toString());
		}else{
			monitor.sendMessageToServer("70031|");
		}
	}
	
	private void do7004(String message){
		try{
			// The reply embeds whatever string getContextResource returns; on failure the reply
			// 70041 carries no server name.
			monitor.sendMessageToServer("70040|" + CTEConstance.getContextResource());
		}catch(Exception e){
			monitor.sendMessageToServer("70041");
		}
	}
	
	private void do7005(String message) {		
	}
	
	private void do7006(String message) {
		String srvName = message.substring(message.indexOf("|")+1);
		try{
			StringBuffer buffer = new StringBuffer();
			// Replies with the element names of the resourceCfg collection joined by '#', with the
			// trailing '#' removed.
			KeyedCollection kColl = (KeyedCollection)Configs.getSettings().getElement("resourceCfg");
			if(kColl != null){
				Vector names = kColl.getElementNames();
				if(names!=null && !names.isEmpty()){
					for(int i=0;i<names.size();i++){
						buffer.append(new StringBuffer().append(names.elementAt(i)).append("#").toString());
					}
				}				
				buffer.deleteCharAt(buffer.length()-1);
			}
			monitor.sendMessageToServer(new StringBuffer("70060|").append(srvName).append("|").append(buffer.toString()).toString());
		}catch(Exception e){
			monitor.sendMessageToServer("70061|" + srvName);
		}
	}	

	private void do7007(String message) {
		String server;
		message = message.substring(5);
		int idx = message.indexOf("|");
		server = message.substring(0,idx);
		message = message.substring(idx+1);
		try{
			StringTokenizer tok = new StringTokenizer(message,"#");
			String name,tmpStr;
			// Each named entry in resourceCfg holds "className|methodName"; the class is loaded
			// and built with its no-arg constructor, then its public no-arg method is called and
			// the result is discarded.
			KeyedCollection kColl = (KeyedCollection)Configs.getSettings().getElement("resourceCfg");
			while(tok.hasMoreElements()){
				name = (String)tok.nextElement();
				tmpStr = (String)kColl.getValueAt(name);
				try{
					int index = tmpStr.indexOf("|");
					String className = tmpStr.substring(0, index);
					String method = tmpStr.substring(index + 1);
					Class[] emptyTypes = new Class[0];
					Object[] emptyArgs = new Object[0];
					Object o = Class.forName(className).newInstance();
					Method methodForValue = o.getClass().getMethod(method, emptyTypes);
					methodForValue.invoke(o, emptyArgs);
				}catch(Exception e){
					// Rethrowing ends the loop at the first failure: names before it have already
					// run, later ones are skipped, and the reply is 70071.
					throw e;
				}
			}
			monitor.sendMessageToServer("70070|"+server);
		}catch(Exception ex){
			monitor.sendMessageToServer("70071|"+server);
		}		
	}
}
