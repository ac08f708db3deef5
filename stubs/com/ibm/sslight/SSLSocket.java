/*
 * Stand-in for IBM SSLight (com.ibm.sslight.SSLSocket), which no public repository serves.
 * Only what HttpConnectionImp calls: a socket to host:port that speaks TLS through a JSSE
 * socket made from the SSLContext's key ring, with the context's cipher suite enabled where
 * JSSE still has it (else JSSE's default suites).
 */
package com.ibm.sslight;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class SSLSocket extends Socket {

	private final javax.net.ssl.SSLSocket socket;

	public SSLSocket(String host, int port, SSLContext context, boolean serverMode) throws IOException {
		socket = (javax.net.ssl.SSLSocket) context.jsse.getSocketFactory().createSocket(host, port);
		socket.setUseClientMode(!serverMode);
		// Java 17 no longer has the SSLv3-era suites CSClient names: then JSSE's defaults stay
		if (context.cipherSuites != null && Arrays.asList(socket.getSupportedCipherSuites()).containsAll(Arrays.asList(context.cipherSuites)))
			socket.setEnabledCipherSuites(context.cipherSuites);
		socket.startHandshake();
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public synchronized void close() throws IOException {
		socket.close();
	}
}
