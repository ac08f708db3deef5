/*
 * Runs one client request to the servlet on its own thread and hands the result to a waiting
 * caller. run takes a pooled HttpConnectionImp from CSClient, sends the action flow's data with
 * sendRequest, reads the reply with receiveFromServer and gives the connection back. The outcome
 * goes through the synchronized setters, which store reply data or an error message and wake the
 * thread blocked in receive. receive then unformats the reply into the action flow, or throws on
 * an error or timeout.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.ClientFlow;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.Trace;

import java.io.DataOutputStream;

/**
 * Java Client to process the request concurrency
 */
public class JavaReqProcessor implements Runnable {

	/**
	 * Constructor placeHolder for Servlet-Servlet call
	 */

	public JavaReqProcessor() {
	}

	/**
	 * Returns a JavaReqProcessor instance
	 */
	public JavaReqProcessor(ClientFlow aClientActionFlow, CSClient c, Integer i) {
		clientActionFlow = aClientActionFlow;
		csClient = c;
		id = i;
	}

	/**
	 * If neither setter has run yet, waits once for up to timeout milliseconds; a timeout of 0
	 * waits until notified.
	 */
	public synchronized void receive(long timeout) throws CTEException, Exception {
		if (formatedData == null) {
			try {
				wait(timeout);
			} catch (Exception e) {
			}
			// Having neither a reply nor an error after the wait counts as a timeout: the
			// processor flags itself and removes its id from the client's processors table.
			if ((formatedData == null) && (exceptionMsg == null)) {
				isTimeOut = true;
				csClient.processors.remove(id);
				throw new CTEException("Time out in receive operation result from server!");
			}
		}
		if (formatedData != null) {
			// The text "null" marks a reply without data, so nothing is unformatted.
			if (!formatedData.equals("null")) {
				// Looks up the reply format first as the flow's csReplyFormat, then as the flow's
				// format with the name the server sent, and last through FormatElement.readObject
				// with that name.
				FormatElement reqFormat = clientActionFlow.getFormat("csReplyFormat");
				if (reqFormat == null)
					reqFormat = clientActionFlow.getFormat(fmtName);
				if (reqFormat == null)
					reqFormat = FormatElement.readObject(fmtName);
				reqFormat.unformat(formatedData, clientActionFlow);

			}
		} else {
			throw new CTEException(exceptionMsg);
		}
	}

	private void receiveFromServer() throws Exception {
		try {
			// readHeaders throws on any status other than 200 and leaves the response length in
			// getContentLength for beginReceive.
			connection.readHeaders();

			ioProcessor.beginReceive(connection.getInputStream(), connection.getContentLength());
			String status = ioProcessor.receive();
			// On "OK" the body holds a format name and then the data; any other first string is
			// followed by one error message.
			if (status.equals("OK")) {
				fmtName = ioProcessor.receive();
				String formatedDataFromServer = ioProcessor.receive();
				setReceivedData(formatedDataFromServer);

				String msg = new StringBuffer("ActionFlow: ").append(clientActionFlow.getName())
						.append("receive Data from server: ").append(formatedDataFromServer).toString();
				Trace.trace(CTPKey.COMPID, "M", "T", null, msg);
			} else {
				String exceptionMsg = ioProcessor.receive();
				setExceptionMsg(exceptionMsg);
				String msg = new StringBuffer("ActionFlow: ").append(clientActionFlow.getName())
						.append("Server Exception: ").append(exceptionMsg).toString();
				Trace.trace(CTPKey.COMPID, "M", "T", null, msg);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Runs on a worker thread; exceptions are not thrown out but stored with setExceptionMsg, so
	 * receive can raise them.
	 */
	public void run() {
		try {
			connection = csClient.getJavaReqConnection();
			DataOutputStream os = connection.getOutputStream();
			ioProcessor = new CSIOProcessor();
			ioProcessor.setOutputStream(os);
			sendRequest();
			receiveFromServer();
			csClient.freeJavaReqConnection(connection);
		} catch (Exception e) {
			if (connection != null) {
				// A connection whose last parsed Connection value is "close" is disconnected; any
				// other is returned to the pool.
				if (connection.connection.equals("close")) { // Keep-Alive
					connection.disconnect();
				} else {
					csClient.freeJavaReqConnection(connection);
				}
			}
			setExceptionMsg(e.toString());
		}
	}

	private void sendRequest() throws Exception {
		String sendData;
		String sessionId = csClient.getSessionId();
		try {
			FormatElement fmtElement = clientActionFlow.getCSRequestFormat();

			// if client formatName is none - then simple use null string as the
			// server- side
			// receive format name

			String clientFormatName;
			if (fmtElement == null) {
				sendData = "null";
				clientFormatName = "null";
			} else {
				sendData = (String) fmtElement.format(clientActionFlow);
				clientFormatName = fmtElement.getName();
			}

			String serveractionFlowName = clientActionFlow.getServerActionFlowName();
			if (serveractionFlowName == null) {
				throw new CTEException(new StringBuffer("Server operation is null for client ActionFlow ")
						.append(clientActionFlow.getName()).toString());
			}

			String parentContextName = clientActionFlow.getServerActionFlowParentContext();
			if (parentContextName == null) {
				parentContextName = "null";
			}

			byte[] sarr, farr, darr, parr, carr;

			sarr = ioProcessor.getUTF8Buf(serveractionFlowName);
			farr = ioProcessor.getUTF8Buf(clientFormatName);
			darr = ioProcessor.getUTF8Buf(sendData);
			parr = ioProcessor.getUTF8Buf(parentContextName);
			carr = ioProcessor.getUTF8Buf(sessionId);

			// Each of the five fields counts 4 bytes plus its UTF-8 bytes, e.g. lengths 2, 3, 4, 4
			// and 8 give 20 + 21 = 41; this becomes the Content-length header.
			int byteLength = 4 + sarr.length + 4 + farr.length + 4 + darr.length + 4 + parr.length + 4 + carr.length;

			// The length must be set before writeHeaders sends it, and the headers must go out
			// before the body bytes.
			connection.setContentLength(byteLength);
			// write headers to servlet
			connection.writeHeaders();

			// Sends the fields in the same order they were measured.
			ioProcessor.sendBytes(sarr);
			ioProcessor.sendBytes(farr);
			ioProcessor.sendBytes(darr);
			ioProcessor.sendBytes(parr);
			ioProcessor.sendBytes(carr);

			ioProcessor.endSend();

		} catch (Exception e) {
			String msg = new StringBuffer("Error: Exception ").append(e)
					.append(" in the client side in the formatAndSendDataToServer() method").toString();
			String tid = Configs.getTID();
			Trace.trace(CTPKey.COMPID, "M", "E", tid, msg);
			throw e;
		}

	}

	/**
	 * Wakes the thread in receive; receive acts on the error only when no reply data was set.
	 */
	public synchronized void setExceptionMsg(String eMsg) {
		exceptionMsg = eMsg;
		notifyAll();
	}

	public synchronized void setReceivedData(String repMsg) {
		formatedData = repMsg;
		notifyAll();
	}

	boolean isTimeOut = false;
	private CSClient csClient = null;
	private ClientFlow clientActionFlow = null;
	private Integer id = null;

	private String formatedData = null;
	private String exceptionMsg = null;
	private String fmtName = null;

	private CSIOProcessor ioProcessor = null;
	private HttpConnectionImp connection = null;

}
