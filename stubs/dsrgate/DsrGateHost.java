package dsrgate;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Stand-in for the DSR gateway and the host programs behind it (outside code that can't be had),
 * speaking the wire protocol of DsrGateProtocol: 36-byte head (type/appNo, status, CRC-32, 20 reserved
 * bytes, data length), data in chunks of at most 4096 bytes, each chunk acknowledged, a resend asked
 * (status 2) when a CRC is wrong. Each connection is kept open for further transactions.
 * <p>
 * The payload is DsrOperation's: 43 head bytes (MMdd, tran code), then modules (8-byte name, 2-byte
 * field count, fields of 2-byte length + bytes). Host programs, computed from the request:
 * <ul>
 * <li>7001 pay (acctNo, amount, channel): every account starts with 1000; answers TSF_STAT, TRANSOK,
 * ERR_NO, TABLE_NAME, balance, payRef (channel-number of the payment); ERR_NO 2001 for a bad amount,
 * 1001 when the balance is short.</li>
 * <li>7002 list (acctNo, count): head module TSF_STAT, TRANSOK, ERR_NO, TABLE_NAME, INQ_ITEMS (payments
 * found, at most count), a rows module of ROWS rows (seq, amt; empty past the last row), and total of
 * the rows sent.</li>
 * </ul>
 * Another tran code is answered with a head of status -3 (invalid transaction) and its text.
 * Run alone: {@code java -cp target/classes dsrgate.DsrGateHost [port]} (port 19200 by default).
 */
public class DsrGateHost {

	public static final int ROWS = 3;

	private final ServerSocket server;
	private final Vector sockets = new Vector();
	private final Hashtable payments = new Hashtable();
	private int accepted;
	private boolean paused;

	public DsrGateHost(int port) throws IOException {
		server = new ServerSocket(port);
		Thread t = new Thread(this::accept, "DsrGateHost-" + port);
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		new DsrGateHost(args.length > 0 ? Integer.parseInt(args[0]) : 19200);
		Thread.currentThread().join();
	}

	/** connections accepted since start */
	public synchronized int accepted() {
		return accepted;
	}

	/** connections open now */
	public int open() {
		return sockets.size();
	}

	/** while paused, requests are read but answered only on resume (a busy host) */
	public synchronized void pause(boolean on) {
		paused = on;
		notifyAll();
	}

	public void stop() throws IOException {
		server.close();
		for (Object s : sockets.toArray())
			((Socket) s).close();
	}

	private void accept() {
		try {
			while (true) {
				Socket s = server.accept();
				synchronized (this) {
					accepted++;
				}
				sockets.add(s);
				new Thread(() -> serve(s)).start();
			}
		} catch (IOException e) {
		}
	}

	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				int[] head = new int[2];
				byte[] req = readMessage(in, out, head);
				synchronized (this) {
					while (paused)
						wait();
				}
				byte[] rep;
				try {
					rep = answer(req);
				} catch (IllegalArgumentException e) {
					writeHead(out, head[0], -3, 0, e.getMessage().getBytes().length);
					out.write(e.getMessage().getBytes());
					out.flush();
					continue;
				}
				writeMessage(in, out, head[0], rep);
			}
		} catch (Exception e) {
		} finally {
			sockets.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	static int crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return (int) c.getValue();
	}

	static void writeHead(DataOutputStream out, int type, int status, int crc, int len) throws IOException {
		out.writeInt(type);
		out.writeInt(status);
		out.writeInt(crc);
		out.write(new byte[20]);
		out.writeInt(len);
	}

	/** reads chunks up to the head with data length 0, acknowledging each; head[0] gets the appNo */
	static byte[] readMessage(DataInputStream in, DataOutputStream out, int[] head) throws IOException {
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		while (true) {
			head[0] = in.readInt();
			in.readInt();
			int crc = in.readInt();
			in.readFully(new byte[20]);
			int len = in.readInt();
			if (len == 0)
				return msg.toByteArray();
			byte[] chunk = new byte[len];
			in.readFully(chunk);
			boolean ok = crc(chunk) == crc;
			if (ok)
				msg.write(chunk);
			writeHead(out, head[0], ok ? 0 : 2, 0, 0);
			out.flush();
		}
	}

	/** writes the answer in chunks (status 1 more, 0 last), resending a chunk the client asks again, then a closing head */
	static void writeMessage(DataInputStream in, DataOutputStream out, int type, byte[] rep) throws IOException {
		int done = 0;
		while (done < rep.length) {
			int len = Math.min(4096, rep.length - done);
			byte[] chunk = new byte[len];
			System.arraycopy(rep, done, chunk, 0, len);
			writeHead(out, type, done + len < rep.length ? 1 : 0, crc(chunk), len);
			out.write(chunk);
			out.flush();
			in.readInt();
			int status = in.readInt();
			in.readFully(new byte[28]);
			if (status != 2)
				done += len;
		}
		writeHead(out, type, 0, 0, 0);
		out.flush();
	}

	/** the request's fields in order, across its modules */
	static Vector fields(byte[] req) {
		Vector v = new Vector();
		int idx = 43;
		while (idx < req.length) {
			idx += 8;
			int count = ((req[idx] & 0xFF) << 8) | (req[idx + 1] & 0xFF);
			idx += 2;
			for (int i = 0; i < count; i++) {
				int len = ((req[idx] & 0xFF) << 8) | (req[idx + 1] & 0xFF);
				v.add(new String(req, idx + 2, len));
				idx += 2 + len;
			}
		}
		return v;
	}

	static void module(ByteArrayOutputStream rep, String name, String[] values) throws IOException {
		byte[] n = new byte[8];
		System.arraycopy(name.getBytes(), 0, n, 0, name.length());
		rep.write(n);
		rep.write(values.length >> 8);
		rep.write(values.length);
		for (String value : values) {
			byte[] b = value.getBytes();
			rep.write(b.length >> 8);
			rep.write(b.length);
			rep.write(b);
		}
	}

	static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	synchronized byte[] answer(byte[] req) throws IOException {
		String tranCode = new String(req, 4, 8).trim().replace("\0", "");
		Vector f = fields(req);
		ByteArrayOutputStream rep = new ByteArrayOutputStream();
		rep.write(req, 0, 43);
		Vector paid = (Vector) payments.get(f.get(0));
		if (paid == null)
			paid = new Vector();
		if (tranCode.equals("7001")) {
			int amount = number((String) f.get(1));
			int balance = 1000;
			for (Object p : paid)
				balance -= ((Integer) p).intValue();
			String err = amount <= 0 ? "2001" : amount > balance ? "1001" : "0";
			if (err.equals("0")) {
				paid.add(Integer.valueOf(amount));
				payments.put(f.get(0), paid);
				balance -= amount;
			}
			module(rep, "PAYOUT", new String[] { "0", err.equals("0") ? "0" : "1", err,
					err.equals("2001") ? "amount" : err.equals("1001") ? "balance" : "", String.valueOf(balance),
					err.equals("0") ? f.get(2) + "-" + paid.size() : "" });
		} else if (tranCode.equals("7002")) {
			int count = number((String) f.get(1));
			int items = Math.min(Math.max(count, 0), paid.size());
			String[] rows = new String[ROWS * 2];
			int total = 0;
			for (int i = 0; i < ROWS; i++) {
				rows[i * 2] = i < items ? String.valueOf(i + 1) : "";
				rows[i * 2 + 1] = i < items ? paid.get(i).toString() : "";
				total += i < items ? ((Integer) paid.get(i)).intValue() : 0;
			}
			module(rep, "LISTHEAD", new String[] { "0", count < 0 ? "1" : "0", count < 0 ? "2002" : "0",
					count < 0 ? "count" : "", String.valueOf(items) });
			module(rep, "LISTROWS", rows);
			module(rep, "LISTSUM", new String[] { String.valueOf(total) });
		} else {
			throw new IllegalArgumentException("invalid transaction " + tranCode);
		}
		return rep.toByteArray();
	}
}
