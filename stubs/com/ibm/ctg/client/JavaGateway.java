/*
 * Stand-in for the IBM CICS Transaction Gateway Java client (ctgclient.jar), class
 * com.ibm.ctg.client.JavaGateway: a gateway connection that flows ECI requests.
 *
 * No gateway or CICS region is reached (the URL and port are only kept): flow() runs the program
 * in process (one stand-in program, whatever its name). It answers from the COMMAREA it was sent
 * (text up to the first NUL) by writing into it "<code>|<request in upper case>", code being the
 * number of empty '|'-separated fields of the request, cut to the COMMAREA length, NUL-padded.
 */
package com.ibm.ctg.client;

import java.io.IOException;
import java.util.Arrays;

public class JavaGateway {
	private String url;
	private int port;
	private boolean open;

	/**
	 * Opens nothing, so an unreachable gateway never fails here, unlike the real constructor.
	 */
	public JavaGateway(String url, int port) throws IOException {
		this.url = url;
		this.port = port;
		open = true;
	}

	public int flow(ECIRequest request) throws IOException {
		if (!open)
			throw new IOException("CTG6651E: gateway " + url + ":" + port + " is not open");
		int len = 0;
		while (len < request.Commarea_Length && request.Commarea[len] != 0)
			len++;
		String text = new String(request.Commarea, 0, len);
		String[] fields = text.split("\\|", -1);
		int code = 0;
		for (int i = 0; i < fields.length; i++)
			if (fields[i].trim().length() == 0)
				code++;
		byte[] answer = (code + "|" + text.toUpperCase()).getBytes();
		Arrays.fill(request.Commarea, 0, request.Commarea_Length, (byte) 0);
		System.arraycopy(answer, 0, request.Commarea, 0, Math.min(answer.length, request.Commarea_Length));
		return ECIRequest.ECI_NO_ERROR;
	}

	public void close() throws IOException {
		open = false;
	}
}
