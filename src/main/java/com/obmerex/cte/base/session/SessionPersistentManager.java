/*
 * Stores web sessions in a relational database and rebuilds them into memory. A Cust_Session row
 * holds the logon, session type, format name, start time and a Session_Mark reference count, while
 * the packed session bytes are split into 512-byte chunks in Cust_Session_data, ordered by
 * order_id. reestablishSession reads the row and its chunks, unformats the bytes into a configured
 * session context, registers that context with MultiChannelSessionManager and raises the mark.
 * sessionTimeOut lowers the mark and deletes all of the session's rows once it reaches zero. Each
 * database method borrows a pooled connection under a configured resource name, commits or rolls
 * back, and releases it; the static helpers read per-network-type settings for persistence,
 * cookies and affinity.
 */
package com.obmerex.cte.base.session;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.cs.servlet.CSReqServlet;
import com.obmerex.cte.services.jdbc.JDBCConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class SessionPersistentManager {
	
	/*
	 * initSessionInfo:
	 * 将sessionId 的session数据从DB中回复到内存中,
	 * 并且需要重新更新DB中session的引用计数
	 * @param sessionId
	 * @return 更新后的session id
	 * @throw Exception;在解析sessio数据时,抛出Exception
	 */
	private static String initSessionInfo(String sessionId) throws Exception {
		// A fresh instance is needed because getSessionInfos and updateSessionFlag are instance
		// methods that use the pool field.
		SessionPersistentManager sessionManager = new SessionPersistentManager();
		Object[] sessionInfo = sessionManager.getSessionInfos(sessionId);
		// getSessionInfos gives null both when no row exists and when Session_Mark is "0", so a
		// counted-down session is not revived.
		if (sessionInfo == null) {
			return null;
		}

		// sessionInfo[5] is session_type, so for a type "A" the context name is read from the key
		// "sessionCfg.sessionContextA"; with no such setting nothing is rebuilt.
		String sessionCtxName = (String) Configs.getSettings().getValueAt(
				new StringBuffer("sessionCfg.sessionContext").append(
						sessionInfo[5]).toString());
		if (sessionCtxName == null)
			return null;

		String packFmtName = (String) sessionInfo[4];
		Context sessionCtx = Context.readObject(sessionCtxName);
		if (sessionCtx == null) {
			return null;
		}

		// setValueAt fails when the field does not exist yet, and the catch then adds it; the same
		// try-then-add pattern is used for the next two fields.
		try {
			sessionCtx.getKeyedDataCollection().setValueAt(
					"dse_lastPageIdProcessed", "0");
		} catch (Exception ee) {
			sessionCtx.getKeyedDataCollection().addDataField(
					"dse_lastPageIdProcessed", "0");
		}

		// A new empty table replaces whatever the stored context definition held, so no process
		// state survives into the rebuilt session.
		Hashtable procTable = new Hashtable(6);
		try {
			sessionCtx.getKeyedDataCollection().setValueAt(
					"procInfoTable", procTable);

		} catch (Exception ee) {
			sessionCtx.getKeyedDataCollection().addDataField(
					"procInfoTable", procTable);

		}
		Hashtable ctxTable = new Hashtable(3);
		try {
			sessionCtx.setValueAt("contextTable",
					ctxTable);

		} catch (Exception ee) {
			sessionCtx.getKeyedCollection().addDataField(
					"contextTable", ctxTable);

		}

		FormatElement packer = null;
		// A blank or missing format name means no unpacking, and the context keeps only the values
		// from its definition.
		if (packFmtName != null && packFmtName.trim().length() != 0) {
			packer = FormatElement.readObject(packFmtName);
		}

		byte[] data = (byte[]) sessionInfo[3];
		// unformat fills the context fields from the chunk bytes already joined by getSessionData.
		if (packer != null && data != null && data.length != 0) {
			packer.unformat(data, sessionCtx);
		}

		// The context is registered in memory before the database reference count is raised.
		MultiChannelSessionManager.addSession(sessionId, null, sessionCtx);
		sessionManager.updateSessionFlag(sessionId);

		// The id is read back from the unpacked context under the key named by CTPKey.sessionId;
		// reestablishSession requires it to equal the requested id.
		return ((String) sessionCtx.getValueAt(((String) Configs.getSettings()
				.getValueAt("CTPKey.sessionId"))));

	}

	/*
	 * 静态封装方法:根据持久化的数据重建session
	 *@param sessionId       为空则抛出exception
	 *@param request   用于向session上下文补充请求中的必要数据
	 *@return 重建后的sessionId
	 *@throws CTEException   需要重建的session未有效存储,或者重建过程中发生异常;
	 */
	public static String reestablishSession(String sessionId,
			HttpServletRequest request) throws CTEException {
		String retSessionId = null;
		try {
			// Blank ids are rejected before any database access.
			if ((sessionId == null) || (sessionId.trim().length() == 0))
				throw new CTESessionEstablishedException(
						"session id invalid in request.");
			try {
				retSessionId = SessionPersistentManager
						.initSessionInfo(sessionId);
				// A null, blank or different restored id counts as a failed rebuild, even though
				// initSessionInfo has already run.
				if ((retSessionId == null) || (retSessionId.trim().length() == 0) || (!retSessionId.equals(sessionId)))
					throw new CTESessionEstablishedException(
							"re-establish session fail.session "
									+ " persistence invalid.");
                // Request data is added only after the restored id has been validated.
                CSReqServlet.addRequiredDataToSessionCtx(sessionId,request);
			} catch (CTESessionEstablishedException exception) {
				throw exception;
			} catch (Exception exception) {
				throw new CTESessionEstablishedException(
						"re-establish session fail.exception:"
								+ exception.getMessage());
			}
			// The logon count rises only when the whole rebuild succeeded.
			CTEConstance.logonCountPlus();
			return retSessionId;
		} catch (Exception exception1) {
			// Every failure reaches the caller as a CTEException carrying only the message text.
			throw new CTEException(exception1.getMessage());
		}

	}

	/**
	 * Taken from CTEConstance.JDBCPool when each instance is created; when it is null,
	 * getConnection returns null.
	 */
	JDBCConnectionPool pool = CTEConstance.JDBCPool;
	
	/**
	 * 创建session
	 * 
	 */
	public void addSession(String sessionId, String logon_id,
			String session_type, byte[] sessionData, String packerName)
	throws Exception {
		Connection connection = null;
		PreparedStatement pStatement = null;
		try {
			connection = getConnection();
			// A new row starts with Session_Mark 1 and start_millTime set to the current
			// milliseconds as a string; removeGarbageSessionData later compares that value
			// numerically.
			String SQLStr = "Insert into Cust_Session (Session_id,Logon_id,Session_mark,session_type,start_millTime,SessionFmtName)"
				+ " values (?, ?, ?, ?,?,?)";

			pStatement = connection
			.prepareStatement(SQLStr);
			pStatement.setString(1, sessionId);
			pStatement.setString(2, logon_id);
			pStatement.setInt(3, 1);// Session_Mark
			pStatement.setString(4, session_type);
			pStatement.setString(5, String.valueOf(System
					.currentTimeMillis()));
			pStatement.setString(6, packerName);
			pStatement.execute();
			// The chunks are written on the same connection, so the row and its data commit or
			// roll back together.
			updateSessionData(connection, sessionId, sessionData);

			connection.commit();
			pStatement.close();
			releaseConnection(connection);

		} catch (Exception e) {
			try {
				pStatement.close();
			} catch (Exception e1) {
			}
			try {
				connection.rollback();
			} catch (Exception e1) {
			}
			releaseConnection(connection);
			handleException("addSession("+sessionId+","+logon_id+","+session_type+") " +
					",db connection:"+connection, e);
		}
	}

	/**
	 * Create a connection.
	 * 
	 * @exception	TranFailException
	 * @return	Connection
	 * 
	 */
	private Connection getConnection() throws TranFailException {
		String resourceName = null;
		try {
			// When the lookup fails, resourceName stays null and is passed to the pool as it is.
			resourceName = (String) Configs.getSettings().getValueAt("SessionManagerJDBCResourceName");
		}
		catch (Exception e) {}
		// With no pool the caller gets null; its prepareStatement call then fails inside its own
		// try block.
		if (pool != null) {
			return pool.getConnection(resourceName);
		}
		else {
			return null;
		}
	}

	/**
	 * 返回客户类型
	 * 
	 * @param  sessionId session id
	 * 
	 */
	public String getNetType(String sessionId) throws TranFailException {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			String retStr = null;
			connection = getConnection();
			// Only the first matching row is read; with no row the result is null.
			String strSQL = "Select Cust_Type from Cust_Session where session_Id=?";
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, sessionId);
			ResultSet rest = statement.executeQuery();
			if (rest.next()) {
				retStr = rest.getString("Cust_Type");
			}
			rest.close();
			statement.close();
			releaseConnection(connection);
			return retStr;
		} catch (Exception e) {
			Trace.trace("Exception in SessionManager.getNetType(): "
					+ e.getMessage());
			try {
				if (statement != null) {
					statement.close();
				}
			} catch (Exception e1) {
			}
			releaseConnection(connection);
			throw new TranFailException("ECC00002",
					"SessionManager.getSessionData(String)", e.getMessage(),
					CTEConstance.getExceptionStackMsg(e));
		}

	}

	/**
	 * 返回对应的session数据
	 * 
	 */
	public byte[] getSessionData(String sessionId) throws TranFailException {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			byte[] redata = null;
			connection = getConnection();
			// Ascending order_id puts the chunks back in the order updateSessionData wrote them.
			String strSQL = "Select Session_Data from Cust_Session_data where session_Id= ?"
				+ " order by order_id asc";
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, sessionId);
			ResultSet rest = statement.executeQuery();

			// 按order_id顺序拼接分段存储的数据
			while (rest.next()) {
				byte[] aByte = rest.getBytes("session_data");
				// The first chunk is used as it is, and each later chunk is appended to a newly
				// allocated array; chunks of 512 and 100 bytes give 612 bytes. With no rows the
				// result is null.
				if (redata == null) {
					redata = aByte;
				} else {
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
			try {
				statement.close();
			} catch (Exception e1) {
			}
			releaseConnection(connection);
			throw new TranFailException("ECC00002",
					"SessionManager.getSessionData(String)", e.getMessage(),
					CTEConstance.getExceptionStackMsg(e));
		}
	}

	/**
	 * 获取所有的session信息;
	 * session_mark为0时返回null
	 */
	public Object[] getSessionInfos(String sessionId) throws Exception {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			Object[] retStr = null;
			connection = getConnection();
			// The returned array is laid out as 0 id, 1 logon, 2 mark as text, 3 joined data, 4
			// format name, 5 session type.
			String strSQL = "Select session_id, logon_id, session_mark, sessionFmtName,session_type from cust_session where session_id = ?";
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, sessionId);

			ResultSet rest = statement.executeQuery();
			if (rest.next()) {
				retStr = new Object[6];
				retStr[0] = rest.getString("session_id");
				retStr[1] = rest.getString("logon_id");
				retStr[2] = rest.getString("session_mark");
				// getSessionData borrows a second pooled connection while this one is still open.
				retStr[3] = getSessionData(sessionId);
				retStr[4] = rest.getString("sessionFmtName");
				retStr[5] = rest.getString("session_type");

			}
			rest.close();
			statement.close();
			releaseConnection(connection);
			if (retStr != null) {
				// A mark of "0" means the session was released, so the caller gets null just as
				// for a missing row.
				if (((String) retStr[2]).trim().equals("0"))
					return null;
			}
			return retStr;
		} catch (Exception e) {
			try {
				statement.close();
			} catch (Exception e1) {
			}
			releaseConnection(connection);
			handleException("getSessionInfos(String)", e);
			// handleException always throws, so this return only satisfies the compiler.
			return null;
		}
	}

	/**
	 * Trace an exception and rethrow it.
	 * 
	 * @param	s_rMesg	message prefix
	 * @param	e	the exception
	 * 
	 * @return	void
	 */
	private void handleException(String s_rMesg, Exception e) throws Exception {
		Trace.trace("Exception from SessionManager." + s_rMesg + ": "
				+ e.getMessage());
		// Rethrowing the same exception object keeps its type and stack for the caller.
		throw e;
	}

	/**
	 * 重建session的时候,需要将引用计数加1
	 * 
	 * flag+1
	 * 
	 */
	public void updateSessionFlag(String sessionId) throws Exception {
		Connection connection = null;

		PreparedStatement statement = null;
		try {
			// The mark is incremented inside the statement itself, so no prior read of the count
			// is needed.
			String strSQL = "UPDATE Cust_Session set "
				+ "Session_Mark = Session_Mark + 1 "
				+ "where Session_Id = ?";
			connection = getConnection();
			statement = connection.prepareStatement(strSQL);
			statement.setString(1, sessionId);
			statement.execute();
			connection.commit();
			statement.close();
			releaseConnection(connection);
		} catch (Exception e) {
			try {
				statement.close();
			} catch (Exception e1) {
			}
			releaseConnection(connection);
			handleException("updateSessionFlag(String sessionId) ", e);
		}
	}

	private void releaseConnection(Connection connection) {
		String resourceName = null;
		try {
			// Failures are only traced, so cleanup paths can call this even with a null connection
			// without raising a second exception.
			resourceName = (String) Configs.getSettings().getValueAt("SessionManagerJDBCResourceName");
			pool.releaseConnection(resourceName, connection);
		}
		catch (Exception e) {
			Trace.trace("Exception from SessionManager.releaseConnection(): "
					+ e);
		}
	}

	/**
	 * 执行以sessionId为唯一参数的更新语句
	 */
	private void executeUpdateForSession(Connection connection, String strSQL,
			String sessionId) throws Exception {
		// The finally block closes the statement even when the update fails; the exception still
		// reaches the caller, which rolls back.
		PreparedStatement pStatement = connection.prepareStatement(strSQL);
		try {
			pStatement.setString(1, sessionId);
			pStatement.executeUpdate();
		} finally {
			pStatement.close();
		}
	}

	/**
	 * 删除超过指定时间的session数据
	 * 
	 * @param intrv 单位小时
	 */
	public void removeGarbageSessionData(int intrv) throws Exception {
		// isExistSessionPersistent is true when persistence is switched off, so cleanup runs only
		// when persistence is enabled.
		if (!isExistSessionPersistent()) {
			Connection connection = null;
			Statement statement = null;
			PreparedStatement pst = null;
			PreparedStatement pst1 = null;
			PreparedStatement pst2 = null;
			PreparedStatement pst3 = null;
			
			try {
				// Hours are converted to milliseconds in long arithmetic; for intrv 2 the cutoff
				// is the current time minus 7,200,000.
				long off = System.currentTimeMillis() - intrv * 3600000L;
				Vector tmpV = new Vector(1);
                String sel = "select session_id from cust_session where "
                    + "to_Number(Start_Milltime) < " + off;
				connection = getConnection();
				statement = connection.createStatement();
				ResultSet rest = statement.executeQuery(sel);
                
				while (rest.next()) {
					tmpV.addElement(rest.getString("session_id"));
				}
				rest.close();
                
				// The delete statements are prepared only when there are candidates, so pst stays
				// null otherwise; the check before closing relies on this.
				if (tmpV.size() > 0) {
					String preStrSQL;
					preStrSQL = "delete from cust_session_data where session_id=?";
					pst = connection.prepareStatement(preStrSQL);
					preStrSQL = "delete from cust_session where session_id=?";
					pst1 = connection.prepareStatement(preStrSQL);
					preStrSQL = "delete from OperationData_data where SessionID=?" ;
					pst2 = connection.prepareStatement(preStrSQL);
                    preStrSQL = "Delete from OperationData where SessionID = ?" ;
                    pst3 = connection.prepareStatement(preStrSQL);
				}
                
				for (int i = 0; i < tmpV.size(); i++) {
					String sessionId = (String) tmpV.elementAt(i);
					// A failure for one session is swallowed so the rest are still attempted; all
					// deletes commit together afterwards.
					try {
						pst.setString(1, sessionId);
						pst.execute();
                        
						pst1.setString(1, sessionId);
						pst1.execute();
                        
						pst2.setString(1, sessionId);
						pst2.execute();
                        
                        pst3.setString(1, sessionId);
						pst3.execute();
                        
					} catch (Exception e) {
					}
				}
                
				connection.commit();
				statement.close();
				if (pst != null) {
					pst.close();
					pst1.close();
					pst2.close();
					pst3.close();
				}
				releaseConnection(connection);
			} catch (Exception e) {
				try {
					statement.close();
				} catch (Exception e1) {
				}
				// All four closes share one try, so when the first statement is null the rest are
				// skipped.
				try {
					pst.close();
					pst1.close();
					pst2.close();
					pst3.close();
				} catch (Exception e1) {
				}
				try {
					connection.rollback();
				} catch (Exception e1) {
				}
				releaseConnection(connection);
				handleException("removceGarbageSessionData(int) ", e);
			}
		}
	}

	/**
	 * The method removes a session and its related data from the database.
	 * 
	 * @param	String	session identifier
	 * 
	 * @return	void
	 */
	public void removeSession(String sessionId)
	throws Exception {

		Connection connection = null;
		String strSQL = "";
		try {
			connection = getConnection();

			// Chunk data goes before the session row and then the operation tables, all in one
			// transaction committed at the end.
			strSQL = "Delete from cust_session_data where session_id=?";
			executeUpdateForSession(connection, strSQL, sessionId);

			strSQL = "Delete from cust_session where session_id=?";
			executeUpdateForSession(connection, strSQL, sessionId);

            strSQL = "delete from OperationData_data where SessionID=?";
            executeUpdateForSession(connection, strSQL, sessionId);
            
            strSQL ="Delete from OperationData where SessionID = ?";
            executeUpdateForSession(connection, strSQL, sessionId);
			connection.commit();

			releaseConnection(connection);
		} catch (Exception e) {
			try {
				connection.rollback();
			} catch (Exception e1) {
			}
			releaseConnection(connection);
			handleException("removeSession(String) SQLStr =" + strSQL, e);
		}
	}

	/**
	 * Affects only the in-memory session registry and context tree, never the database, and it
	 * never throws.
	 */
	public static void removeSessionEntry(String sessionId) {
		try {
		// The context is fetched before the entry is removed from the manager.
		Context sessionCtx = MultiChannelSessionManager
				.getCurrentContextForSession(sessionId);
		MultiChannelSessionManager.removeSession(sessionId);
		if (sessionCtx != null) {
				try {
			// When pruning fails, the context is at least detached from its parent's children so
			// it is no longer reachable through the parent.
			sessionCtx.prune();
								} catch (Exception e) {
									Trace
											.trace("Warrning: some problems in SessionManager.removeSessionEnty(SID:"
													+ sessionId
													+ ");"
													+ "Exception:" + e);
									Context parent = sessionCtx.getParent();
									Vector childs = parent.getChildren();
									childs.removeElement(sessionCtx);

								}
							}
						} catch (Exception ee) {
							Trace
									.trace("Warrning: SessionManager.removeSessionEnty(SID:"
											+ sessionId + "),**failure!!**;" +
											"Exception:" + ee);
						}
	}

	/**
	 * session超时:持久化且不使用Cookie时,数据库中的引用计数减1,
	 * 计数为0时同时删除session的相关数据。
	 */
	public void sessionTimeOut(String sessionId) throws Exception {
		// The database count is lowered only for persistent sessions that do not use cookies;
		// otherwise only the in-memory entry is dropped.
		if ((isSessionPersistent(sessionId, null))
				&& (!usingCookies(sessionId, null))) {

			Connection connection = null;
			PreparedStatement statement = null;
			try {

				// The in-memory entry is removed before any database work, so it is gone even if
				// the update below fails.
				removeSessionEntry(sessionId);
				String strSQL = "UPDATE Cust_Session set "
					+ "Session_Mark = Session_Mark - 1 "
					+ "where Session_Id = ?";
				connection = getConnection();
				executeUpdateForSession(connection, strSQL, sessionId);
				// The in-memory logon count drops as soon as the decrement runs, before the
				// commit.
				CTEConstance.logonCount--;

				strSQL = "Select Session_Mark from Cust_Session where session_Id=?";
				statement = connection.prepareStatement(strSQL);
				statement.setString(1, sessionId);
				ResultSet rest = statement.executeQuery();
				if (rest.next()) {
					int mark = rest.getInt("Session_Mark");
					// A session created once (mark 1) and rebuilt once (mark 2) keeps its rows
					// after the first timeout (mark 1) and loses them after the second (mark 0).
					if (mark == 0) {
						strSQL = "Delete from cust_session_data where session_id=?";
						executeUpdateForSession(connection, strSQL, sessionId);

						strSQL = "Delete from cust_session where session_id=?";
						executeUpdateForSession(connection, strSQL, sessionId);
                        strSQL = "delete from OperationData_data where SessionID=?";
                        executeUpdateForSession(connection, strSQL, sessionId);
                        
                        strSQL ="Delete from OperationData where SessionID = ?";
                        executeUpdateForSession(connection, strSQL, sessionId);
					}
				}

				// The deletes and the decrement commit as one unit; the result set and statement
				// are closed after the commit.
				connection.commit();
				rest.close();
				statement.close();
				releaseConnection(connection);
			} catch (Exception e) {
				try {
					statement.close();
				} catch (Exception e1) {
				}
				try {
					connection.rollback();
				} catch (Exception e1) {
				}
				releaseConnection(connection);
				                
				handleException("sessionTimeOut(string) ", e);
			}
		
		} else {
			removeSessionEntry(sessionId);
		}
	}

	/**
	 * 更新session数据
	 * 
	 * @param sessionId
	 *            , sessionData, fmtName 打包格式名
	 * 
	 *  
	 */
	public void updateSessionData(String sessionId, byte[] sessionData,
			String fmtName) throws TranFailException {
		Connection connection = null;
		PreparedStatement pStatement = null;
		try {
			connection = getConnection();

			// The format name is changed before the chunks are rewritten, and both commit
			// together.
			String SQLStr = "update Cust_session "
				+ "set SessionFmtName=? "
				+ " where session_id = ?";

			pStatement = connection
			.prepareStatement(SQLStr);
			pStatement.setString(1, fmtName);
			pStatement.setString(2, sessionId);
			pStatement.execute();

			pStatement.close();

			updateSessionData(connection, sessionId, sessionData);
			connection.commit();
			releaseConnection(connection);
		} catch (Exception e) {
			try {
				pStatement.close();
			} catch (Exception e1) {
			}
			try {
				connection.rollback();
			} catch (Exception e1) {
			}
			releaseConnection(connection);
			// Any failure, including in the chunk rewrite, is rolled back and reported as a
			// TranFailException.
			throw new TranFailException("ECC00003",
					"SessionInfoManager.pdateSessionData(String sessionId,byte[] sessionData,String fmtName)",
					e.getMessage(), CTEConstance.getExceptionStackMsg(e));
		}
	}

	/**
	 * 更新session类型
	 * 	  
     */
	public void updateSessionType(String sessionId, String sessionType)
	throws Exception {
        
		Connection connection = null;
		PreparedStatement pStatement = null;
		try {
			connection = getConnection();
			// Only Session_Type changes; the mark and the data stay as they are.
			String SQLStr = "update Cust_session set Session_Type = ? "
				+ "where session_id = ?";
			pStatement = connection
			.prepareStatement(SQLStr);
			pStatement.setString(1, sessionType);
			pStatement.setString(2, sessionId);
			pStatement.execute();
			pStatement.close();
			connection.commit();
			releaseConnection(connection);
		} catch (Exception e) {
			try {
				pStatement.close();
				connection.rollback();
			} catch (Exception ee) {
				handleException(
						"CustSessionInfoManager.updateSessionType(String, String)",
						ee);
			}
			releaseConnection(connection);
			handleException(
					"CustSessionInfoManager.updateSessionType(String, String)",
					e);
		}
	}

	/*
	 * 按网络类型读取配置sessionCfg.sessionPersistent<netType>
	 */
	public static boolean isSessionPersistent(String sessionId, String nt) {
		try {
			String netType = "";
			try {
				// With nt null, the network type is read from the session context under the key
				// named by CTPKey.systemId; any failure leaves it "", giving the key
				// "sessionCfg.sessionPersistent".
				if (nt == null) {
					netType = (String) MultiChannelSessionManager
							.getCurrentContextForSession(sessionId).getValueAt(
									((String) Configs.getSettings().getValueAt(
											"CTPKey.systemId")));
				} else {
					netType = nt;
				}
			} catch (Exception e) {

			}
			// For network type "B" this reads "sessionCfg.sessionPersistentB".
			String perStr = (String) Configs.getSettings().getValueAt(
					new StringBuffer("sessionCfg.sessionPersistent").append(
							netType).toString());
			// Only the exact, case-sensitive text "true" enables persistence; a missing setting
			// gives false.
			if ((perStr != null) && (perStr.equals("true"))) {
				return true;
			}
		} catch (Exception e) {
			Trace.trace(e);
		}

		return false;
	}

	/**
	 * @param sessionId 可为null
	 * @param nt 网络类别,为null时从session上下文中获取
	 * @return 静态配置
	 */
	public static boolean usingCookies(String sessionId, String nt) {
		try {
			String netType = "";
			// A null id is replaced by "" before the context lookup.
			if (sessionId == null) {
				sessionId = "";
			}
			try {
				if (nt == null) {
					netType = (String) MultiChannelSessionManager
							.getCurrentContextForSession(sessionId).getValueAt(
									((String) Configs.getSettings().getValueAt(
											"CTPKey.systemId")));
				} else {
					netType = nt;
				}
			} catch (Exception e) {

			}
			// Unlike the persistence check, this comparison ignores case; a missing setting throws
			// a NullPointerException here, which is caught and gives false.
			return ((String) Configs.getSettings().getValueAt(
					new StringBuffer("sessionCfg.cookies").append(netType)
							.toString())).equalsIgnoreCase("true");
		} catch (Exception e) {
		}
		return false;
	}

	/*
	 * 按网络类型读取配置sessionCfg.sessionAffinity<netType>
	 */
	public static boolean isSessionAffinity(String sessionId, String nt) {
		try {
			String netType = "";
			try {
				if (nt == null) {
					netType = (String) MultiChannelSessionManager
							.getCurrentContextForSession(sessionId).getValueAt(
									((String) Configs.getSettings().getValueAt(
											"CTPKey.systemId")));
				} else {
					netType = nt;
				}
			} catch (Exception e) {

			}

			// Reads "sessionCfg.sessionAffinity" plus the network type, which is resolved the same
			// way as in isSessionPersistent.
			String perStr = (String) Configs.getSettings().getValueAt(
					new StringBuffer("sessionCfg.sessionAffinity").append(
							netType).toString());
			if ((perStr != null) && (perStr.equals("true"))) {
				return true;
			}
		} catch (Exception e) {
			Trace.trace(e);
		}

		return false;
	}

	/**
	 * 当整个工程不支持Session持久化时,返回true
	 */
	public static boolean isExistSessionPersistent() {
		try {
			String noSessionPer = (String) Configs.getSettings().getValueAt(
					"noSessionPersistent");
			// A true result means persistence is disabled for the whole application, so callers
			// test for false before using the database.
			if ((noSessionPer != null) && (noSessionPer.equals("true"))) {
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	/*
	 * 删除原有数据后,按每段512字节分段写入session数据
	 */
	private void updateSessionData(Connection connection, String sessionId,
			byte[] sessionData) throws TranFailException {
		PreparedStatement pStatement = null;
		PreparedStatement pStatement1 = null;

		try {
			// Old chunks are deleted first, so a shorter new payload leaves no stale chunks
			// behind.
			String delStr = "delete from cust_session_data where session_id=?";
			String updateStr = "insert into Cust_session_data (order_id,Session_Data,session_id) values (?,?,?)";

			pStatement = connection.prepareStatement(delStr);
			pStatement.setString(1, sessionId);
			pStatement.execute();
			pStatement.close();

			pStatement1 = connection.prepareStatement(updateStr);

			int btaNum = 512;
			byte[] aByte = null;
			int pos = 0;
			int cnt = 0;
			// Null or empty data writes no chunks, and getSessionData then returns null.
			if (sessionData != null && sessionData.length != 0) {
				// For 1300 bytes the loop writes 512 bytes as order 1 and 512 as order 2; at pos
				// 1024, 1024+512 reaches the length, so the last 276 bytes become order 3. Exactly
				// 512 bytes take the single-chunk branch.
				if (sessionData.length > btaNum) {
					while (true) {
						aByte = null;

						if ((pos + btaNum) >= sessionData.length) {
							aByte = new byte[sessionData.length - pos];
							System.arraycopy(sessionData, pos, aByte, 0, aByte.length);
							cnt++;
							pStatement1.setInt(1, cnt);
							pStatement1.setBytes(2, aByte);
							pStatement1.setString(3, sessionId);
							pStatement1.execute();
							// The statement is closed again after the branch; closing a JDBC
							// statement that is already closed has no effect.
							pStatement1.close();
							break;
						} else {
							aByte = new byte[btaNum];
							System.arraycopy(sessionData, pos, aByte, 0, btaNum);
							pos += btaNum;
							cnt++;
							pStatement1.setInt(1, cnt);
							pStatement1.setBytes(2, aByte);
							pStatement1.setString(3, sessionId);
							pStatement1.execute();
						}
					}
				} else {
					cnt++;
					pStatement1.setInt(1, cnt);
					pStatement1.setBytes(2, sessionData);
					pStatement1.setString(3, sessionId);
					pStatement1.execute();
				}
			}

			pStatement1.close();
		} catch (Exception e) {
			// The exception is wrapped and the caller's catch rolls back the whole transaction,
			// including the delete above.
			throw new TranFailException("ECC00003",
					"SessionInfoManager.updateSessionData(String sessionId, byte[] sessionData)",
					e.getMessage(), CTEConstance.getExceptionStackMsg(e));
		}
	}
    
}
