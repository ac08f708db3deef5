/*
 * Carries one HTTP/1.0 POST exchange between a Java client and a servlet over a raw socket, either
 * directly or through a proxy, and either plain or over an SSLight socket. A caller sets the
 * proxy, session id, user agent and credentials, calls connect, sets the request length, calls
 * writeHeaders and then writes the body on getOutputStream. readHeaders then parses the status
 * line and the response headers from the unbuffered socket stream. It replaces contentLength with
 * the response's value and records the Connection header, and the body is then read from
 * getInputStream.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.Trace;
import com.ibm.sslight.SSLContext;
import com.ibm.sslight.SSLSocket;
import com.ibm.sslight.SSLightKeyRing;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Java Client to establish a connection to a servlet running on a Web Server.
 * The client utilizes HTTP to transfer bytes to and from the Servlet. It
 * appears to the Server as just another client browser. In addition to the base
 * URL connection which is passed to the constructor, the client also has
 * session ID and userAgent values, which are used in completing a connection
 * with the webhost.
 */
public class HttpConnectionImp {
	URL theURL;
	String protocol;
	String host;
	int port;
	String file;
	Socket hostSocket = null;
	DataOutputStream os = null;
	DataInputStream is = null;
	boolean getInputStreamCalled = false;
	String status = null;
	/**
	 * HTTP status code from the last readHeaders call; it stays -1 until a status line has been
	 * parsed.
	 */
	int rc = -1;
	/**
	 * Used in both directions: setContentLength sets the request size that writeHeaders sends, and
	 * readHeaders overwrites it with the response's Content-Length, so it must be set again before
	 * each request.
	 */
	int contentLength = 0;
	/**
	 * Sentinel meaning no Connection header has been seen; readHeaders resets it to this before
	 * parsing and turns it into "close" if the response carries none.
	 */
	String connection = "????";
	boolean connected = false;
	private String sessionType = "NonSecure";
	private String keyRingClass;
	/**
	 * Raw socket stream that readLine reads headers from one byte at a time; readLine may replace
	 * it with a PushbackInputStream wrapper.
	 */
	InputStream originalIS;
	String proxyHost = null;
	int proxyPort = 80;
	/**
	 * Purpose: Store the basic authentication to get through webserver*
	 * 
	 */
	String serverCredentials = null;
	/**
	 * Purpose: Store the proxy authentication to get through webserver*
	 * 
	 */
	String proxyCredentials = null;
	/**
	 * 64-entry lookup table filled by the static initializer; base64Encode indexes it with 6-bit
	 * values 0..63.
	 */
	static byte[] Base64EncMap;
	/**
	 * Value sent in the Connection request header; the constructor switches it to "close" when
	 * keep-alive is not wanted.
	 */
	private String keepAlive = "Keep-alive";
	private String fieldSessionId = null;
	private String fieldUserAgent;

	/**
	 * Constructor placeHolder for Servlet-Servlet call
	 */
	public HttpConnectionImp() {
	}

	/**
	 * Returns a HttpConnectionImp instance
	 */
	public HttpConnectionImp(URL theURL, String sessionType, String keyRingClass, boolean keepAlive) {
		this.theURL = theURL;
		this.protocol = theURL.getProtocol();
		this.host = theURL.getHost();
		// getPort returns -1 when the URL names no port, so the protocol default is used, e.g. 80
		// for an http URL.
		this.port = theURL.getPort() == -1 ? theURL.getDefaultPort() : theURL.getPort();
		this.file = theURL.getFile();
		this.sessionType = sessionType;
		this.keyRingClass = keyRingClass;
		if (keepAlive == false)
			this.keepAlive = "close";

	}

	private static final byte[] base64Encode(byte[] data) {
		if (data == null)
			return null;
		byte[] encodedData;
		int i = 0, j = 0;
		// Rounds the input up to whole 3-byte groups at 4 output bytes each, e.g. 5 input bytes
		// give (5+2)/3*4 = 8.
		encodedData = new byte[(data.length + 2) / 3 * 4];
		// Encodes only complete 3-byte groups; the bound data.length - 2 keeps i + 2 inside the
		// array.
		for (i = 0; i < data.length - 2;) {
			// Each 24-bit group is split into four 6-bit indices; the & 077 and & 017 masks drop
			// the sign bits that negative bytes bring in when promoted to int.
			encodedData[j++] = Base64EncMap[(data[i] >>> 2) & 077];
			encodedData[j++] = Base64EncMap[(data[i + 1] >>> 4) & 017 | (data[i] << 4) & 077];
			encodedData[j++] = Base64EncMap[(data[i + 2] >>> 6) & 003 | (data[i + 1] << 2) & 077];
			encodedData[j++] = Base64EncMap[data[i + 2] & 077];
			i += 3;
		}
		// Handles a leftover of 1 or 2 bytes: with 5 input bytes the loop stops at i = 3, and the
		// two remaining bytes give three characters.
		if (i < data.length) {
			encodedData[j++] = Base64EncMap[(data[i] >>> 2) & 077];
			if (i < data.length - 1) {
				encodedData[j++] = Base64EncMap[(data[i + 1] >>> 4) & 017 | (data[i] << 4) & 077];
				encodedData[j++] = Base64EncMap[(data[i + 1] << 2) & 077];
			} else
				encodedData[j++] = Base64EncMap[(data[i] << 4) & 077];
		}
		// Fills the unused slots with '=': one slot when 2 bytes were left over, two slots when 1
		// byte was, e.g. a 4-byte input.
		for (; j < encodedData.length; j++)
			encodedData[j] = '=';
		return encodedData;
	}

	public static final String base64Encode(String data) {
		String encodedString;
		byte[] byteArray;
		byte[] encodedByteArray;
		if (data == null)
			return null;
		// getBytes uses the platform default charset, so the encoded form of non-ASCII text
		// depends on the platform.
		byteArray = data.getBytes();
		encodedByteArray = base64Encode(byteArray);
		encodedString = new String(byteArrayToString(encodedByteArray));
		return encodedString;
	}

	private static String byteArrayToString(byte[] byteArray) {
		char[] charArray = new char[byteArray.length];
		for (int i = 0; i < byteArray.length; i++)
			charArray[i] = (char) (byteArray[i] & 0xff);
		return new String(charArray);
	}

	/**
	 * Connect to a webservlet engine, directly or through the proxy, using a
	 * plain socket or an SSLight socket.
	 * 
	 * @exception Exception
	 *                the socket or the SSL context cannot be set up
	 */
	public void connect() throws Exception {
		String targetHost;
		int targetPort;
		// With a proxy the socket goes to the proxy, and writeHeaders then names the real host and
		// port in an absolute request URI.
		if (usingProxy()) {
			targetHost = proxyHost;
			targetPort = proxyPort;
		} else {
			targetHost = host;
			targetPort = port;
		}

		// Any sessionType other than "NonSecure" selects SSL, and the same string is passed on as
		// the enabled cipher-suite setting.
		if (sessionType.equals("NonSecure")) {
			hostSocket = new Socket(targetHost, targetPort);
			connected = true;
		} else {
			// The key ring class is loaded by name and created reflectively, so it needs an
			// accessible no-arg constructor and must implement SSLightKeyRing, or the exception
			// propagates from connect.
			SSLightKeyRing keyRingClient = (SSLightKeyRing) Class.forName(keyRingClass).newInstance();
			String keyRingInfo = keyRingClient.getKeyRingData();
			SSLContext context = new SSLContext();
			context.importKeyRings(keyRingInfo, "");
			context.setEnabledCipherSuites(sessionType);
			hostSocket = new SSLSocket(targetHost, targetPort, context, false);
			connected = true;

		}

		// Writes are buffered, so nothing reaches the server until writeHeaders flushes.
		os = new DataOutputStream(new BufferedOutputStream(hostSocket.getOutputStream()));
		// Headers are read unbuffered from this stream, so no body bytes are consumed before the
		// buffered stream handed out by getInputStream starts reading.
		originalIS = hostSocket.getInputStream();
		is = new DataInputStream(new BufferedInputStream(hostSocket.getInputStream()));
	}

	public void disconnect() {
		try {
			// connected is cleared first, so it reads false even if a close fails; IOExceptions
			// from closing are dropped.
			connected = false;
			os.close();
			is.close();
			hostSocket.close();
		} catch (IOException e) {
		} // end of try-catch
	}

	/**
	 * get content length
	 */
	public int getContentLength() {
		return contentLength;
	}

	public DataInputStream getInputStream() throws IOException {
		return is;
	}

	public DataOutputStream getOutputStream() throws IOException {
		return os;
	}

	/**
	 * get session id
	 */
	public String getSessionID() {
		return fieldSessionId;
	}

	/**
	 * get user agent
	 */
	public String getUserAgent() {
		return fieldUserAgent;
	}

	/**
	 * Read the response headers returned from the server.
	 * 
	 * @throws Exception
	 */

	public void readHeaders() throws Exception {
		String responseLine = null;
		responseLine = readLine();
		// Splits the status line on whitespace, e.g. "HTTP/1.0 200 OK" gives version, code 200 and
		// status "OK"; only the first word of a multi-word reason is kept.
		StringTokenizer st = new StringTokenizer(responseLine);
		st.nextToken();
		rc = Integer.valueOf(st.nextToken()).intValue();
		status = st.nextToken();
		// Any code other than 200, including other 2xx codes, is traced and raised as an Exception
		// carrying the whole status line.
		if (rc != 200) {
			String msg = new StringBuffer("Unexpected ClientServer response: ").append(responseLine).toString();
			String tid = "";
			Trace.trace(CTPKey.COMPID, "M", "T", tid, msg);
			throw (new Exception(new StringBuffer("Unexpected ClientServer response: ").append(responseLine).toString()));
		}
		// Reset for each response, so a Connection value from an earlier exchange on a pooled
		// socket is not carried over.
		connection = "????";
		String curline = readLine();
		// Headers end at the first blank line, and names are matched case-insensitively by prefix.
		while (curline.trim().length() > 0) {
			if (curline.toLowerCase().startsWith("content-length")) {
				contentLength = (new Integer(curline.substring(curline.indexOf(":") + 1).trim())).intValue();
			}
			if (curline.toLowerCase().startsWith("connection")) {
				connection = curline.substring(curline.indexOf(":") + 1).trim().toLowerCase();
			}
			if (curline.toLowerCase().startsWith("set-cookie")) {
				curline = curline.substring(curline.indexOf(":") + 1).trim();
				// Splitting on ';' and '=' makes names and values alternate as tokens, e.g.
				// "ID=abc; Path=/" yields ID, abc, " Path", "/", and the token after the session
				// id name becomes the session id.
				st = new StringTokenizer(curline, ";=");
				while (st.hasMoreTokens()) {
					if (st.nextToken().equalsIgnoreCase(CTPKey.SESSIONIDNAME)) {
						setSessionId(st.nextToken());
					}
				}
			}
			curline = readLine();
		}
		if (connection.equals("????")) {
			// no keep-alive... do not pool; make this connection unavailable
			connection = "close";
		}
	}

	public final String readLine() throws IOException {
		// Reads from originalIS one byte at a time, so nothing past the current line is consumed.
		InputStream in = originalIS;
		char lineBuffer[];
		char buf[] = lineBuffer = (char[]) null;
		if (buf == null) {
			buf = lineBuffer = new char[128];
		}
		int room = buf.length;
		int offset = 0;
		boolean bLastr = false;
		int c;
		do {
			// LF (10) or end of stream ends the line, CR (13) is handled after the loop, and any
			// other byte is stored as a char of the same value.
			if ((c = in.read()) == -1 || c == 10) {
				break;
			}
			if (c != 13) {
				--room;
				// Grows the buffer by 128 chars when it is full: the 129th char makes a 256-char
				// buffer with room 127.
				if (room < 0) {
					buf = new char[offset + 128];
					room = buf.length - offset - 1;
					System.arraycopy(lineBuffer, 0, buf, 0, offset);
					lineBuffer = buf;
				}
				buf[offset++] = (char) c;
				continue;
			}
			bLastr = true;
			break;
		} while (true);
		if (bLastr) {
			// a CR not followed by LF: push the byte back for the next read
			int len = in.read();
			// An LF right after the CR is consumed as part of the line end; originalIS is wrapped
			// only once, so later calls reuse the same pushback stream.
			if (len != 10) {
				if (!(in instanceof PushbackInputStream)) {
					originalIS = new PushbackInputStream(originalIS);
					in = originalIS;
				}
				((PushbackInputStream) in).unread(len);
			}
		}
		// Returns null only at end of stream with nothing read; an empty line returns "", which
		// readHeaders takes as the end of the headers.
		if (c == -1 && offset == 0) {
			return null;
		}
		return String.copyValueOf(buf, 0, offset);
	}

	public void reset() {
	}

	public void setBasicAuthenticationHeader(String authenticationInfo) {
		// Keeps the credentials in encoded form, and writeHeaders sends them in an Authorization
		// header on every request.
		serverCredentials = base64Encode(authenticationInfo);
	}

	public void setContentLength(int length) {
		contentLength = length;

	}

	/**
	 * A non-null host makes usingProxy true, which changes both where connect opens the socket and
	 * the form of the request line.
	 */
	public void setProxy(String host, int port) {
		proxyHost = host;
		proxyPort = port;
	}

	public void setProxyBasicAuthenticationHeader(String authenticationInfo) {
		proxyCredentials = base64Encode(authenticationInfo);
	}

	/**
	 * Set the session ID from an existing session
	 */
	public void setSessionId(String sessionId) {
		fieldSessionId = sessionId;
	}

	/**
	 * Set the user agent associated with an existing session
	 */
	public void setUserAgent(String userAgent) {
		fieldUserAgent = userAgent;
	}

	public boolean usingCookies() {
		if (this.getSessionID() != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean usingProxy() {
		if (proxyHost == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Write Headers to servlet
	 */
	public void writeHeaders() throws IOException {
		// Through a proxy the request line carries an absolute URI with host and port; otherwise
		// it carries only the file part of the URL.
		if (this.usingProxy()) {
			os.write((new StringBuffer("POST http://").append(host).append(":").append(String.valueOf(port)).append(file)
					.append(" HTTP/1.0\n").toString()).getBytes());
		} else {
			os.write((new StringBuffer("POST ").append(file).append(" HTTP/1.0\n").toString()).getBytes());
		}
		// Sends the session id taken from Set-Cookie back as a cookie.
		if (this.usingCookies()) {
			os.write((new StringBuffer("cookie: ").append(CTPKey.SESSIONIDNAME).append("=").append(getSessionID())
					.append("\n").toString()).getBytes());
		}
		// If no user agent was set, StringBuffer appends the text "null" here.
		os.write((new StringBuffer("User-Agent: ").append(getUserAgent()).append("\n").toString()).getBytes());
		os.write((new StringBuffer("Host: ").append(host).append(":").append(String.valueOf(port)).append("\n")
				.toString()).getBytes());
		os.write((new StringBuffer("Connection: ").append(keepAlive).append("\n").toString()).getBytes());
		os.write("Content-type: application/octet-stream\n".getBytes());
		if (serverCredentials != null)
			os.write((new StringBuffer("Authorization: Basic ").append(serverCredentials).append("\n").toString())
					.getBytes());
		if (proxyCredentials != null)
			os.write((new StringBuffer("Proxy-authorization: Basic ").append(proxyCredentials).append("\n").toString())
					.getBytes());
		// contentLength must already hold the request size from setContentLength; the blank line
		// after it ends the headers, and flush sends them.
		os.write((new StringBuffer("Content-length: ").append(String.valueOf(contentLength)).append("\n").toString())
				.getBytes());
		os.write("\n".getBytes());
		os.flush();
	}

	static {
		Base64EncMap = new byte[64];
		byte theBase64EncMap[] = { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85,
				86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113,
				114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };
		// Copies the literal table into the static map that base64Encode reads.
		for (int i = 0; i < 64; i++)
			Base64EncMap[i] = theBase64EncMap[i];

	}

}
