/*
 * Calls a stored procedure over JDBC, reading input and in/out values by name from a Context or
 * KeyedCollection and writing returned result sets and out values back into it. The two-argument
 * executeProcedure methods take the resource name from the define and delegate to the
 * three-argument ones. Those borrow a connection through the private getConnection and build a
 * JDBC call escape with one placeholder per input and per result. They then bind values, execute,
 * copy result sets into IndexedCollections and read the out parameters. Connections come from the
 * shared pool held in CTEConstance.JDBCPool, which must be registered before any call, and each
 * path closes the statement and releases the connection it obtained.
 */
package com.obmerex.cte.services.jdbc;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.TranFailException;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * 为与 Sybase数据库通讯的数据库操作定义的服务。
 * 完全由对数据库操作需要的参数驱动完成操作。
 */
public class ProcedureAccessServiceForSybase extends Service{

	/**
	 * ProcedureAccessServiceForSybase 构造函数。
	 */
	public ProcedureAccessServiceForSybase() {
		super();
	}

	/**
	 * ProcedureAccessServiceForSybase 构造函数。
	 * @param Servicename 服务的名字。
	 */
	public ProcedureAccessServiceForSybase(String Servicename) throws IOException {
		super(Servicename);
	}

	/**
	 * 根据给出的数据库操作的描述，执行相应的数据库操作(用JDBC实现)，
	 * 并将处理结果赋给传入的上下文 (Context)。
	 * @param procedureDefine 调用存储过程的定义。
	 * @param aContext 需要存取数据的上下文。
	 * @return 调用存储过程的返回码。
	 * @exception TranFailException 如果交易处理失败，则抛出此异常。
	 */
	public int executeProcedure(JDBCProcedureDefine procedureDefine, Context aContext) throws TranFailException {
		// The resource name stored in the define selects which pooled data source is used.
		String jdbcName = procedureDefine.getDBResourceName();
		return executeProcedure(jdbcName, procedureDefine, aContext);
	}

	/**
	 * 根据给出的数据库操作的描述，执行相应的数据库操作(用JDBC实现)，
	 * 并将处理结果赋给传入的键值集合。
	 * @param procedureDefine 调用存储过程的定义。
	 * @param kColl 需要存取数据的键值集合。
	 * @return 调用存储过程的返回码。
	 * @exception TranFailException 如果交易处理失败，则抛出此异常。
	 */
	public int executeProcedure(JDBCProcedureDefine procedureDefine, KeyedCollection kColl) throws TranFailException {
		String jdbcName = procedureDefine.getDBResourceName();
		return executeProcedure(jdbcName, procedureDefine, kColl);
	}

	/**
	 * 根据给出的数据库操作的描述，执行相应的数据库操作(用JDBC实现)，
	 * 并将处理结果赋给传入的上下文 (Context)。
	 * @param name 数据库操作所用的资源名字。
	 * @param define 数据操作的描述。
	 * @param context 需要存取数据的上下文。
	 * @return 调用存储过程的返回码。
	 * @exception TranFailException 如果交易处理失败，则抛出此异常。
	 */
	public int executeProcedure(String name, JDBCProcedureDefine define, Context context) throws TranFailException{
		Connection dbConnection = null;
		CallableStatement stmt = null;
		String retCode = "-1";
		try {
			// Returns null when no pool is registered; the following prepareCall then fails and is
			// reported as a TranFailException.
			dbConnection = getConnection(name);
			String procedureName = define.getProcedureName();
			// Builds the JDBC escape syntax; for example, two inputs and one result give "{ call p
			// (?, ?, ?, " before the trailing comma is removed.
			StringBuffer param = new StringBuffer(new StringBuffer("{ call ").append(procedureName).append(" (").toString());
			Vector inParams = define.getInputs();
			for( int i = 0 ; i < inParams.size() ; i++ ) {
				param = param.append("?, ");
			}
			Vector results = define.getResults();
			for( int i = 0 ; i < results.size() ; i++ ) {
				param = param.append("?, ");
			}
			// The second-to-last character is the comma of the final "?, ", and blanking it makes
			// the call end "?  ) }". With no parameters that character is the space after the
			// name, so the text stays "{ call p () }".
			int len = param.length();
			if( param.charAt(len-2) == ',') {
				param.setCharAt(len-2,' ');
			}
			param = param.append(") }");

  			stmt = dbConnection.prepareCall(param.toString());
			// Result parameters follow the inputs, so with two inputs the first out parameter is
			// index 3. Each one is registered as LONGVARCHAR and read back as a string.
			int outIdx = inParams.size() + 1;
			for( int i = 0 ; i < results.size() ; i++ ) {
				stmt.registerOutParameter(outIdx++, java.sql.Types.LONGVARCHAR);
			}

			// Null, blank or literal "null" input values are sent as SQL NULL, and other values
			// are trimmed first. Input values must be Strings, or the cast fails.
			for (int i = 0 ; i < inParams.size() ; i++) {
				String aParam = (String) context.getValueAt((String)inParams.elementAt(i));
				if( aParam == null || aParam.trim().equals("") || aParam.trim().equals("null") ) {
					stmt.setNull(1+i,java.sql.Types.LONGVARCHAR);
				} else {
					stmt.setString(1+i,aParam.trim());
				}
			}
			// Result parameters are also bound as inputs, so each acts as in/out: its current
			// value is trimmed and sent in, or an empty string when the value is absent.
			for( int i = inParams.size() , j = 0; i < (inParams.size() + results.size()) ; i++ , j++) {
				String aParam = (String) context.getValueAt((String)results.elementAt(j));
				if( aParam == null ) aParam = "";
				stmt.setString(1+i, aParam.trim());
			}
			stmt.execute();

			// 获取存储过程返回结果集，并赋给Context
			Vector resultSets = define.getResultSets();
			// Each ResultSetDefine is consumed in order by the next result that is a ResultSet,
			// and update counts between them are skipped. The first pass reads the current result
			// left by execute, and later passes advance with getMoreResults. The loop stops when
			// JDBC reports no more results (false with update count -1) or when every define has
			// been used.
			if (resultSets.size() > 0) {
				boolean isFirst = true;
				int curRsIdx = 0;
				do {
					if( !isFirst ) {
						try {
							if( !stmt.getMoreResults() && stmt.getUpdateCount() < 0) {
								break;
							}
						} catch(SQLException se) {
							throw se;
						}
					} else {
						isFirst = false;
					}
					ResultSet rset = stmt.getResultSet();
					if(rset != null) {
						ResultSetDefine rsDefine = (ResultSetDefine) resultSets.elementAt(curRsIdx++);
						String iCollName = rsDefine.getICollName();
						boolean isAppend = rsDefine.getIsAppend();
						Vector resultSetParam = rsDefine.getParams();
						// The target IndexedCollection must already exist in the context under
						// iCollName.
						IndexedCollection iColl = (IndexedCollection) context.getElementAt(iCollName);
						KeyedCollection kColl = null;
						// A row template is needed for cloning. It is the first existing element,
						// or, when the collection is empty, element 0 of the collection definition
						// read through DataElement.readObject. That definition is looked up first
						// inside the definition of the context's keyed collection and otherwise by
						// iCollName alone.
						if(iColl.size() > 0 ) {
							kColl = (KeyedCollection) iColl.getElementAt(0);
						} else {
							String kName = context.getKeyedCollection().getName();
							KeyedCollection kc = (KeyedCollection) DataElement.readObject(kName);
							IndexedCollection ic = null;
							try {
								ic = (IndexedCollection) kc.getElementAt(iCollName);
							} catch( Exception ee ){
								ic = (IndexedCollection) DataElement.readObject(iCollName);
							}
							kColl = (KeyedCollection) ic.getElementAt(0);
						}
						// Without append, existing rows are dropped, so idx is never below the
						// size and every row below becomes a fresh clone added at the end.
						if( !isAppend ) {
							iColl.removeAll();
						}

						int idx = 0;
						// Each new row is cloned from the last collection used, starting with the
						// template; with append the clones go after any existing rows.
						while(rset.next()) {
							if(isAppend || idx >= iColl.size()) {
								kColl = (KeyedCollection) kColl.clone();
								iColl.addElement( kColl );
							} else {
								kColl = (KeyedCollection) iColl.getElementAt(idx);
							}

							// Columns map by position: the i-th name in the define receives column
							// i, read as a string, and columns beyond the listed names are
							// ignored.
							for( int i = 1 ; i <= resultSetParam.size() ; i++ ) {
								String dataName = (String) resultSetParam.elementAt(i-1);
								kColl.setValueAt(dataName, rset.getString(i));
							}

							idx++;
						}
						if( !isAppend && idx == 0) {
							iColl.removeAll();
						}
						rset.close();
					}
				} while( curRsIdx < resultSets.size());
			}

			// The first result parameter carries the procedure's return code. Parsing it before
			// copying means a non-numeric code aborts with a TranFailException and no out value is
			// written to the context.
			outIdx = inParams.size() + 1;
			retCode = stmt.getString(outIdx);
			Integer.parseInt(retCode);
			// Every result parameter, the return code included, is copied back under its own name.
			for( int i = 0 ; i < results.size() ; i++ ) {
				String paramName = (String)results.elementAt(i);
				String value = stmt.getString(outIdx++);
				context.setValueAt(paramName, value);
			}

			return Integer.parseInt(retCode);
		} catch (TranFailException e) {
        	throw e;
        } catch (Exception e) {
			throw new TranFailException("ProcedureAccessService001",
				"ProcedureAccessServiceForSybase.executeProcedure(aContext)", e.getMessage(),
				CTEConstance.getExceptionStackMsg(e));
		} finally {
			// Cleanup errors are swallowed so they cannot replace the method's result or
			// exception, and the connection is released only if one was obtained.
			try {
				if (stmt != null) stmt.close();
			} catch (Exception ee) {}
			if (dbConnection != null) {
				try {
					releaseConnection(name, dbConnection);
				} catch (Exception ee) {}
			}
		}
	}

	/**
	 * 根据给出的数据库操作的描述，执行相应的数据库操作(用JDBC实现)，
	 * 并将处理结果赋给传入的键值集合。
	 * @param name 数据库操作所用的资源名字。
	 * @param define 数据操作的描述。
	 * @param kColl 需要存取数据的键值集合。
	 * @return 调用存储过程的返回码。
	 * @exception TranFailException 如果交易处理失败，则抛出此异常。
	 */
	public int executeProcedure(String name, JDBCProcedureDefine define, KeyedCollection kColl) throws TranFailException{
		// Follows the same steps as the Context variant, but inputs, templates and outputs use the
		// given KeyedCollection. The template definition is looked up under kColl's own name, and
		// rows are filled through tmpKColl so kColl keeps referring to the caller's collection.
		Connection dbConnection = null;
		CallableStatement stmt = null;
		String retCode = "-1";
		try {
			dbConnection = getConnection(name);
			String procedureName = define.getProcedureName();
			StringBuffer param = new StringBuffer(new StringBuffer("{ call ").append(procedureName).append(" (").toString());
			Vector inParams = define.getInputs();
			for( int i = 0 ; i < inParams.size() ; i++ ) {
				param = param.append("?, ");
			}
			Vector results = define.getResults();
			for( int i = 0 ; i < results.size() ; i++ ) {
				param = param.append("?, ");
			}
			int len = param.length();
			if( param.charAt(len-2) == ',') {
				param.setCharAt(len-2,' ');
			}
			param = param.append(") }");

  			stmt = dbConnection.prepareCall(param.toString());
			int outIdx = inParams.size() + 1;
			for( int i = 0 ; i < results.size() ; i++ ) {
				stmt.registerOutParameter(outIdx++, java.sql.Types.LONGVARCHAR);
			}

			for (int i = 0 ; i < inParams.size() ; i++) {
				String aParam = (String) kColl.getValueAt((String)inParams.elementAt(i));
				if( aParam == null || aParam.trim().equals("") || aParam.trim().equals("null") ) {
					stmt.setNull(1+i,java.sql.Types.LONGVARCHAR);
				} else {
					stmt.setString(1+i,aParam.trim());
				}
			}
			for( int i = inParams.size() , j = 0; i < (inParams.size() + results.size()) ; i++ , j++) {
				String aParam = (String) kColl.getValueAt((String)results.elementAt(j));
				if( aParam == null ) aParam = "";
				stmt.setString(1+i, aParam.trim());
			}
			stmt.execute();

			// 获取存储过程返回结果集，并赋给KeyedCollection
			Vector resultSets = define.getResultSets();
			if (resultSets.size() > 0) {
				boolean isFirst = true;
				int curRsIdx = 0;
				do {
					if( !isFirst ) {
						try {
							if( !stmt.getMoreResults() && stmt.getUpdateCount() < 0) {
								break;
							}
						} catch(SQLException se) {
							throw se;
						}
					} else {
						isFirst = false;
					}
					ResultSet rset = stmt.getResultSet();
					if(rset != null) {
						ResultSetDefine rsDefine = (ResultSetDefine) resultSets.elementAt(curRsIdx++);
						String iCollName = rsDefine.getICollName();
						boolean isAppend = rsDefine.getIsAppend();
						Vector resultSetParam = rsDefine.getParams();
						// The IndexedCollection must already be an element of kColl.
						IndexedCollection iColl = (IndexedCollection) kColl.getElementAt(iCollName);
						KeyedCollection tmpKColl = null;
						if(iColl.size() > 0 ) {
							tmpKColl = (KeyedCollection) iColl.getElementAt(0);
						} else {
							String kName = kColl.getName();
							KeyedCollection kc = (KeyedCollection) DataElement.readObject(kName);
							IndexedCollection ic = null;
							try {
								ic = (IndexedCollection) kc.getElementAt(iCollName);
							} catch( Exception ee ){
								ic = (IndexedCollection) DataElement.readObject(iCollName);
							}
							tmpKColl = (KeyedCollection) ic.getElementAt(0);
						}
						if( !isAppend ) {
							iColl.removeAll();
						}

						int idx = 0;
						while(rset.next()) {
							if(isAppend || idx >= iColl.size()) {
								tmpKColl = (KeyedCollection) tmpKColl.clone();
								iColl.addElement( tmpKColl );
							} else {
								tmpKColl = (KeyedCollection) iColl.getElementAt(idx);
							}

							for( int i = 1 ; i <= resultSetParam.size() ; i++ ) {
								String dataName = (String) resultSetParam.elementAt(i-1);
								tmpKColl.setValueAt(dataName, rset.getString(i));
							}

							idx++;
						}
						if( !isAppend && idx == 0) {
							iColl.removeAll();
						}
						rset.close();
					}
				} while( curRsIdx < resultSets.size());
			}

			// As in the Context variant, a non-numeric return code aborts before any out value is
			// written into kColl.
			outIdx = inParams.size() + 1;
			retCode = stmt.getString(outIdx);
			Integer.parseInt(retCode);
			for( int i = 0 ; i < results.size() ; i++ ) {
				String paramName = (String)results.elementAt(i);
				String value = stmt.getString(outIdx++);
				kColl.setValueAt(paramName, value);
			}

			return Integer.parseInt(retCode);
		} catch (TranFailException e) {
        	throw e;
        } catch (Exception e) {
			throw new TranFailException("ProcedureAccessService001",
				"ProcedureAccessServiceForSybase.executeProcedure(aKColl)", e.getMessage(),
				CTEConstance.getExceptionStackMsg(e));
		} finally {
			try {
				if (stmt != null) stmt.close();
			} catch (Exception ee) {}
			if (dbConnection != null) {
				try {
					releaseConnection(name, dbConnection);
				} catch (Exception ee) {}
			}
		}
	}

	/**
	 * 获取JDBC连接。
	 * @exception TranFailException 如果交易处理失败，则抛出此异常。
	 */
	private Connection getConnection(String name)
			throws TranFailException {
		// Delegates to the pool registered in CTEConstance.JDBCPool, such as
		// WasJDBCConnectionPoolService after its persistentFrom, and returns null when none is
		// registered.
		JDBCConnectionPool pool = CTEConstance.JDBCPool;
		if (pool != null) {
			Connection con = pool.getConnection(name);
			return con;
		} else {
			return null;
		}
	}

	/**
	 * 释放JDBC连接。
	 */
	private void releaseConnection(String name, Connection con) {
		// Does nothing when no pool is registered, for example after the pool service's terminate.
		JDBCConnectionPool pool = CTEConstance.JDBCPool;
		if (pool != null) {
			pool.releaseConnection(name, con);
		}
	}
}
