/*
 * Stores and retrieves a binary payload per session through JDBC connections taken from
 * CTEConstance.JDBCPool, under the resource name read by persistentFrom. Each session has one
 * header row in OperationData (format name, operation id, timestamp), and its payload sits in
 * OperationData_data, split into rows of at most 512 bytes numbered by order_id from 1.
 * updateOperationData writes or updates the header, replaces the chunks and commits;
 * loadOperationData joins the chunks back in order_id order; removeOperationData deletes chunks
 * and header. The connection goes back to the pool on success and failure alike, and errors
 * surface as TranFailException.
 */
package com.obmerex.cte.services.synch.trandata;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.JDBCConnectionPool;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class OperationDataService extends Service {
	/**
	 * 
	 * @param sessionId String
	 * @param operationId String
	 * @return byte[]
	 * @throws TranFailException
	 */
	public byte[] loadOperationData(String sessionId, String operationId) throws TranFailException {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			byte[] redata = (byte[]) null;
			connection = getConnection();
			String strSQL = "Select OperationData from OperationData_data where sessionId=? and operationId=? order by order_id asc";
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, sessionId);
			statement.setString(2, operationId);
			ResultSet rest = statement.executeQuery();

			// Chunks are appended in order_id order, so rows of 512, 512 and 88 bytes give 1112
			// bytes. When there are no rows, redata stays null and null is returned.
			while (rest.next()) {
				byte[] aByte = rest.getBytes("OperationData");

				if (redata == null) {
					redata = aByte;
				} else {
					// Each extra row copies everything gathered so far into a new, larger array.
					byte[] tmp = new byte[redata.length + aByte.length];
					System.arraycopy(redata, 0, tmp, 0, redata.length);
					System.arraycopy(aByte, 0, tmp, redata.length, aByte.length);
					redata = tmp;
				}
			}
			rest.close();
			statement.close();
			releaseConnection(connection);

			return redata;
		} catch (Exception e) {
			// statement may still be null here, for example when no pool gave a connection. The
			// close error is ignored and the cause is rethrown as TranFailException.
			try {
				statement.close();
			} catch (Exception localException1) {
			}
			releaseConnection(connection);
			throw new TranFailException("OperationDataSerivce001",
					"OperationDataSerivce.loadOperationData(String, String)", e.getMessage(),
					CTEConstance.getExceptionStackMsg(e));
		}
	}

	/**
	 * 
	 * @param connection Connection
	 * @param sessionId String
	 * @param opId String
	 * @param opData byte[]
	 * @throws TranFailException
	 */
	private void updateOperationData(Connection connection, String sessionId, String opId, byte[] opData)
			throws TranFailException {
		PreparedStatement pStatement = null;
		PreparedStatement pStatement1 = null;
		try {
			// Removes every chunk of the session, whatever its operation id, before inserting the
			// new ones. Nothing is committed here; the public caller commits or rolls back.
			String delStr = "delete from OperationData_data where SessionID=?";
			String updateStr = "insert into OperationData_data (order_id,OperationData,SessionID,operationID) values (?,?,?,?)";
			pStatement = connection.prepareStatement(delStr);
			pStatement.setString(1, sessionId);
			pStatement.execute();
			pStatement.close();

			pStatement1 = connection.prepareStatement(updateStr);

			int pos = 0;
			int cnt = 0;

			// Null or empty data leaves the session with no chunk rows at all.
			if ((opData == null) || (opData.length == 0)) {
				pStatement1.close();
				return;
			}

			// data longer than 512 bytes is stored as numbered chunks of 512 bytes
			if (opData.length > 512)
				while (true) {
					byte[] aByte = (byte[]) null;
					// Full 512-byte chunks are written while more than 512 bytes remain, and the
					// rest becomes the last row. For 1200 bytes, rows 1 and 2 take 512 each and
					// row 3 takes 176. For exactly 1024 bytes, the second chunk is the final one,
					// giving two rows.
					if (pos + 512 < opData.length) {
						aByte = new byte[512];
						System.arraycopy(opData, pos, aByte, 0, 512);
						pos += 512;
						++cnt;
						pStatement1.setInt(1, cnt);
						pStatement1.setBytes(2, aByte);
						pStatement1.setString(3, sessionId);
						pStatement1.setString(4, opId);
						pStatement1.execute();
						continue;
					}

					aByte = new byte[opData.length - pos];
					System.arraycopy(opData, pos, aByte, 0, aByte.length);
					++cnt;
					pStatement1.setInt(1, cnt);
					pStatement1.setBytes(2, aByte);
					pStatement1.setString(3, sessionId);
					pStatement1.setString(4, opId);
					pStatement1.execute();
					pStatement1.close();
					return;
				}
			// Data of 1 to 512 bytes is stored as a single row with order_id 1.
			++cnt;
			pStatement1.setInt(1, cnt);
			pStatement1.setBytes(2, opData);
			pStatement1.setString(3, sessionId);
			pStatement1.setString(4, opId);
			pStatement1.execute();
			pStatement1.close();
		} catch (Exception e) {
			throw new TranFailException("OperationDataSerivce003",
					"OperationDataService.updateOperationData(Connection connection,String sessionId,byte[] opData)",
					e.getMessage(), CTEConstance.getExceptionStackMsg(e));
		}
	}

	/**
	 * Stays empty until persistentFrom finds a JDBCResourceName attribute. The same name is used
	 * both to get and to release connections.
	 */
	private String jdbcResourceName = "";

	public OperationDataService() {
	}

	/**
	 * 
	 * @param aName String
	 * @throws IOException
	 */
	public OperationDataService(String aName) throws IOException {
		super(aName);
	}

	/**
	 * 
	 * @param bytes byte[]
	 * @return String
	 */
	private String convertBinaryString(byte[] bytes) {
		char[] dest = new char[bytes.length / 2];

		for (int i = 0; i < bytes.length; i += 2) {
			int h = bytes[i];

			int l = bytes[(i + 1)];

			if (h >= 65) {
				h = h - 65 + 10;
			} else {
				h -= 48;
			}if (l >= 65) {
				l = l - 65 + 10;
			} else {
				l -= 48;
			}
			dest[(i / 2)] = (char) (h * 16 + l);
		}

		return new String(dest);
	}

	/**
	 * 
	 * @param src String
	 * @return String
	 */
	private String convertBinaryString(String src) {
		if (src.length() < 2) {
			return "";
		}

		byte[] bytes = new byte[src.length() / 2];

		for (int i = 0; i < src.length(); i += 2) {
			byte ch = 0;
			char a = src.charAt(i);
			char b = src.charAt(i + 1);

			if (a >= 'A') {
				ch = (byte)(ch + (a - 'A') + 10);
			} else {
				ch = (byte)(ch + (a - '0'));
			}if (b >= 'A') {
				ch = (byte)(ch * 16 + (b - 'A') + 10);
			} else {
				ch = (byte)(ch * 16 + (b - '0'));
			}
			bytes[(i / 2)] = ch;
		}
		try {
			return new String(bytes, CTEConstance.getCharSet(false));
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 
	 * @return Connection
	 * @throws TranFailException
	 */
	private Connection getConnection() throws TranFailException {
		Connection connection = null;
		JDBCConnectionPool pool = CTEConstance.JDBCPool;
		if (pool != null) {
			// Returns null when no pool is set. The callers' first use of the connection then
			// fails inside their try and becomes a TranFailException.
			connection = pool.getConnection(jdbcResourceName);
		}

		return connection;
	}

	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);

		NamedNodeMap attrMap = aNode.getAttributes();
		int len = attrMap.getLength();

		for (int i = 0; i < len; ++i) {
			Node attrNode = attrMap.item(i);

			String attrName = attrNode.getNodeName().trim();
			String attrValue = attrNode.getNodeValue();

			// Only the attribute name is trimmed; the value is kept as written.
			if (attrName.equals("JDBCResourceName")) {
				jdbcResourceName = attrValue;
			}
		}

		return this;
	}

	/**
	 * 
	 * @param connection Connection
	 */
	private void releaseConnection(Connection connection) {
		JDBCConnectionPool pool = CTEConstance.JDBCPool;
		if (pool != null)
			pool.releaseConnection(jdbcResourceName, connection);
	}

	/**
	 * 
	 * @param sessionId String
	 * @return int
	 * @throws TranFailException
	 */
	public int removeOperationData(String sessionId) throws TranFailException {
		Connection connection = null;
		PreparedStatement call = null;
		PreparedStatement call1 = null;

		try {
			connection = getConnection();

			String sql = "delete from OperationData where SessionID = ?";
			String sql1 = "delete from OperationData_data where SessionID = ?";

			// Chunk rows are deleted before the header row, and both deletes are committed
			// together.
			call1 = connection.prepareStatement(sql1);
			call1.setString(1, sessionId);
			call1.execute();
			call1.close();
			call = connection.prepareStatement(sql);

			call.setString(1, sessionId);

			call.execute();
			call.close();
			connection.commit();

			releaseConnection(connection);

			// Always 0 on success; failures throw instead.
			return 0;
		} catch (Exception e) {
			try {
				call.close();
				call1.close();
			} catch (Exception localException1) {
			}
			try {
				// Undoes any delete already run on this connection before it goes back to the
				// pool.
				connection.rollback();
			} catch (Exception localException) {
			}

			releaseConnection(connection);

			throw new TranFailException("OperationDataSerivce002",
					"OperationDataSerivce.RemoveOperationData(String, String)", e.getMessage(),
					CTEConstance.getExceptionStackMsg(e));
		}
	}

	/**
	 * 
	 * @param sessionId String
	 * @param opData byte[]
	 * @param fmtName String
	 * @param operationId String
	 * @return int
	 * @throws TranFailException
	 */
	public int updateOperationData(String sessionId, byte[] opData, String fmtName, String operationId)
			throws TranFailException {
		Connection connection = null;
		PreparedStatement statement = null;
		// A null format name is stored as the literal default aa.
		if (fmtName == null)
			fmtName = "aa";
		try {
			connection = getConnection();

			String SQLStr1 = "Select SessionID from OperationData where SessionID = ?";
			statement = connection.prepareStatement(SQLStr1);

			PreparedStatement pStatement;
			statement.setString(1, sessionId);
			ResultSet res = statement.executeQuery();

			// An existing header row is updated in place; otherwise one is inserted. In both cases
			// the chunks are then replaced through the private overload, and the timestamp is the
			// current epoch milliseconds stored as a string.
			if (res.next()) {
				String SQLStr2 = "update OperationData set operationId=?, fmtName=?, timestamp=? where SessionId =?";
				pStatement = connection.prepareStatement(SQLStr2);
				pStatement.setString(1, operationId);
				pStatement.setString(2, fmtName);
				pStatement.setString(3, String.valueOf(System.currentTimeMillis()));
				pStatement.setString(4, sessionId);
				pStatement.execute();
				pStatement.close();

				updateOperationData(connection, sessionId, operationId, opData);
			} else {
				String SQLStr2 = "insert into  OperationData (sessionID,  fmtName, operationId, timestamp) values(?, ?, ?, ?)";
				pStatement = connection.prepareStatement(SQLStr2);
				pStatement.setString(1, sessionId);
				pStatement.setString(2, fmtName);
				pStatement.setString(3, operationId);
				pStatement.setString(4, String.valueOf(System.currentTimeMillis()));
				pStatement.execute();
				pStatement.close();

				updateOperationData(connection, sessionId, operationId, opData);
			}
			res.close();
			statement.close();
			// One commit covers both the header and the chunk writes; any failure before it
			// reaches the catch, which rolls back.
			connection.commit();
			releaseConnection(connection);

			return 0;
		} catch (Exception e) {
			try {
				statement.close();
			} catch (Exception localException1) {
			}
			try {
				connection.rollback();
			} catch (Exception localException) {
			}
			releaseConnection(connection);
			throw new TranFailException("OperationDataSerivce003",
					"OperationDataSerivce.UpdateOperationData(String, String)", e.getMessage(),
					CTEConstance.getExceptionStackMsg(e));
		}
	}
}
