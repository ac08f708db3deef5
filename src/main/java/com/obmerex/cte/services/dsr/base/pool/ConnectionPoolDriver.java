/*
 * Builds ConnectionPoolManager instances from XML, given either a DOM node or a file read with
 * XMLReader, and files them in a static table by id. Each ConnectionPoolManager element configures
 * a new pool from its attributes, registers its HostResource hosts and opens up to minConnections
 * connections; the pool is then wrapped in a manager. getConnectionPoolManager looks managers up
 * by id, and destroy shuts them all down.
 */
package com.obmerex.cte.services.dsr.base.pool;

import com.obmerex.cte.base.XMLReader;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConnectionPoolDriver {

	/**
	 * Shared by every initialize call, so pools from several configurations accumulate and a
	 * repeated id replaces the earlier entry.
	 */
	private static Hashtable poolmans = new Hashtable();

	/**
	 * Initiate ConnectionPoolManager via dom tree
	 * @param node
	 * @throws InvalidFormatException
	 */
	public static void initialize(Node node) throws InvalidFormatException {
		ConnectionPoolManager poolman;
		try {
			// The node must be an Element; each of its ConnectionPoolManager descendants, at any
			// depth, is turned into a pool.
			Element dE = (Element) node;
			NodeList modulelist = dE.getElementsByTagName("ConnectionPoolManager");
			for (int i = 0; i < modulelist.getLength(); i++) {
				Element pm = (Element) modulelist.item(i);
				String id = pm.getAttribute("id");
				String clsname = pm.getAttribute("className");
				String ci = pm.getAttribute("checkInterval");
				String minc = pm.getAttribute("minConnections");
				String maxc = pm.getAttribute("maxConnections");
				String maxf = pm.getAttribute("maxFreeTime");
				String timeout = pm.getAttribute("timeout");
				String logf = pm.getAttribute("logFile");
				String logl = pm.getAttribute("fileLength");
				// Any failure, such as an unparsable number or an unknown class, ends the whole
				// call with InvalidFormatException; managers registered on earlier passes remain,
				// with their threads running.
				ConnectionPool pool = ConnectionPoolFactory.createPool();
				pool.setConnectionClass(clsname);
				// The setters ignore values outside the ConnectionPoolConstant limits and keep the
				// defaults; for example, maxConnections 300 leaves 255.
				pool.setMaxConnection(Integer.parseInt(maxc));
				pool.setMinConnection(Integer.parseInt(minc));
				pool.setCheckInterval(Integer.parseInt(ci));
				pool.setMaxFreeTime(Integer.parseInt(maxf));
				pool.setTimeout(Integer.parseInt(timeout));
				pool.setLog(logf, Integer.parseInt(logl));
				NodeList hlist = pm.getElementsByTagName("HostResource");
				for (int j = 0; j < hlist.getLength(); j++) {
					Element hE = (Element) hlist.item(j);
					String ip = hE.getAttribute("hostIP");
					String port = hE.getAttribute("port");
					String pri = hE.getAttribute("priority");
					HostInfo hi = new HostInfo();
					hi.setHostIp(ip);
					hi.setPort(Integer.parseInt(port));
					hi.setPriority(Integer.parseInt(pri));
					pool.addNewHost(hi);
				}

				// Makes minConnections attempts and does not retry failures; CheckMinConnThread
				// tops the pool up later. The pool timeout is applied to these connections here
				// because createNew does not set it.
				for (int k = 0; k < pool.getMinConnection(); k++) {
					Connection conn = pool.createNew();
					if (conn != null) {
						conn.setTimeout(pool.getTimeout());
						pool.addNew(conn);
					}
				}

				// The manager starts its check threads at once, so the pool must be fully set up
				// first.
				poolman = ConnectionPoolFactory.createPoolManager(pool);
				poolmans.put(id, poolman);
			}

		} catch (Exception e) {
			throw new InvalidFormatException("配置文件格式错误");
		}
	}

	/**
	 * Initiate ConnectionPoolManager via configure file
	 * @param configfile
	 * @throws InvalidFormatException
	 */
	public static void initialize(String configfile) throws InvalidFormatException {
		ConnectionPoolManager poolman;
		try {
			// Same steps as initialize(Node), applied to the file's root element.
			Document doc = new XMLReader().loadXMLFile(configfile);
			Element dE = doc.getDocumentElement();
			NodeList modulelist = dE.getElementsByTagName("ConnectionPoolManager");
			for (int i = 0; i < modulelist.getLength(); i++) {
				Element pm = (Element) modulelist.item(i);
				String id = pm.getAttribute("id");
				String clsname = pm.getAttribute("className");
				String ci = pm.getAttribute("checkInterval");
				String minc = pm.getAttribute("minConnections");
				String maxc = pm.getAttribute("maxConnections");
				String maxf = pm.getAttribute("maxFreeTime");
				String timeout = pm.getAttribute("timeout");
				String logf = pm.getAttribute("logFile");
				String logl = pm.getAttribute("fileLength");
				ConnectionPool pool = ConnectionPoolFactory.createPool();
				pool.setConnectionClass(clsname);
				pool.setMaxConnection(Integer.parseInt(maxc));
				pool.setMinConnection(Integer.parseInt(minc));
				pool.setCheckInterval(Integer.parseInt(ci));
				pool.setMaxFreeTime(Integer.parseInt(maxf));
				pool.setTimeout(Integer.parseInt(timeout));
				pool.setLog(logf, Integer.parseInt(logl));
				NodeList hlist = pm.getElementsByTagName("HostResource");
				for (int j = 0; j < hlist.getLength(); j++) {
					Element hE = (Element) hlist.item(j);
					String ip = hE.getAttribute("hostIP");
					String port = hE.getAttribute("port");
					String pri = hE.getAttribute("priority");
					HostInfo hi = new HostInfo();
					hi.setHostIp(ip);
					hi.setPort(Integer.parseInt(port));
					hi.setPriority(Integer.parseInt(pri));
					pool.addNewHost(hi);
				}

				for (int k = 0; k < pool.getMinConnection(); k++) {
					Connection conn = pool.createNew();
					if (conn != null) {
						conn.setTimeout(pool.getTimeout());
						pool.addNew(conn);
					}
				}

				poolman = ConnectionPoolFactory.createPoolManager(pool);
				poolmans.put(id, poolman);
			}

		}catch (FileNotFoundException e){
			// Only a missing file gets its own message; every other failure is reported as a
			// format error.
			throw new InvalidFormatException("无法找到配置文件");
		} catch (Exception e) {
			throw new InvalidFormatException("配置文件格式错误");
		}
	}

	/**
	 * get ConnectionPoolManager by it's ID
	 * @param id
	 * @return
	 * @throws NullPointerException
	 */
	public static ConnectionPoolManager getConnectionPoolManager(String id) throws NullPointerException {
		// Returns null for an unknown id.
		ConnectionPoolManager pm = null;
		pm = (ConnectionPoolManager) poolmans.get(id);
		return pm;
	}

	public static void destroy() {
		// Stops each manager's threads and closes its connections, but keeps the entries.
		for (Enumeration enumeration = poolmans.keys(); enumeration.hasMoreElements();) {
			Object key = enumeration.nextElement();
			ConnectionPoolManager pm = (ConnectionPoolManager) poolmans.get(key);
			pm.destroyPool();
		}

	}

}
