/*
 * Contract that reads a message from an input stream as bytes and wraps outgoing message bytes.
 */
package com.obmerex.cte.services.tcpip;

import java.io.IOException;
import java.io.InputStream;

public interface InputProcessor {
	public byte[] processInput(InputStream is) throws IOException;
	public byte[] wrapeMessagePackage(byte[] messagePackage);
}
