/*
 * Parses a connection-pool XML file at a fixed path with external entities disabled. It then walks
 * each ConnectionPoolManager element, reading its pool attributes as strings, and reads hostIP,
 * port and priority from each HostResource element beneath it. Any exception ends the run without
 * output.
 */
package com.obmerex.cte.services.dsr.base.pool;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TestConnectionPoolXml {

	public static void main(String[] args) {
		try {
			String configfile = "d:/cpt/ConnectionPoolConfig.xml";
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references stay as reference nodes instead of being replaced by their
			// expansion.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(configfile));
			Element dE = doc.getDocumentElement();
			// getElementsByTagName searches all descendants, so managers nested at any depth under
			// the root are found.
			NodeList modulelist = dE.getElementsByTagName("ConnectionPoolManager");
			for (int i = 0; i < modulelist.getLength(); i++) {
				Element pm = (Element) modulelist.item(i);
				// getAttribute returns an empty string, not null, when the attribute is absent.
				String id = pm.getAttribute("id");
				String cpm_classname = pm.getAttribute("className");
				String checkInterval = pm.getAttribute("checkInterval");
				String minConnections = pm.getAttribute("minConnections");
				String maxConnections = pm.getAttribute("maxConnections");
				String maxFreeTime = pm.getAttribute("maxFreeTime");
				String timeOut = pm.getAttribute("timeout");
				String logFile = pm.getAttribute("logFile");
				String fileLength = pm.getAttribute("fileLength");
				// Searches only beneath this manager, so each host is read together with the pool
				// that contains it.
				NodeList hlist = pm.getElementsByTagName("HostResource");
				for (int j = 0; j < hlist.getLength(); j++) {
					Element hE = (Element) hlist.item(j);
					String ip = hE.getAttribute("hostIP");
					String port = hE.getAttribute("port");
					String pri = hE.getAttribute("priority");
				}
			}
		} catch (Exception e) {
		}
	}
}
