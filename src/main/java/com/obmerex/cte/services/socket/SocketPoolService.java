/*
 * Serves socket connections for configured resource ids, each backed by its own SocketManager kept
 * in a Hashtable under the trimmed resourceID. persistentFrom builds the managers from the
 * element's children. getConnection, releaseConnection and closeConnection then look up the
 * manager by the trimmed id and delegate to it. Failures in release and close are only traced,
 * while getConnection reports them as TranFailException.
 */
package com.obmerex.cte.services.socket;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SocketPoolService extends Service implements SocketConnectionPool {
	private Hashtable socketMgr = new Hashtable();

	public SocketPoolService() {
	}

	/**
	 * 
	 * @param aName String
	 * @throws IOException
	 */
	public SocketPoolService(String aName) throws IOException {
		super(aName);
	}

	/**
	 * 
	 * @param mgrName String
	 * @param hostName String
	 * @param port int
	 * @param connections int
	 * @throws Exception
	 */
	private void addSocketMgr(String mgrName, String hostName, int port, int connections) throws Exception {
		// The manager opens no socket yet; connections are made on the first getConnection.
		// Putting an id that already exists replaces the earlier manager.
		SocketManager socketManager = new SocketManager(hostName, port, connections);
		socketMgr.put(mgrName, socketManager);
	}

	/**
	 * 
	 * @param resourceId String
	 * @param set SocketSet
	 */
	public void closeConnection(String resourceId, SocketSet set) {
		try {
			// A null id, an unknown id or a close failure ends in the catch and is only traced.
			SocketManager mgr = (SocketManager) socketMgr.get(resourceId.trim());
			mgr.closeSocketSet(set);
		} catch (Exception e) {
			Trace.trace(
					"release Socket connection fail in releaseConnection(String resourceId, SocketSet connection)!");
		}
	}

	public void closeConnectionAll() {
		Enumeration e = socketMgr.keys();
		while (e.hasMoreElements())
			try {
				String resourceId = (String) e.nextElement();
				SocketManager mgr = (SocketManager) socketMgr.get(resourceId);
				mgr.closeSocketAll();
			} catch (Exception localException1) {
			}
	}


	public SocketSet getConnection(String resourceId) throws TranFailException {
		SocketManager mgr;
		try {
			TranFailException ex = new TranFailException("EchannelsSocketPoolService001",
					"EchannelsSocketPoolService.getConnection(String resourceId)", "\u53d6socket\u8fde\u63a5\u5931\u8d25", "");

			// Null, blank and unknown ids all raise the same prebuilt exception, which the next
			// catch rethrows unchanged; other errors are wrapped with code
			// EchannelsSocketPoolService002.
			if ((resourceId == null) || (resourceId.trim().length() == 0))
				throw ex;

			mgr = (SocketManager) socketMgr.get(resourceId.trim());
			if (mgr == null) {
				throw ex;
			}
			// May return null when the manager finds no free slot after its retries.
			return mgr.getSocketSet();
		} catch (TranFailException e) {
			throw e;
		} catch (Exception e) {
			throw new TranFailException("EchannelsSocketPoolService002",
					"EchannelsSocketPoolService.getConnection(String resourceId)", "\u53d6socket\u8fde\u63a5\u5931\u8d25",
					CTEConstance.getExceptionStackMsg(e));
		}
	}

	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);

		NamedNodeMap attrMap = aNode.getAttributes();

		Node nameNode = attrMap.getNamedItem("id");
		// getNamedItem returns null when the attribute is absent, so a missing id attribute throws
		// here.
		String tmpS = nameNode.getNodeValue().trim();
		setName(tmpS);

		NodeList childNodes = aNode.getChildNodes();

		int childNodeCount = childNodes.getLength();

		for (int i = 0; i < childNodeCount; ++i) {
			Node nextNode = childNodes.item(i);

			if (!(CTEConstance.isElementNode(nextNode))) {
				continue;
			}
			String resourceId = null;
			String hostName = null;
			// These defaults are always overwritten below. A missing attribute, or a non-numeric
			// port or connections value, throws out of persistentFrom, since only addSocketMgr is
			// inside the try.
			int port = 80;
			int connections = 0;

			NamedNodeMap childNodeAttr = nextNode.getAttributes();

			Node nameItem = childNodeAttr.getNamedItem("resourceID");

			resourceId = nameItem.getNodeValue().trim();
			nameItem = childNodeAttr.getNamedItem("hostName");
			hostName = nameItem.getNodeValue();
			nameItem = childNodeAttr.getNamedItem("port");
			port = new Integer(nameItem.getNodeValue().trim()).intValue();
			nameItem = childNodeAttr.getNamedItem("connections");
			connections = new Integer(nameItem.getNodeValue().trim()).intValue();
			try {
				addSocketMgr(resourceId, hostName, port, connections);
			} catch (Exception e1) {
				Trace.trace(new StringBuffer("creat socket manager faile,resourceId:").append(resourceId)
						.append(".\nException:").append(e1.getMessage()).toString());
			}
		}

		return null;
	}


	public void releaseConnection(String resourceId, SocketSet connection) {
		try {
			SocketManager mgr = (SocketManager) socketMgr.get(resourceId.trim());
			mgr.releaseSocketSet(connection);
		} catch (Exception e) {
			Trace.trace(
					"release Socket connection fail in releaseConnection(String resourceId, SocketSet connection)!");
		}
	}
}
