package hosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the HTTP gateway that HttpCommAction (through HttpCommPoolService, HttpResouceGroup and
 * HttpCommService) talks to. It speaks the frame the code speaks:
 * request body = 8-digit byte length + head (tran code 6, channel 4) + body;
 * reply = 8-digit byte length + the request head padded to 48 + 6-digit gateway code
 * + message padded to 32 + body, so the code is at chars 56-62 and the body from char 94.
 * Code 000000 echoes the request body back; 100001 a frame whose length does not match,
 * 100002 a blank tran code (no body).
 */
public class HttpGatewayHost {

	static final int HEAD_LEN = 10;

	private HttpServer server;

	public HttpGatewayHost(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	void answer(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		String frame = new String(buf.toByteArray(), "UTF-8");
		String code = "000000", msg = "OK", head = "", body = "";
		if (frame.length() < 8 + HEAD_LEN || !frame.substring(0, 8).matches("\\d{8}")
				|| Integer.parseInt(frame.substring(0, 8)) != buf.size() - 8) {
			code = "100001";
			msg = "bad frame length";
		} else {
			head = frame.substring(8, 8 + HEAD_LEN);
			if (head.substring(0, 6).trim().length() == 0) {
				code = "100002";
				msg = "no tran code";
			} else {
				body = frame.substring(8 + HEAD_LEN);
			}
		}
		String rest = pad(head, 48) + code + pad(msg, 32) + body;
		byte[] reply = (String.format("%08d", rest.getBytes("UTF-8").length) + rest).getBytes("UTF-8");
		ex.sendResponseHeaders(200, reply.length);
		OutputStream out = ex.getResponseBody();
		out.write(reply);
		out.close();
	}

	static String pad(String s, int len) {
		return String.format("%-" + len + "s", s).substring(0, len);
	}
}
