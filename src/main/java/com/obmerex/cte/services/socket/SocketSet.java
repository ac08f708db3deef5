/*
 * Holds one pooled socket with its data streams and a checked-out flag.
 */
package com.obmerex.cte.services.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

public class SocketSet {
	public Socket socket;

	public DataInputStream inStream;

	public DataOutputStream outStream;

	public boolean isUsed = false;
}
