/*
 * Stand-in for the IBM CICS Transaction Gateway Java client (ctgclient.jar), class
 * com.ibm.ctg.client.ECIRequest: an External Call Interface request naming the CICS server and
 * program, with the COMMAREA that carries the request in and the program's answer back.
 */
package com.ibm.ctg.client;

public class ECIRequest {
	public static final int ECI_SYNC = 1;
	public static final int ECI_NO_EXTEND = 0;
	public static final int ECI_NO_ERROR = 0;

	public String Server;
	public String Program;
	public byte[] Commarea;
	public int Commarea_Length;

	private short eciTimeout;

	/**
	 * Drops userid, password and transid, which the real class keeps.
	 */
	public ECIRequest(int callType, String server, String userid, String password, String program,
			String transid, byte[] commarea, int commareaLength, int extendMode, int luwToken) {
		Server = server;
		Program = program;
		Commarea = commarea;
		Commarea_Length = commareaLength;
	}

	/** seconds the gateway waits for the program (0: no limit) */
	public void setECITimeout(short seconds) {
		eciTimeout = seconds;
	}
}
