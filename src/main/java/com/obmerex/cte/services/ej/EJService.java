/*
 * Stores and reads journal records in database tables whose names are chosen at run time.
 * initEJGeneration copies the working and last table names from the EJControl row into the
 * context, and changeEJGeneration swaps them. The insert, update and retrieve methods then resolve
 * the target table through getTableName, which reads those context keys, so one of the two control
 * methods must run first on a context. Values move between table columns and context fields
 * through the TableColumn list that persistentFrom builds from XML. Every public database method
 * takes an optional Connection: when it is null the method borrows one from the pool, commits it
 * and returns it itself; otherwise committing is left to the caller.
 */
package com.obmerex.cte.services.ej;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.ColumnDataMeta;
import com.obmerex.cte.services.jdbc.JDBCConnectionPool;
import com.obmerex.cte.services.jdbc.TableColumn;
import com.obmerex.cte.services.jdbc.TableEnquiryInfo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The columns vector is shared by every method: its order fixes the insert parameter order, it
 * maps each column name to a context field name (dataName), and it supplies the column list for
 * the retrieve variants that take no column names.
 */
public class EJService extends Service {

	/** 参考JDBCServcie的连接池服务名称 */
	protected String poolServiceName;

	/** 定义参考的DataSource数据源名称 */
	protected String dataSourceName;

	/** 日志表是否根据渠道拆分的成断 */
	protected boolean splitForChannel = false;

	/** 日志表是否根据渠道拆分时需要的渠道字段名称 */
	protected String channelDataField = "clientType";

	/** 默认在显示时的最大行数 */
	protected int maxLine = 30;

	/** 表中定义的序号字段，用于查询时排序功能的实现 */
	protected String tableSequenceColumn = "RECN";

	/** 共享上下文中保存工作日志表的键值名称 */
	protected String workingTableField;

	/** 共享上下文中保存备份日志表的键值名称 */
	protected String lastingTableField;

	/** 定义日志表使用的Database schema */
	protected String schema;

	/** 工作日志表的名称 */
	protected String tableName;

	/** 日志历史表的名称 */
	protected String historyTableName;

	/** 定义日志表中各个字段 */
	protected Vector columns = new Vector(10);

	/**
	 * 日志表各个字段的元数据，在数据库中获取得来。hashtable的key为表名
	 */
	protected Hashtable tableColumnDataMetas = new Hashtable(10);

	/** 用于获得数据库连接的连接池 */
	protected JDBCConnectionPool jdbcConnectionPool = null;

	/**
	 * Reads the first row of EJControl and writes its workingTable and lastTable values into the
	 * context under workingTableField and lastingTableField. getTableName and getLastTableName
	 * later read exactly those keys. An empty control table raises TranFailException 2003. Any
	 * other failure rolls back the connection and is rethrown as TranFailException 9000.
	 */
	public void initEJGeneration(Context context, Connection connection)
			throws TranFailException, CTEException {
		// isNewConnection marks ownership. When true, this method borrowed the connection and must
		// return it to the pool. When false, the caller's connection is used as is and is never
		// released here.
		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		try {
			if (isNewConnection)
				connection = getConnection();

			String strSQL = "Select * from EJControl";
			Statement state = connection.createStatement();
			ResultSet rs = state.executeQuery(strSQL);
			if (rs.next()) {
				String workingTableName = rs.getString("workingTable");
				String lastTableName = rs.getString("lastTable");
				rs.close();

				// The names are stored exactly as read, including null when the column is null;
				// later table-name building appends them as text.
				context.setValueAt(workingTableField, workingTableName);
				context.setValueAt(lastingTableField, lastTableName);
				// Releasing here and setting the variable to null keeps the finally block from
				// returning the same connection to the pool a second time.
				if (isNewConnection) {
					releaseConnection(connection);
					connection = null;
				}
			}

			else {
				// The statement is closed before throwing, because the finally block only handles
				// the connection, not JDBC statements.
				rs.close();
				state.close();

				throw new TranFailException("2003",
						"EJService.changeEJGeneration", "系统未初始化好！",
						"从数据库中没有查到相关的数据。");
			}
		} catch (TranFailException te) {
			// Rethrown unchanged so that the catch-all below does not re-wrap a 2003 failure as a
			// generic 9000.
			throw te ;
		} catch (Exception e) {
			// The rollback runs on any non-null connection, including one the caller supplied, so
			// a caller's open transaction is rolled back when this method fails.
			if (connection != null) {
				try {
					connection.rollback();
				} catch (Exception e1) {
				}
			}
			throw new TranFailException("9000", "EJService.initEJGeneration",
					e.getMessage(), e.toString());
		} finally {
			// The connection is still non-null here only on an exception path or when no row was
			// found, because the success path has already released it and cleared the variable.
			if (isNewConnection && connection != null)
				releaseConnection(connection);
		}

	}

	/**
	 * Swaps the working and last journal tables. It reads EJControl, refuses with 9001 while a
	 * recent swap is still marked in progress, writes the swapped names with isChanging=1 and a
	 * timestamp in seconds, and then mirrors the swap into the context keys. The update and the
	 * context change take effect together only when this method owns the connection and commits.
	 * With a caller-supplied connection, the caller must commit.
	 */
	public void changeEJGeneration(Context context, Connection connection)
			throws TranFailException, CTEException {

		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		try {
			if (isNewConnection)
				connection = getConnection();

			String strSQL = "Select * from EJControl";
			Statement state = connection.createStatement();
			ResultSet rs = state.executeQuery(strSQL);
			if (rs.next()) {
				String workingTableName = rs.getString("workingTable");
				String lastTableName = rs.getString("lastTable");
				int i = rs.getInt("isChanging");
				long timeStamp = rs.getLong("timeStamp");
				rs.close();

				long curTime = System.currentTimeMillis();

				// The stored timeStamp is in seconds (see the update below), so it is multiplied
				// by 1000 to compare with the millisecond clock. Example: timeStamp=1000 and
				// curTime=1,200,000 ms gives a difference of 200,000, under 300,000, so the swap
				// is refused. At curTime=1,400,000 the difference is 400,000 and the swap proceeds
				// even though isChanging is still 1.
				if (i == 1 && (curTime - timeStamp * 1000l < 5 * 60 * 1000))
					// /1、如果ischanging标准为1，比较当前系统时间和最后一次修改时间，如果在五分钟以内。需要弹出
					// “表已经在切换”
				{
					// rs was already closed above; closing a closed ResultSet has no effect in
					// JDBC.
					rs.close();
					state.close();
					throw new TranFailException("9001",
							"EJService.changeEJGeneration", "日志正在切换！", "");
				}

				// The update has no where clause, so every EJControl row receives these values.
				// The old lastTable becomes workingTable and the old workingTable becomes
				// lastTable. Example: working=EJ_A, last=EJ_B becomes working=EJ_B, last=EJ_A.
				strSQL = new StringBuffer("update EJControl set workingTable='")
						.append(lastTableName).append("', lastTable='").append(
								workingTableName).append(
								"', isChanging= 1, timeStamp=").append(
								System.currentTimeMillis() / 1000l).toString();

				// The same Statement runs the update after its ResultSet was closed, so one
				// statement object serves both the read and the write.
				state.executeUpdate(strSQL);
				state.close();

				// The context is updated with the swapped names before any commit. If the commit
				// below fails, the context already points at the new tables while the database has
				// rolled back.
				context.setValueAt(workingTableField, lastTableName);
				context.setValueAt(lastingTableField, workingTableName);
				if (isNewConnection) {
					// The swap is committed only when this method borrowed the connection.
					// Otherwise it stays in the caller's transaction.
					connection.commit();
					releaseConnection(connection);
					connection = null;
				}
			} else {
				rs.close();
				state.close();

				throw new TranFailException("2003",
						"EJService.changeEJGeneration", "系统未初始化好！", "");
			}

		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			if (connection != null) {
				try {
					connection.rollback();
				} catch (Exception e1) {
				}
			}
			throw new TranFailException("9000", "EJService.changeEJGeneration",
					e.getMessage(), e.toString());
		} finally {
			if (isNewConnection && connection != null)
				releaseConnection(connection);
		}
	}
	
	/**
	 * Looks up the java.sql.Types code of one column, for use with setNull. It takes the per-table
	 * map from the tableColumnDataMetas cache, loading it through retrieveTableDataMeta on first
	 * use. It returns -1 when the metadata cannot be read or the column name is absent. The lookup
	 * is an exact string match against the names the driver reported.
	 */
	private int getTableColumnSQLType(Connection connection,String tableName,String columnName){
		Hashtable aTableDataMetas = (Hashtable) tableColumnDataMetas.get(tableName);
		if(aTableDataMetas==null){  
			aTableDataMetas = retrieveTableDataMeta(connection,tableName);
			// Only a successful load is cached, so a table whose metadata failed to load is
			// queried again on the next call.
			if(aTableDataMetas!=null)
				tableColumnDataMetas.put(tableName,aTableDataMetas);
		}
		
		// -1 is the fallback type that callers pass straight into setNull.
		if(aTableDataMetas==null){
			return -1;
		}
		
		ColumnDataMeta columnDataMeta = (ColumnDataMeta)aTableDataMetas.get(columnName);
		if(columnDataMeta!=null){
			return columnDataMeta.columnType;
		}
		return -1;
		
	}
	
	/**
	 * Builds a map from column name to ColumnDataMeta (name, type name, java.sql.Types code) by
	 * running "Select * from" the table and reading only the ResultSetMetaData, not the rows. The
	 * method is synchronized and re-checks the cache on entry, but storing the result is left to
	 * getTableColumnSQLType. Any exception, such as an unknown table, is swallowed and yields
	 * null.
	 */
	private synchronized Hashtable retrieveTableDataMeta(Connection connection,String tableName){    
		Hashtable aTableDataMetas = (Hashtable) tableColumnDataMetas.get(tableName);
		if(aTableDataMetas != null){
			return aTableDataMetas;
		}else{
			try {
				Hashtable tableColumns = new Hashtable();
				String strSQL = new StringBuffer("Select * from ").append(
						tableName).toString();
				Statement state = connection.createStatement();
				ResultSet rs = state.executeQuery(strSQL);
				ResultSetMetaData metaData = rs.getMetaData();

				//读取表字段的元数据
				for (int i = 0; i < metaData.getColumnCount(); i++) {
					String columnName = metaData.getColumnName(i + 1);
					String columnTypeName = metaData.getColumnTypeName(i + 1);
					int columnType = metaData.getColumnType(i + 1);
					ColumnDataMeta columnDataMeta = new ColumnDataMeta(columnName,columnTypeName,columnType);
					tableColumns.put(columnName,columnDataMeta);
				}
				rs.close();
				state.close();
				return tableColumns;
			} catch (Exception e) {}
		}
		return null;
	}

	/**
	 * Configures the service from an XML element: its attributes fill the matching fields, and
	 * each child element named column becomes a TableColumn. Attributes with other names are
	 * ignored. splitForChannel is set only by the exact value "true"; any other value leaves its
	 * current setting. maxLine goes through Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException. The method always returns null.
	 */
	public Object persistentFrom(Node aTag) {
		NamedNodeMap attrs = aTag.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			String attName = attr.getNodeName();
			String attrValue = attr.getNodeValue();

			if (attName.equals("poolServiceName")) {
				poolServiceName = attrValue;
			} else if (attName.equals("dataSourceName")) {
				dataSourceName = attrValue;
			} else if (attName.equals("schema")) {
				schema = attrValue;
			} else if (attName.equals("tableName")) {
				tableName = attrValue;
			} else if (attName.equals("splitForChannel")) {
				if (attrValue.equals("true")) {
					splitForChannel = true;
				}
			} else if (attName.equals("channelDataField")) {
				channelDataField = attrValue;
			} else if (attName.equals("maxLine")) {
				maxLine = Integer.parseInt(attrValue);
			} else if (attName.equals("tableSequenceColumn")) {
				tableSequenceColumn = attrValue;
			}else if (attName.equals("historyTableName")) {
				historyTableName=attrValue;
			}else if (attName.equals("workingTableField")) {
				workingTableField=attrValue;
			}else if (attName.equals("lastingTableField")) {
				lastingTableField=attrValue;
			}			
			
		}

		// Columns are appended in document order, and that order becomes the insert column and
		// parameter order used by getInsertString and addRecord.
		Node nextTag = null;
		int j = aTag.getChildNodes().getLength();
		
		// The child list is fetched again on each pass. Non-element children such as whitespace
		// text nodes are skipped because their node name is not column.
		for (int k = 0; k < j; k++) {
			nextTag = aTag.getChildNodes().item(k);
			if (nextTag == null)
				continue;

			if (nextTag.getNodeName().equals("column")) {
				attrs = nextTag.getAttributes();
				// Attributes other than columnName, columnType and dataName are ignored. A column
				// missing columnType later causes a NullPointerException in getColumnObject when a
				// value is present.
				TableColumn aColumn = new TableColumn();
				for (int attrIdx = 0; attrIdx < attrs.getLength(); attrIdx++) {
					Node attr = attrs.item(attrIdx);
					String attName = attr.getNodeName();
					String attrValue = attr.getNodeValue();

					if (attName.equals("columnName")) {
						aColumn.columnName = attrValue;
					} else if (attName.equals("columnType")) {
						aColumn.columnType = attrValue;
					} else if (attName.equals("dataName")) {
						aColumn.dataName = attrValue;
					}
				}
				this.addColumn(aColumn);
			}
		}
		return null;
	}

	/**
	 * Inserts one row into the current working table, taking a value for every configured column
	 * from the context field named by that column's dataName. Each value is converted by
	 * getColumnObject. A missing value is bound with setNull, using the SQL type read from table
	 * metadata. strBuf collects column=value pairs, which are printed only when the insert fails
	 * with an SQLException.
	 */
	public void addRecord(Context context, Connection connection)
			throws SQLException, TranFailException, CTEException {

		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		StringBuffer strBuf = new StringBuffer("Add EJ Record:");
		try {
			if (isNewConnection)
				connection = getConnection();
			
			// getInsertString walks the same columns vector in the same order, so parameter i+1
			// always belongs to column i.
			String strSQL = getInsertString(context);
			PreparedStatement state = connection.prepareStatement(strSQL);
			for (int i = 0; i < columns.size(); i++) {
				TableColumn column = (TableColumn) columns.elementAt(i);
				Object obj = getColumnObject(context, column);
				
				if (obj != null) {
					state.setObject(i + 1, obj);
				} else {
					// The null type comes from the current working table's metadata. If that
					// lookup fails, -1 is passed as the SQL type.
					String tableName = getTableName(context);
					state.setNull(i+1, getTableColumnSQLType(connection, tableName, column.columnName));
				}

				strBuf.append(new StringBuffer(String.valueOf(column.columnName)).append("=")
						.append(obj).append("; ").toString());
			}

			// execute runs the single prepared insert. Its boolean result is ignored because an
			// insert returns no result set.
			state.execute();
			state.close();

			// After a successful commit the variable is set to null, so the rollback in finally
			// applies only when the insert or commit failed on a borrowed connection.
			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}
		} catch (SQLException se) {
			// The SQLException is printed together with the values collected so far, and then
			// rethrown unchanged rather than wrapped.
			System.out.print(se);
			System.out.println(strBuf.toString());
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.addRecord : ").append(e)
					.toString());
			throw new TranFailException("9000", "EJService.addRecord", e
					.getMessage(), e.toString());
		} finally {
			// The rollback and release run only for a borrowed connection that was not already
			// committed and released above.
			if (isNewConnection && connection != null){
				
				try {
					connection.rollback();
				} catch (Exception e1) {}
				
				releaseConnection(connection);
			}
		}
	}
	
	
	/**
	 * Same insert as the two-argument form, but columnDataMap can redirect individual columns to
	 * other context fields. Its key is the column name and its value is the context field to read.
	 * Example: a map of {AMT -> payAmount} reads AMT from payAmount and every other column from
	 * its configured dataName. A null columnDataMap causes a NullPointerException, which is
	 * rethrown as TranFailException 9000.
	 */
	public void addRecord(Context context, Hashtable columnDataMap, Connection connection)
	throws SQLException, TranFailException, CTEException {

    boolean isNewConnection = false;
    if (connection == null) {
        isNewConnection = true;
    }
    StringBuffer strBuf = new StringBuffer("Add EJ Record:");
    try {
	    if (isNewConnection)
	        connection = getConnection();


	    String strSQL = getInsertString(context);
	    PreparedStatement state = connection.prepareStatement(strSQL);
	
	    for (int i = 0; i < columns.size(); i++) {
	        TableColumn column = (TableColumn) columns.elementAt(i);
	        // The map lookup uses the column name exactly as configured, so keys must match that
	        // spelling.
	        String dataName = (String) columnDataMap.get(column.columnName);
	        if(dataName==null){
	        	dataName = column.dataName;
	        }
	        Object obj = getColumnObject(context, dataName, column);
	        if (obj != null) {
	            state.setObject(i + 1, obj);
	        } else {
	        	String tableName = getTableName(context);
				state.setNull(i+1, getTableColumnSQLType(connection, tableName, column.columnName));
	        }
	        strBuf.append(new StringBuffer(String.valueOf(column.columnName)).append("=")
	                .append(obj).append("; ").toString());
	    }
	
	    state.execute();
	    state.close();
	
	    if (isNewConnection) {
	        connection.commit();
	        releaseConnection(connection);
	        connection = null;
	    }
    } catch (SQLException se) {
		System.out.println(se);
		System.out.println(strBuf.toString());
		throw se;
	} catch (TranFailException te) {
		throw te ;
	} catch (Exception e) {
		System.out.println(new StringBuffer(
				"Exception from EJService.addRecord : ").append(e)
				.toString());
		throw new TranFailException("9000", "EJService.addRecord", e
				.getMessage(), e.toString());
	} finally {
		if (isNewConnection && connection != null){
			
			try {
				connection.rollback();
			} catch (Exception e1) {}
			
			releaseConnection(connection);
		}
	}
	}

	/**
	 * Updates rows of the working table, setting each named column from its configured context
	 * field. The columns parameter holds plain String column names and hides the columns field
	 * inside this method. condition is appended verbatim after where. Every name must be a
	 * configured column: getColumnDefine returns null for an unknown name, and the resulting
	 * NullPointerException surfaces as TranFailException 9000.
	 */
	public void updateRecord(Context context, Vector columns, String condition,
			Connection connection) throws SQLException, TranFailException,
			CTEException {
		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		try {
			if (isNewConnection)
				connection = getConnection();

			String tableName = getTableName(context);
			StringBuffer strSQLBuf = new StringBuffer(new StringBuffer(
					"update ").append(tableName).append(" set ").toString());

			// The list must contain at least one name, because only the last name appends the
			// where keyword. Example: [A,B] with condition RECN=5 gives "update T set A=?, B = ?
			// where RECN=5".
			int len = columns.size();
			for (int i = 0; i < len; i++) {
				if (i < len - 1) {
					strSQLBuf.append(new StringBuffer(String.valueOf((String) columns
							.elementAt(i))).append("=?, ").toString());
				} else {
					strSQLBuf.append(new StringBuffer(String.valueOf((String) columns
							.elementAt(i))).append(" = ?  where ").toString());
				}
			}

			strSQLBuf.append(condition);
			String strSQL = strSQLBuf.toString();
			
			PreparedStatement state = connection.prepareStatement(strSQL);
			// Parameters are bound in the same order as the names in the set clause, so parameter
			// i+1 matches name i.
			for (int i = 0; i < columns.size(); i++) {
				TableColumn column = getColumnDefine((String) columns
						.elementAt(i));
				Object obj = getColumnObject(context, column);
				if (obj != null) {
					state.setObject(i + 1, obj);
				} else {
					state.setNull(i+1, getTableColumnSQLType(connection, tableName, column.columnName));
				}
			}
			state.execute();
			state.close();

			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}
		} catch (SQLException se) {
			// SQLExceptions are rethrown without logging; a borrowed connection is still rolled
			// back in finally.
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.updateRecord : ").append(e)
					.toString());
			throw new TranFailException("9000", "EJService.updateRecord", e
					.getMessage(), e.toString());
		} finally {
			if (isNewConnection && connection != null){
				try {
					connection.rollback();
				} catch (Exception e1) {}
				releaseConnection(connection);
			}
		}

	}
	/**
	 * 用columnNames描述的字段更新。
	 */
	public void updateRecord(Context context, Vector columns,  Hashtable dataMap, String condition,
			Connection connection) throws SQLException, TranFailException,
			CTEException {
		// Variant of updateRecord in which dataMap, keyed by column name, can name a different
		// context field for each column; columns without a map entry fall back to their configured
		// dataName. Each bound value is also printed to standard output.
		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		try {
			if (isNewConnection)
				connection = getConnection();
			
			String tableName = getTableName(context);
			StringBuffer strSQLBuf = new StringBuffer(new StringBuffer(
					"update ").append(tableName).append(" set ").toString());

			int len = columns.size();
			for (int i = 0; i < len; i++) {
				if (i < len - 1) {
					strSQLBuf.append(new StringBuffer(String.valueOf((String) columns
							.elementAt(i))).append("=?, ").toString());
				} else {
					strSQLBuf.append(new StringBuffer(String.valueOf((String) columns
							.elementAt(i))).append(" = ?  where ").toString());
				}
			}

			strSQLBuf.append(condition);
			String strSQL = strSQLBuf.toString();
			
			PreparedStatement state = connection.prepareStatement(strSQL);
			for (int i = 0; i < columns.size(); i++) {
				TableColumn column = getColumnDefine((String) columns
						.elementAt(i));
				// getColumnDefine runs before the map lookup, so an unconfigured column name fails
				// even when dataMap has an entry for it.
				String dataName = (String) dataMap.get(column.columnName);
				if(dataName==null){
				    dataName = column.dataName;
				}
				Object obj = getColumnObject(context, dataName, column);
				if (obj != null) {
					state.setObject(i + 1, obj);
				} else {
					state.setNull(i+1, getTableColumnSQLType(connection, tableName, column.columnName));
				}
				
				System.out.println(new StringBuffer("Update Journal: ")
			            .append(column.columnName).append("=").append(obj).toString());
			}
			state.execute();
			state.close();

			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}
			
		} catch (SQLException se) {
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.updateRecord : ").append(e)
					.toString());
			throw new TranFailException("9000", "EJService.updateRecord", e
					.getMessage(), e.toString());
		} finally {
			if (isNewConnection && connection != null){
				try {
					connection.rollback();
				} catch (Exception e1) {}
				releaseConnection(connection);
			}
		}

	}

	/**
	 * Selects the named columns from the working table with the given where condition and copies
	 * only the first row into the context, trimming strings and storing each value under the
	 * column's dataName. If no row matches, the context is left untouched. Example: [A,B] with
	 * condition RECN=3 gives "select A,B  from T where RECN=3".
	 */
	public void retrieveRecord(Context context, String condition,
			Vector columnNames, Connection connection) throws SQLException,
			TranFailException, CTEException {

		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		try {
			if (isNewConnection)
				connection = getConnection();

			StringBuffer strSQLBuf = new StringBuffer("select ");
			int len = columnNames.size();
			// Names are joined with commas, and the last one is followed by a space so that " from
			// " can be appended directly.
			for (int i = 0; i < len; i++) {
				if (i < len - 1) {
					strSQLBuf.append(new StringBuffer().append(
							columnNames.elementAt(i)).append(",").toString());
				} else {
					strSQLBuf.append(new StringBuffer().append(
							columnNames.elementAt(i)).append(" ").toString());
				}
			}

			String tableName = getTableName(context);
			strSQLBuf.append(new StringBuffer(" from ").append(tableName)
					.append(" where ").toString());
			strSQLBuf.append(condition);

			Statement state = connection.createStatement();
			ResultSet rs = state.executeQuery(strSQLBuf.toString());
			if (rs.next()) {
				for (int i = 0; i < columnNames.size(); i++) {
					String columnName = (String) columnNames.elementAt(i);
					TableColumn column = getColumnDefine(columnName);
					String dataName = null;
					// The check runs column by column while values are being written, so fields
					// for the earlier columns are already set in the context when an unconfigured
					// name raises 9001.
					if (column == null) {
						rs.close();
						state.close();

						throw new TranFailException("9001",
								"EJService.retrieveRecord",
								"Column Not defined in service!", "");
					}
					dataName = column.dataName;

					String data = rs.getString((String) columnNames
							.elementAt(i));
					// null stays null. Other values lose leading and trailing whitespace, for
					// example the padding of fixed-width CHAR columns.
					if (data != null) {
						data = data.trim();
					}
					context.setValueAt(dataName, data);
				}
			}
			rs.close();
			state.close();

			// A borrowed connection is committed even though only a read ran, which ends its
			// transaction before it goes back to the pool.
			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}

		} catch (SQLException se) {
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.retrieveRecord : ").append(e)
					.toString());
			throw new TranFailException("9000", "EJService.retrieveRecord", e
					.getMessage(), e.toString());
		} finally {
			if (isNewConnection && connection != null)
				releaseConnection(connection);
		}
	}
	/**
	 *  取columnNames中 描述字段的数据到context节点dataName中
	 */
	public void retrieveRecord(Context context, String condition,
			Vector columnNames, Hashtable dataMap, Connection connection) throws SQLException,
			TranFailException, CTEException {

		// Variant of retrieveRecord in which dataMap, keyed by column name, can redirect each
		// value to another context field, falling back to the configured dataName. Failures other
		// than SQL or TranFailException are wrapped with an empty detail string instead of the
		// exception text.
		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		try {
			if (isNewConnection)
				connection = getConnection();

			StringBuffer strSQLBuf = new StringBuffer("select ");
			int len = columnNames.size();
			for (int i = 0; i < len; i++) {
				if (i < len - 1) {
					strSQLBuf.append(new StringBuffer().append(
							columnNames.elementAt(i)).append(",").toString());
				} else {
					strSQLBuf.append(new StringBuffer().append(
							columnNames.elementAt(i)).append(" ").toString());
				}
			}

			String tableName = getTableName(context);
			strSQLBuf.append(new StringBuffer(" from ").append(tableName)
					.append(" where ").toString());
			strSQLBuf.append(condition);

			Statement state = connection.createStatement();
			ResultSet rs = state.executeQuery(strSQLBuf.toString());
			if (rs.next()) {
				for (int i = 0; i < columnNames.size(); i++) {
					String columnName = (String) columnNames.elementAt(i);
					TableColumn column = getColumnDefine(columnName);
					if (column == null) {
						rs.close();
						state.close();

						throw new TranFailException("9001",
								"EJService.retrieveRecord",
								"Column Not defined in service!", "");
					}
					
					// The column definition is still required even when dataMap supplies the
					// target field, because the 9001 check runs first.
					String dataName = (String) dataMap.get(columnName);
					if(dataName==null){
						dataName = column.dataName;
					}


					String data = rs.getString((String) columnNames
							.elementAt(i));
					if (data != null) {
						data = data.trim();
					}
					context.setValueAt(dataName, data);
				}
			}
			rs.close();
			state.close();

			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}

		} catch (SQLException se) {
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.retrieveRecord : ").append(e)
					.toString());
			throw new TranFailException("9000", "EJService.retrieveRecord", e
					.getMessage(), "");
		} finally {
			if (isNewConnection && connection != null)
				releaseConnection(connection);
		}
	}

	/**
	 * Copies every matching row of the named columns into the IndexedCollection stored at
	 * iCollName. The first row is written into the collection's existing element 0. Each further
	 * row goes into a clone of the previously filled element, which is appended. The collection
	 * must already hold at least one KeyedCollection. With no rows, element 0 keeps whatever
	 * values it had before.
	 */
	public void retrieveRecords(Context context, String condition,
			Vector columnNames, String iCollName, Connection connection)
			throws SQLException, TranFailException, CTEException {

		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		try {
			if (isNewConnection)
				connection = getConnection();

			StringBuffer strSQLBuf = new StringBuffer("select ");
			int len = columnNames.size();
			for (int i = 0; i < len; i++) {
				if (i < len - 1) {
					strSQLBuf.append(new StringBuffer().append(
							columnNames.elementAt(i)).append(",").toString());
				} else {
					strSQLBuf.append(new StringBuffer().append(
							columnNames.elementAt(i)).append(" ").toString());
				}
			}

			String tableName = getTableName(context);
			strSQLBuf.append(new StringBuffer(" from ").append(tableName)
					.append(" where ").toString());
			strSQLBuf.append(condition);

			Statement state = connection.createStatement();
			ResultSet rs = state.executeQuery(strSQLBuf.toString());

			IndexedCollection iColl = (IndexedCollection) context
					.getElementAt(iCollName);
			// Elements already present after index 0 are neither cleared nor reused; new rows are
			// appended after them.
			KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(0);
			int idx = 0;
			while (rs.next()) {
				if (idx == 0) {;
				} else {
					// Cloning the previous row's collection gives the new element the same keys;
					// every listed field is then overwritten. Example: with three rows and a
					// one-element collection, the collection ends with three elements holding rows
					// 1, 2 and 3.
					kColl = (KeyedCollection) kColl.clone();
					iColl.addElement(kColl);
				}
				idx++;

				for (int i = 0; i < columnNames.size(); i++) {
					String columnName = (String) columnNames.elementAt(i);
					TableColumn column = getColumnDefine(columnName);
					String dataName = null;
					if (column == null) {
						rs.close();
						state.close();

						throw new TranFailException("9001",
								"EJService.retrieveRecord",
								"Column Not defined in service!", "");
					}
					dataName = column.dataName;

					String data = rs.getString((String) columnNames
							.elementAt(i));
					if (data != null) {
						data = data.trim();
					}

					kColl.setValueAt(dataName, data);
				}
			}
			rs.close();
			state.close();

			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}

		} catch (SQLException se) {
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.retrieveRecords : ").append(e)
					.toString());
			throw new TranFailException("9000", "EJService.retrieveRecords", e
					.getMessage(), "");
		} finally {
			if (isNewConnection && connection != null)
				releaseConnection(connection);
		}
	}

	/**
	 * Same row-to-collection copy as the previous method, but the select list and the field
	 * mapping come from every configured column instead of a caller-supplied list. Each value is
	 * read from the result set by the column's configured name.
	 */
	public void retrieveRecords(Context context, String condition,
			String iCollName, Connection connection) throws SQLException,
			TranFailException, CTEException {

		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		try {
			if (isNewConnection)
				connection = getConnection();

			StringBuffer strSQLBuf = new StringBuffer("select ");
			// len is taken from the columns field and reused in the read loop below, so both loops
			// cover the same columns in the same order.
			int len = columns.size();
			for (int i = 0; i < len; i++) {
				TableColumn aColumn = (TableColumn) columns.elementAt(i);
				if (i < len - 1) {
					strSQLBuf.append(new StringBuffer(String.valueOf(aColumn.columnName))
							.append(",").toString());
				} else {
					strSQLBuf.append(new StringBuffer(String.valueOf(aColumn.columnName))
							.append(" ").toString());
				}
			}

			String tableName = getTableName(context);
			strSQLBuf.append(new StringBuffer(" from ").append(tableName)
					.append(" where ").toString());
			strSQLBuf.append(condition);

			Statement state = connection.createStatement();
			ResultSet rs = state.executeQuery(strSQLBuf.toString());

			IndexedCollection iColl = (IndexedCollection) context
					.getElementAt(iCollName);
			KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(0);
			int idx = 0;
			while (rs.next()) {
				if (idx == 0) {;
				} else {
					kColl = (KeyedCollection) kColl.clone();
					iColl.addElement(kColl);
				}
				idx++;

				for (int i = 0; i < len; i++) {
					TableColumn column = (TableColumn) columns.elementAt(i);
					String dataName = null;
					if (column == null) {
						rs.close();
						state.close();

						throw new TranFailException("9001",
								"EJService.retrieveRecord",
								"Column Not defined in service!", "");
					}
					dataName = column.dataName;

					String data = rs.getString(column.columnName);
					if (data != null) {
						data = data.trim();
					}

					kColl.setValueAt(dataName, data);
				}
			}
			rs.close();
			state.close();

			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}

		} catch (SQLException se) {
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.retrieveRecords : ").append(e)
					.toString());
			throw new TranFailException("9000", "EJService.retrieveRecords", e
					.getMessage(), "");
		} finally {
			if (isNewConnection && connection != null)
				releaseConnection(connection);
		}
	}
	
	
	
	/**
	 * Returns one page of at most maxLine rows from the working table, ordered by
	 * tableSequenceColumn. enquiryInfo carries state between calls: recordSize, the current
	 * position currentIdx, pageMode, and firstKey/lastKey, which hold sequence values bounding the
	 * page. When both keys are null, the rows are counted and the first page is read. Otherwise a
	 * sequence condition derived from the keys and the page mode is added to the query.
	 */
	public void retrieveRecords(Context context, TableEnquiryInfo enquiryInfo, String condition,
			Vector columnNames, String iCollName,  Connection connection) throws SQLException,
			TranFailException, CTEException {
		
		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		
		// This check runs before any connection is taken. The field defaults to RECN, so it is
		// null only when configuration or a subclass clears it.
		if(tableSequenceColumn==null)
        {
            throw new TranFailException("9003", "EJService.retrieveRecords",
                    "配置文件错误，需要配置[tableSequenceColumn]参数。", "");
        }
		
		try {
			if (isNewConnection)
				connection = getConnection();
			int recordSize = 0;

			StringBuffer strSQLBuf = null;
			String tableName = getTableName(context);
			Statement state = connection.createStatement();
			ResultSet rs = null;
			// Both keys being null marks a first query, so the matching rows are counted once and
			// recordSize is kept in enquiryInfo for later pages. Example: 75 rows with maxLine 30
			// gives recordSize=75 and currentIdx=30; 12 rows gives currentIdx=12.
			if (enquiryInfo.firstKey == null && enquiryInfo.lastKey == null) {
				strSQLBuf = new StringBuffer("select ");
				strSQLBuf.append(" count(*) from ");
				strSQLBuf.append(tableName);
				
				if (condition != null) {
					strSQLBuf.append(" where ");
					strSQLBuf.append(condition);
				}
				rs = state.executeQuery(strSQLBuf.toString());
				if (rs.next()) {
					recordSize = rs.getInt(1);
					enquiryInfo.recordSize = recordSize;
				}
				rs.close();
				
				if(recordSize<maxLine){
					enquiryInfo.currentIdx = recordSize;
				}else{
					enquiryInfo.currentIdx = maxLine;
				}
			}

			strSQLBuf = new StringBuffer("select ");
			
			
			int len = columnNames.size();
			int i = 0;
			for (i = 0; i < len; i++) {
				String aColumnName = (String) columnNames.elementAt(i);
				if(aColumnName.equals(tableSequenceColumn)){
					break;
				}
			}
			// i equals len only when the sequence column is not in the caller's list. It is then
			// prepended so that rs.getString(tableSequenceColumn) below can read it. Example:
			// [A,B] with RECN gives "select RECN,A,B  from T".
			if(i==len){
				strSQLBuf.append(new StringBuffer(tableSequenceColumn).append(",").toString()) ;
			}
			
			for (i = 0; i < len; i++) {
				if (i < len - 1) {
					strSQLBuf.append(new StringBuffer().append(
							columnNames.elementAt(i)).append(",").toString());
				} else {
					strSQLBuf.append(new StringBuffer().append(
							columnNames.elementAt(i)).append(" ").toString());
				}
			}
			strSQLBuf.append(new StringBuffer(" from ").append(tableName).toString());
			
			
			String appendConditon = "";
			if (enquiryInfo.firstKey != null && enquiryInfo.lastKey != null) {
				if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEDOWN) {
					
					if(enquiryInfo.currentIdx == enquiryInfo.recordSize){
						enquiryInfo.lastKey = enquiryInfo.firstKey;
						appendConditon = new StringBuffer(tableSequenceColumn).append("<=").append(
								enquiryInfo.lastKey).append(" order by ").append(tableSequenceColumn)
								.append(" desc").toString();
					}else{
						appendConditon = new StringBuffer(tableSequenceColumn).append(">").append(
								enquiryInfo.lastKey).append(" order by ").append(tableSequenceColumn)
								.toString();
					}
					
					appendConditon = new StringBuffer(tableSequenceColumn).append("<").append(
							enquiryInfo.lastKey).append(" order by ").append(tableSequenceColumn)
							.append(" desc").toString();
					
					// currentIdx moves forward one page and is capped at recordSize. Example:
					// recordSize 75 and maxLine 30 gives 30, then 60, then 75.
					enquiryInfo.currentIdx = enquiryInfo.currentIdx+maxLine;
					if(enquiryInfo.currentIdx>enquiryInfo.recordSize){
						enquiryInfo.currentIdx=enquiryInfo.recordSize;
					}
				} else {
					// On a page-up, the sequence condition is ascending and starts from firstKey,
					// or from lastKey with >= once the position is within the first page.
					if(enquiryInfo.currentIdx<=maxLine){
						enquiryInfo.firstKey = enquiryInfo.lastKey;
						appendConditon = new StringBuffer(tableSequenceColumn).append(">=").append(
								enquiryInfo.firstKey).append(" order by ").append(tableSequenceColumn)
								.toString();
					}else{
						appendConditon = new StringBuffer(tableSequenceColumn).append(">").append(
								enquiryInfo.firstKey).append(" order by ").append(tableSequenceColumn)
								.toString();
					}
					
					// Moving back one page, a position below maxLine is raised to maxLine, so the
					// position never drops below a full first page. Example: 45 becomes 15, which
					// is then reset to 30.
					enquiryInfo.currentIdx = enquiryInfo.currentIdx-maxLine;
					if(enquiryInfo.currentIdx<maxLine){
						if(enquiryInfo.currentIdx>enquiryInfo.recordSize){
							enquiryInfo.currentIdx=enquiryInfo.recordSize;
						}else{
							enquiryInfo.currentIdx=maxLine;
						}
					}
				}
			}
			
			// The sequence condition carries its own order by clause, so it is joined after the
			// caller's condition with and and ends up last in the statement. With no sequence
			// condition, rows are ordered by sequence descending, highest values first.
			if(condition!=null){
				strSQLBuf.append(" where ");
				strSQLBuf.append(condition);
				if(appendConditon!=null&&appendConditon.length()>0){
					strSQLBuf.append(new StringBuffer(" and ").append(
							appendConditon).toString());
				}else{
					strSQLBuf.append(new StringBuffer(" order by ").append(
							tableSequenceColumn).append(" desc").toString());
				}
			}else{
				if(appendConditon!=null&&appendConditon.length()>0){
					strSQLBuf.append(" where ");
					strSQLBuf.append(appendConditon);
				}else{
					strSQLBuf.append(new StringBuffer(" order by ").append(
							tableSequenceColumn).append(" desc").toString());
				}
			}

			rs = state.executeQuery(strSQLBuf.toString());
			IndexedCollection iColl = (IndexedCollection) context
					.getElementAt(iCollName);
			KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(0);
			int idx = 0;
			String lastKey = null;
			// The query has no row limit; the loop stops after maxLine rows instead, so each page
			// holds at most maxLine records.
			while (rs.next()) {
				if (idx != 0) {
					kColl = (KeyedCollection) kColl.clone();
					iColl.addElement(kColl);
				} else {
					// The sequence value of the first row on this page becomes firstKey.
					enquiryInfo.firstKey = rs.getString(tableSequenceColumn);
				}

				for (i = 0; i < columnNames.size(); i++) {
					String columnName = (String) columnNames.elementAt(i);
					TableColumn column = getColumnDefine(columnName);
					String dataName = null;
					if (column == null) {
						rs.close();
						state.close();

						throw new TranFailException("9001",
								"EJService.retrieveRecord",
								"Column Not defined in service!", "");
					}
					dataName = column.dataName;

					String data = rs.getString((String) columnNames
							.elementAt(i));
					if (data != null) {
						data = data.trim();
					}

					kColl.setValueAt(dataName, data);
				}
				// lastKey is overwritten on every row, so after the loop it holds the sequence
				// value of the last row loaded.
				lastKey = rs.getString(tableSequenceColumn);
				idx++;
				if (idx >= maxLine) {
					break;
				}
			}
			// When the whole result fits on one page, both keys are cleared so that the next call
			// counts again and starts from the top. Otherwise the keys are updated for the page
			// direction just read.
			if(enquiryInfo.recordSize< maxLine){
				enquiryInfo.firstKey = null;
				enquiryInfo.lastKey = null;
			}else if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP) {
				// Page-up rows arrive in ascending order, so the first row read bounds the page
				// from below and the last row read bounds it from above; the two keys are assigned
				// accordingly.
				enquiryInfo.lastKey = enquiryInfo.firstKey;
				enquiryInfo.firstKey = lastKey;
			} else {
				enquiryInfo.lastKey = lastKey;
			}

			rs.close();
			state.close();

			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}
            
			int size = iColl.size();
			// For a page-up with more than one row, a reversed copy is built from an emptied clone
			// of iColl and added to the context's keyed collection. iColl itself keeps the
			// ascending order in which rows were read. Example: rows r1, r2, r3 give a copy
			// holding r3, r2, r1.
			if(enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP&&size>1){
				IndexedCollection newIColl = (IndexedCollection)iColl.clone();
				newIColl.removeAll();
				for(int k=0;k<size;k++){
					newIColl.addElement(iColl.getElementAt(size-k-1));
				}
				context.getKeyedCollection().addElement(newIColl);
			}
		} catch (SQLException se) {
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.retrieveRecords : ").append(e)
					.toString());
			throw new TranFailException("9000", "EJService.retrieveRecords", e
					.getMessage(), "");
		} finally {
			if (isNewConnection && connection != null)
				releaseConnection(connection);
		}

	}
	
	
	//历史记录
	public void retrieveHisRecords(Context context, TableEnquiryInfo enquiryInfo, String condition,
			Vector columnNames, String iCollName,  Connection connection) throws SQLException,
			TranFailException, CTEException {
		
		// History-table counterpart of the paged retrieveRecords with a caller-supplied column
		// list. The table comes from getHistoryTableName, not from the context. PAGEDOWN adds an
		// ascending condition above lastKey, or from firstKey inclusive when currentIdx equals
		// recordSize. PAGEUP adds a descending condition below firstKey, or at or below lastKey
		// inclusive when within the first page. The key bookkeeping and the reversed copy work as
		// in the working-table version.
		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		
		if(tableSequenceColumn==null)
        {
            throw new TranFailException("9003", "EJService.retrieveHisRecords",
                    "配置文件错误，需要配置[tableSequenceColumn]参数。", "");
        }
		
		try {
			if (isNewConnection)
				connection = getConnection();
			int recordSize = 0;

			StringBuffer strSQLBuf = null;
			String hisTableName = getHistoryTableName(context);
			Statement state = connection.createStatement();
			ResultSet rs = null;
			if (enquiryInfo.firstKey == null && enquiryInfo.lastKey == null) {
				strSQLBuf = new StringBuffer("select ");
				strSQLBuf.append(" count(*) from ");
				strSQLBuf.append(hisTableName);
				
				if (condition != null) {
					strSQLBuf.append(" where ");
					strSQLBuf.append(condition);
				}
				rs = state.executeQuery(strSQLBuf.toString());
				if (rs.next()) {
					recordSize = rs.getInt(1);
					enquiryInfo.recordSize = recordSize;
				}
				rs.close();

				if(recordSize<maxLine){
					enquiryInfo.currentIdx = recordSize;
				}else{
					enquiryInfo.currentIdx = maxLine;
				}
			}

			strSQLBuf = new StringBuffer("select ");
			int len = columnNames.size();
			int i = 0;
			for (i = 0; i < len; i++) {
				String aColumnName = (String) columnNames.elementAt(i);
				if(aColumnName.equals(tableSequenceColumn)){
					break;
				}
			}
			// As in the working-table version, the sequence column is prepended only when the
			// caller did not list it, so that it can be read from every row.
			if(i==len){
				strSQLBuf.append(new StringBuffer(tableSequenceColumn).append(
						",").toString()) ;
			}
			for (i = 0; i < len; i++) {
				if (i < len - 1) {
					strSQLBuf.append(new StringBuffer().append(
							columnNames.elementAt(i)).append(",").toString());
				} else {
					strSQLBuf.append(new StringBuffer().append(
							columnNames.elementAt(i)).append(" ").toString());
				}
			}
			strSQLBuf.append(new StringBuffer(" from ").append(hisTableName).toString());
			
			
			String appendConditon = "";
			if (enquiryInfo.firstKey != null && enquiryInfo.lastKey != null) {
				if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEDOWN) {
					
					if(enquiryInfo.currentIdx == enquiryInfo.recordSize){
						enquiryInfo.lastKey = enquiryInfo.firstKey;
						appendConditon = new StringBuffer(tableSequenceColumn).append(">=").append(
								enquiryInfo.lastKey).append(" order by ").append(tableSequenceColumn)
								.toString();
					}else{
						appendConditon = new StringBuffer(tableSequenceColumn).append(">").append(
								enquiryInfo.lastKey).append(" order by ").append(tableSequenceColumn)
								.toString();
					}
					
					// currentIdx advances by maxLine and is capped at recordSize. Example: 60 with
					// maxLine 30 and recordSize 75 gives 75.
					enquiryInfo.currentIdx = enquiryInfo.currentIdx+maxLine;
					if(enquiryInfo.currentIdx>enquiryInfo.recordSize){
						enquiryInfo.currentIdx=enquiryInfo.recordSize;
					}
				} else {
					if(enquiryInfo.currentIdx<=maxLine){
						enquiryInfo.firstKey = enquiryInfo.lastKey;
						appendConditon = new StringBuffer(tableSequenceColumn).append("<=").append(
								enquiryInfo.firstKey).append(" order by ").append(tableSequenceColumn)
								.append(" desc").toString();
					}else{
						appendConditon = new StringBuffer(tableSequenceColumn).append("<").append(
								enquiryInfo.firstKey).append(" order by ").append(tableSequenceColumn)
								.append(" desc").toString();
					}

					// Moving back one page, a position that falls below maxLine is raised to
					// maxLine, as in the working-table version.
					enquiryInfo.currentIdx = enquiryInfo.currentIdx-maxLine;
					if(enquiryInfo.currentIdx<maxLine){
						if(enquiryInfo.currentIdx>enquiryInfo.recordSize){
							enquiryInfo.currentIdx=enquiryInfo.recordSize;
						}else{
							enquiryInfo.currentIdx=maxLine;
						}
					}
				}
			}
			
			// Unlike the working-table version, no default order by is added when there is no
			// sequence condition, so the rows of a first page come back in whatever order the
			// database returns.
			if(condition!=null){
				strSQLBuf.append(" where ");
				strSQLBuf.append(condition);
				if(appendConditon!=null&&appendConditon.length()>0){
					strSQLBuf.append(new StringBuffer(" and ").append(
							appendConditon).toString());
				}
			}else{
				if(appendConditon!=null&&appendConditon.length()>0){
					strSQLBuf.append(" where ");
					strSQLBuf.append(appendConditon);
				}
			}

			rs = state.executeQuery(strSQLBuf.toString());
			IndexedCollection iColl = (IndexedCollection) context
					.getElementAt(iCollName);
			KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(0);
			int idx = 0;
			String lastKey = null;
			while (rs.next()) {
				if (idx != 0) {
					kColl = (KeyedCollection) kColl.clone();
					iColl.addElement(kColl);
				} else {
					enquiryInfo.firstKey = rs.getString(tableSequenceColumn);
				}

				for (i = 0; i < columnNames.size(); i++) {
					String columnName = (String) columnNames.elementAt(i);
					TableColumn column = getColumnDefine(columnName);
					String dataName = null;
					if (column == null) {
						rs.close();
						state.close();

						throw new TranFailException("9001",
								"EJService.retrieveRecord",
								"Column Not defined in service!", "");
					}
					dataName = column.dataName;

					String data = rs.getString((String) columnNames
							.elementAt(i));
					if (data != null) {
						data = data.trim();
					}

					kColl.setValueAt(dataName, data);
				}
				lastKey = rs.getString(tableSequenceColumn);
				idx++;
				if (idx >= maxLine) {
					break;
				}
			}
			// A result smaller than one page clears both keys, so the next call counts again and
			// starts over.
			if(enquiryInfo.recordSize< maxLine){
				enquiryInfo.firstKey = null;
				enquiryInfo.lastKey = null;
			}else if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP) {
				enquiryInfo.lastKey = enquiryInfo.firstKey;
				enquiryInfo.firstKey = lastKey;
			} else {
				enquiryInfo.lastKey = lastKey;
			}

			rs.close();
			state.close();

			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}
            
			int size = iColl.size();
			if(enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP&&size>1){
				IndexedCollection newIColl = (IndexedCollection)iColl.clone();
				newIColl.removeAll();
				for(int k=0;k<size;k++){
					newIColl.addElement(iColl.getElementAt(size-k-1));
				}
				context.getKeyedCollection().addElement(newIColl);
			}
		} catch (SQLException se) {
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.retrieveRecords : ").append(e)
					.toString());
			throw new TranFailException("9000", "EJService.retrieveRecords", e
					.getMessage(), e.toString());
		} finally {
			if (isNewConnection && connection != null)
				releaseConnection(connection);
		}

	}
	//历史记录
	public void retrieveHisRecords(Context context, TableEnquiryInfo enquiryInfo, String condition, String iCollName,  Connection connection) throws SQLException,
			TranFailException, CTEException {
		
		// History-table paging over every configured column. The sequence condition is built with
		// a leading " and ", so when the caller passes no condition, " where 1=1" gives it
		// something to attach to. A first page, with no sequence condition, is ordered ascending
		// by sequence. Unlike the variants above, the keys are never cleared for short results.
		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		
		if(tableSequenceColumn==null)
        {
            throw new TranFailException("9003", "EJService.retrieveRecords",
                    "配置文件错误，需要配置[tableSequenceColumn]参数。", "");
        }
		
		try {
			if (isNewConnection)
				connection = getConnection();
			int recordSize = 0;

			StringBuffer strSQLBuf = null;
			String hisTableName = getHistoryTableName(context);
			Statement state = connection.createStatement();
			ResultSet rs = null;
			if (enquiryInfo.firstKey == null && enquiryInfo.lastKey == null) {
				strSQLBuf = new StringBuffer("select ");
				strSQLBuf.append(" count(*) from ");
				strSQLBuf.append(hisTableName);
				
				if (condition != null) {
					strSQLBuf.append(" where ");
					strSQLBuf.append(condition);
				}
				rs = state.executeQuery(strSQLBuf.toString());
				if (rs.next()) {
					recordSize = rs.getInt(1);
					enquiryInfo.recordSize = recordSize;
				}
				rs.close();

				if(recordSize<maxLine){
					enquiryInfo.currentIdx = recordSize;
				}else{
					enquiryInfo.currentIdx = maxLine;
				}

			}

			strSQLBuf = new StringBuffer("select ");
			int len = columns.size();
			int i = 0;
			for (i = 0; i < len; i++) {
				TableColumn aColumn = (TableColumn)columns.elementAt(i);
				if(aColumn.columnName.equals(tableSequenceColumn)){
					break;
				}
			}
			// Here the search for the sequence column runs over the configured column names rather
			// than a caller list.
			if(i==len){
				strSQLBuf.append(new StringBuffer(tableSequenceColumn).append(
						",").toString()) ;
			}
			for (i = 0; i < len; i++) {
				TableColumn aColumn = (TableColumn)columns.elementAt(i);
				if (i < len - 1) {
					strSQLBuf.append(new StringBuffer(String.valueOf(aColumn.columnName)).append(",").toString());
				} else {
					strSQLBuf.append(new StringBuffer(String.valueOf(aColumn.columnName)).append(" ").toString());
				}
			}
			strSQLBuf.append(new StringBuffer(" from ").append(hisTableName).toString());
			
			
			String appendConditon = "";
			if (enquiryInfo.firstKey != null && enquiryInfo.lastKey != null) {
				if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEDOWN) {
					appendConditon = new StringBuffer(" and ").append(tableSequenceColumn).append(">").append(
								enquiryInfo.lastKey).append(" order by ").append(tableSequenceColumn)
								.toString();
					enquiryInfo.currentIdx = enquiryInfo.currentIdx+maxLine;
					if(enquiryInfo.currentIdx>recordSize){
						enquiryInfo.currentIdx=recordSize;
					}
				} else {
					// Page-up reads rows below firstKey in descending order, so the page nearest
					// the current one comes first.
					appendConditon = new StringBuffer(" and ").append(tableSequenceColumn).append("<").append(
								enquiryInfo.firstKey).append(" order by ").append(tableSequenceColumn)
								.append(" desc").toString();
					enquiryInfo.currentIdx = enquiryInfo.currentIdx-maxLine;
					// On a page-up, currentIdx moves back by maxLine and is floored at 0. Example:
					// 20 with maxLine 30 gives 0.
					if(enquiryInfo.currentIdx<0){
						enquiryInfo.currentIdx=0;
					}
				}
			}
			
			if(condition!=null){
				strSQLBuf.append(" where ");
				strSQLBuf.append(condition);
				strSQLBuf.append(appendConditon);
			}else{
				// "where 1=1" is always true, so it changes no rows; it only lets the " and "
				// condition attach when the caller gave no condition.
				if(appendConditon.length()>0) strSQLBuf.append(" where 1=1");
				strSQLBuf.append(appendConditon);
			}
			// Ascending sequence order is added only when no sequence condition was built, because
			// that condition already ends with its own order by.
			if(appendConditon.length()==0) strSQLBuf.append(" order by ").append(tableSequenceColumn);

			rs = state.executeQuery(strSQLBuf.toString());
			IndexedCollection iColl = (IndexedCollection) context
					.getElementAt(iCollName);
			KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(0);
			int idx = 0;
			String lastKey = null;
			while (rs.next()) {
				if (idx != 0) {
					kColl = (KeyedCollection) kColl.clone();
					iColl.addElement(kColl);
				} else {
					enquiryInfo.firstKey = rs.getString(tableSequenceColumn);
				}

				for (i = 0; i < len; i++) {
					TableColumn column = (TableColumn)columns.elementAt(i);
					String dataName = null;
					if (column==null) {
						rs.close();
						state.close();

						throw new TranFailException("9001",
								"EJService.retrieveRecord",
								"Column Not defined in service!", "");
					}
					dataName = column.dataName;

					String data = rs.getString(column.columnName);
					if (data != null) {
						data = data.trim();
					}

					kColl.setValueAt(dataName, data);
				}
				lastKey = rs.getString(tableSequenceColumn);
				idx++;
				if (idx >= maxLine) {
					break;
				}
			}
			// The keys are updated after every page, even when all rows fit on one page.
			if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP) {
				enquiryInfo.lastKey = enquiryInfo.firstKey;
				enquiryInfo.firstKey = lastKey;
			} else {
				enquiryInfo.lastKey = lastKey;
			}
            
			// The reversed copy is added to the context before the result set and statement are
			// closed; iColl itself keeps the read order.
			int size = iColl.size();
			if(enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP&&size>1){
				IndexedCollection newIColl = (IndexedCollection)iColl.clone();
				newIColl.removeAll();
				for(int k=0;k<size;k++){
					newIColl.addElement(iColl.getElementAt(size-k-1));
				}
				context.getKeyedCollection().addElement(newIColl);
			}
			rs.close();
			state.close();

			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}
		} catch (SQLException se) {
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.retrieveRecords : ").append(e)
					.toString());
			throw new TranFailException("9000", "EJService.retrieveRecords", e
					.getMessage(), e.toString());
		} finally {
			if (isNewConnection && connection != null)
				releaseConnection(connection);
		}

	}
	
	/**
	 * Working-table paging over every configured column, built like the history variant above. It
	 * differs in two ways: a page-down caps currentIdx at maxLine, and a page-up reverses iColl in
	 * place instead of adding a reversed copy to the context.
	 */
	public void retrieveRecords(Context context, TableEnquiryInfo enquiryInfo, String condition, String iCollName,  Connection connection) throws SQLException,
			TranFailException, CTEException {
		
		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		
		if(tableSequenceColumn==null)
        {
            throw new TranFailException("9003", "EJService.retrieveRecords",
                    "配置文件错误，需要配置[tableSequenceColumn]参数。", "");
        }
		
		try {
			if (isNewConnection)
				connection = getConnection();
			int recordSize = 0;

			StringBuffer strSQLBuf = null;
			String tableName = getTableName(context);
			Statement state = connection.createStatement();
			ResultSet rs = null;
			if (enquiryInfo.firstKey == null && enquiryInfo.lastKey == null) {
				strSQLBuf = new StringBuffer("select ");
				strSQLBuf.append(" count(*) from ");
				strSQLBuf.append(tableName);
				
				if (condition != null) {
					strSQLBuf.append(" where ");
					strSQLBuf.append(condition);
				}
				rs = state.executeQuery(strSQLBuf.toString());
				if (rs.next()) {
					recordSize = rs.getInt(1);
					enquiryInfo.recordSize = recordSize;
				}
				rs.close();
				if(recordSize<maxLine){
					enquiryInfo.currentIdx = recordSize;
				}else{
					enquiryInfo.currentIdx = maxLine;
				}
			}

			strSQLBuf = new StringBuffer("select ");
			int len = columns.size();
			int i = 0;
			for (i = 0; i < len; i++) {
				TableColumn aColumn = (TableColumn)columns.elementAt(i);
				if(aColumn.columnName.equals(tableSequenceColumn)){
					break;
				}
			}
			if(i==len){
				strSQLBuf.append(new StringBuffer(tableSequenceColumn).append(
						",").toString()) ;
			}
			for (i = 0; i < len; i++) {
				TableColumn aColumn = (TableColumn)columns.elementAt(i);
				if (i < len - 1) {
					strSQLBuf.append(new StringBuffer(String.valueOf(aColumn.columnName)).append(",").toString());
				} else {
					strSQLBuf.append(new StringBuffer(String.valueOf(aColumn.columnName)).append(" ").toString());
				}
			}
			strSQLBuf.append(new StringBuffer(" from ").append(tableName).toString());
			
			
			String appendConditon = "";
			if (enquiryInfo.firstKey != null && enquiryInfo.lastKey != null) {
				if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEDOWN) {
					appendConditon = new StringBuffer(" and ").append(tableSequenceColumn).append(">").append(
								enquiryInfo.lastKey).append(" order by ").append(tableSequenceColumn)
								.toString();
					enquiryInfo.currentIdx = enquiryInfo.currentIdx+maxLine;
					if(enquiryInfo.currentIdx>maxLine){
						enquiryInfo.currentIdx=maxLine;
					}
				} else {
					appendConditon = new StringBuffer(" and ").append(tableSequenceColumn).append("<").append(
								enquiryInfo.firstKey).append(" order by ").append(tableSequenceColumn)
								.append(" desc").toString();
					// Moving back one page, currentIdx is floored at 0. Example: 25 with maxLine
					// 30 gives 0.
					enquiryInfo.currentIdx = enquiryInfo.currentIdx-maxLine;
					if(enquiryInfo.currentIdx<0){
						enquiryInfo.currentIdx=0;
					}
				}
			}
			
			// The caller's condition is followed directly by the sequence condition, which already
			// starts with " and ".
			if(condition!=null){
				strSQLBuf.append(" where ");
				strSQLBuf.append(condition);
				strSQLBuf.append(appendConditon);
			}else{
				if(appendConditon.length()>0) strSQLBuf.append(" where 1=1");
				strSQLBuf.append(appendConditon);
			}
			if(appendConditon.length()==0) strSQLBuf.append(" order by ").append(tableSequenceColumn);

			rs = state.executeQuery(strSQLBuf.toString());
			IndexedCollection iColl = (IndexedCollection) context
					.getElementAt(iCollName);
			KeyedCollection kColl = (KeyedCollection) iColl.getElementAt(0);
			int idx = 0;
			String lastKey = null;
			while (rs.next()) {
				if (idx != 0) {
					kColl = (KeyedCollection) kColl.clone();
					iColl.addElement(kColl);
				} else {
					enquiryInfo.firstKey = rs.getString(tableSequenceColumn);
				}

				for (i = 0; i < len; i++) {
					TableColumn column = (TableColumn)columns.elementAt(i);
					String dataName = null;
					if (column==null) {
						rs.close();
						state.close();

						throw new TranFailException("9001",
								"EJService.retrieveRecord",
								"Column Not defined in service!", "");
					}
					dataName = column.dataName;

					String data = rs.getString(column.columnName);
					if (data != null) {
						data = data.trim();
					}

					kColl.setValueAt(dataName, data);
				}
				lastKey = rs.getString(tableSequenceColumn);
				idx++;
				if (idx >= maxLine) {
					break;
				}
			}
			if (enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP) {
				enquiryInfo.lastKey = enquiryInfo.firstKey;
				enquiryInfo.firstKey = lastKey;
			} else {
				enquiryInfo.lastKey = lastKey;
			}
            
			int size = iColl.size();
			if(enquiryInfo.pageMode == TableEnquiryInfo.PAGEUP&&size>1){
				IndexedCollection newIColl = (IndexedCollection)iColl.clone();
				newIColl.removeAll();
				for(int k=0;k<size;k++){
					newIColl.addElement(iColl.getElementAt(size-k-1));
				}
				// replaceElementAt writes the reversed elements back into iColl position by
				// position. Example: [r1, r2, r3] becomes [r3, r2, r1] in the collection the
				// caller passed in.
				for (int k = 0; k < size; k++)
					iColl.replaceElementAt(k, newIColl.getElementAt(k));
			}
			rs.close();
			state.close();

			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}
		} catch (SQLException se) {
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.retrieveRecords : ").append(e)
					.toString());
			throw new TranFailException("9000", "EJService.retrieveRecords", e
					.getMessage(), e.toString());
		} finally {
			if (isNewConnection && connection != null)
				releaseConnection(connection);
		}

	}

	/**
	 * Linear, case-sensitive search of the configured columns by name. If a name is configured
	 * twice, the first definition wins; an unknown name returns null.
	 */
	private TableColumn getColumnDefine(String columnName) {
		for (int i = 0; i < columns.size(); i++) {
			TableColumn column = (TableColumn) columns.elementAt(i);
			if (column.columnName.equals(columnName)) {
				return column;
			}
		}
		return null;
	}

	/**
	 * Reads the context field named by column.dataName and converts it to a JDBC object according
	 * to columnType. Any exception from the context lookup is treated as a missing value and
	 * returns null, which callers bind with setNull. CHAR, VARCHAR and LONGVARCHAR become strings,
	 * and types not listed pass through unchanged.
	 */
	private Object getColumnObject(Context context, TableColumn column) {
		Object obj = null;
		try {
			obj = context.getValueAt(column.dataName);
		} catch (Exception e) {}
		
		if (obj == null) {
			return obj;
		}

		String columnType = column.columnType;

		if (columnType.equals("CHAR") || columnType.equals("VARCHAR")
				|| columnType.equals("LONGVARCHAR")) {
			// Conversion goes through toString, so any object type in the context is accepted for
			// text columns.
			return obj.toString();
		} else if (columnType.equals("INTEGER")) {
			// The text must be a whole number: "12" gives 12, while "12.5" throws
			// NumberFormatException, which callers rethrow as TranFailException 9000.
			return new Integer(obj.toString());
		} else if (columnType.equals("DECIMAL")) {
			BigDecimal bignum = new BigDecimal(obj.toString());
			// setScale without a rounding mode pads to 15 decimal places but throws
			// ArithmeticException when rounding would be needed. Example: "12.5" gives
			// 12.500000000000000.
			return bignum.setScale(15);
		} else
			return obj;
	}

	/**
	 * Same conversion as the two-argument form, but it reads the context field named by the caller
	 * instead of the column's configured dataName; this is how the dataMap overrides reach the
	 * value.
	 */
	private Object getColumnObject(Context context, String dataName,
			TableColumn column) {
		Object obj = null;
		try {
			obj = context.getValueAt(dataName);
		} catch (Exception e) {}
		
		if (obj == null) {
			return obj;
		}

		String columnType = column.columnType;

		if (columnType.equals("CHAR") || columnType.equals("VARCHAR")
				|| columnType.equals("LONGVARCHAR")) {
			return obj.toString();
		} else if (columnType.equals("INTEGER")) {
			return new Integer(obj.toString());
		} else if (columnType.equals("DECIMAL")) {
			BigDecimal bignum = new BigDecimal(obj.toString());
			return bignum.setScale(15);
		} else
			return obj;
	}

	/**
	 * Appends without checking for duplicates, so a repeated column name appears twice in inserts,
	 * and getColumnDefine returns the first definition.
	 */
	private void addColumn(TableColumn aColumn) {
		columns.addElement(aColumn);
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Builds a parameterized insert for every configured column in list order, with one
	 * placeholder per column. Example: columns A, B, C on table S.T give "insert into S.T( A,B,C)
	 * values(?,?,?)". At least one column must be configured, because the last column closes both
	 * parentheses.
	 */
	private String getInsertString(Context context) throws Exception {
		/** 从上下文中取日志表的表名 * */
		String tbName = getTableName(context);

		StringBuffer sqlStrBuf = new StringBuffer(new StringBuffer("insert "
				+ "into ").append(tbName).append("( ").toString());
		int len = columns.size();
		for (int i = 0; i < columns.size(); i++) {
			TableColumn aColumn = (TableColumn) columns.elementAt(i);
			if (i < len - 1) {
				sqlStrBuf.append(new StringBuffer(String.valueOf(aColumn.columnName))
						.append(",").toString());
			} else {
				sqlStrBuf.append(new StringBuffer(String.valueOf(aColumn.columnName)).append(
						")").toString());
			}
		}
		sqlStrBuf.append(" values(");

		for (int i = 0; i < columns.size(); i++) {
			TableColumn aColumn = (TableColumn) columns.elementAt(i);
			if (i < len - 1) {
				sqlStrBuf.append("?,");
			} else {
				sqlStrBuf.append("?)");
			}
		}

		return sqlStrBuf.toString();
	}

	/**
	 * Resolves the working table name from the context key filled by initEJGeneration or
	 * changeEJGeneration, prefixing "schema." when a schema is set and appending the channel value
	 * from channelDataField when splitForChannel is on. Example: schema EJ, working name EJLOG1
	 * and channel 02 give EJ.EJLOG102. Both context values are cast to String, so a non-String
	 * value throws ClassCastException.
	 */
	protected String getTableName(Context context) throws Exception {
		String workingTableName = (String) context
				.getValueAt(workingTableField);
		String tbName = null;
		if (splitForChannel) {
			String clientType = (String) context.getValueAt(channelDataField);
			if (schema != null) {
				tbName = new StringBuffer(schema).append(".").append(
						workingTableName).append(clientType).toString();
			} else {
				tbName = new StringBuffer(String.valueOf(workingTableName)).append(clientType)
						.toString();
			}
		} else {
			if (schema != null) {
				tbName = new StringBuffer(schema).append(".").append(
						workingTableName).toString();
			} else {
				tbName = workingTableName;
			}
		}
		return tbName;
	}

	/**
	 * Same composition as getTableName, but it reads the last-table key; backupHistory uses it to
	 * find the rows to move.
	 */
	protected String getLastTableName(Context context) throws Exception {
		String lastingTableName = (String) context
				.getValueAt(lastingTableField);
		String tbName = null;
		if (splitForChannel) {
			String clientType = (String) context.getValueAt(channelDataField);
			if (schema != null) {
				tbName = new StringBuffer(schema).append(".").append(
						lastingTableName).append(clientType).toString();
			} else {
				tbName = new StringBuffer(String.valueOf(lastingTableName)).append(clientType)
						.toString();
			}
		} else {
			if (schema != null) {
				tbName = new StringBuffer(schema).append(".").append(
						lastingTableName).toString();
			} else {
				tbName = lastingTableName;
			}
		}
		return tbName;
	}
	/**
	 * Composes the history table name from the configured historyTableName rather than from the
	 * context, with the same schema prefix and channel suffix rules. Without a schema, channel
	 * splitting or a configured name, it returns null, which backupHistory rejects.
	 */
	protected String getHistoryTableName(Context context) throws Exception {
		String tbName = null;
		if (splitForChannel) {
			String clientType = (String) context.getValueAt(channelDataField);
			if (schema != null) {
				tbName = new StringBuffer(schema).append(".").append(
						historyTableName).append(clientType).toString();
			} else {
				tbName = new StringBuffer(String.valueOf(historyTableName)).append(clientType)
						.toString();
			}
		} else {
			if (schema != null) {
				tbName = new StringBuffer(schema).append(".").append(
						historyTableName).toString();
			} else {
				tbName = historyTableName;
			}
		}
		return tbName;
	}
	/**
	 * 把LastTable全部移位HisTable表里面
	 */
	
	public void backupHistory(Context context, String recordSizeField, Connection connection) throws SQLException,TranFailException, CTEException {
		// Moves every row of the last table into the history table: it copies all columns except
		// the sequence column, records the row count in the context, then deletes the rows from
		// the last table. On a borrowed connection the copy and the delete commit together, and
		// any failure rolls both back in finally. With a caller-supplied connection, the caller
		// must commit.
		boolean isNewConnection = false;
		if (connection == null) {
			isNewConnection = true;
		}
		try {
			if (isNewConnection)
				connection = getConnection();

			String hisTable = getHistoryTableName(context);
			String lastTable = getLastTableName(context);

			if(hisTable==null||lastTable==null){
				throw new TranFailException("9000", "EJService.addRecord","日志服务定义不完整，表名没有找到", "");				
			}
			
			// The select is run only for its ResultSetMetaData, which supplies the last table's
			// column names.
			String strSQL = new StringBuffer("Select * from ").append(lastTable).toString();
			Statement state = connection.createStatement();
			ResultSet rs = state.executeQuery(strSQL);
			ResultSetMetaData metaData = rs.getMetaData();
			
			StringBuffer columnNames = new StringBuffer("");
			//获取备份表的字段，除序号
			for (int i = 0; i < metaData.getColumnCount(); i++) {
                String columnName = metaData.getColumnName(i + 1);
                
                // The sequence column is left out of both the insert list and the select list, so
                // the history table receives no value for it from the last table. Example: RECN,
                // A, B gives the list A,B.
                if (!columnName.equals(tableSequenceColumn)) {
                    if (columnNames.length() == 0){
                        columnNames.append(columnName);
                    } else {
                        columnNames.append(new StringBuffer(",").append(columnName).toString());
                    }
                }
			}
			rs.close();
			// The same column list is used on both sides, so the history table must have columns
			// with these names. Example: "INSERT INTO H (A,B) SELECT A,B FROM L".
			String backupStr = new StringBuffer("INSERT INTO ").append(hisTable).append(" (").append(columnNames).append(") SELECT ").append(columnNames).append(" FROM ").append(lastTable).toString();
			state.execute(backupStr);
			
			// 设置备份表记录的个数
			ResultSet  set = state.executeQuery(new StringBuffer("select count(*) from ").append(lastTable).toString());
			
			if (set.next()) {				
				// A null recordSizeField skips storing the count, and a failure to store it is
				// ignored.
				if(recordSizeField!=null){
				try {
					context.setValueAt(recordSizeField, set.getString(1));
				} catch (Exception e) {
				
				}
			}}
			set.close();
			
			// The delete runs on the same connection after the copy, so when this method owns the
			// connection the rows leave the last table only together with the commit below.
			String delStr = new StringBuffer("delete from ").append(lastTable).toString();
			state.executeUpdate(delStr);
			state.close();

			if (isNewConnection) {
				connection.commit();
				releaseConnection(connection);
				connection = null;
			}
		} catch (SQLException se) {
			throw se;
		} catch (TranFailException te) {
			throw te ;
		} catch (Exception e) {
			System.out.println(new StringBuffer(
					"Exception from EJService.addRecord : ").append(e).toString());
			throw new TranFailException("9000", "EJService.addRecord", e.getMessage(), e.toString());
		} finally {
			if (isNewConnection && connection != null) {
			    if (connection != null){
				    try {
				        connection.rollback();
				    } catch (Exception e1) {}
				}
				
				releaseConnection(connection);
			}
		}
	}
	
	/**
	 * ***************************** 获得数据库连接
	 *
	 * @throws SQLException
	 * @throws CTEException
	 * ***************************
	 */
	private Connection getConnection() throws SQLException, CTEException {

		// The pool is looked up from the root context by poolServiceName on first use and kept in
		// jdbcConnectionPool for later calls. A lookup failure, or a TranFailException from the
		// pool, is rethrown as CTEException. Each connection is borrowed for dataSourceName.
		if (jdbcConnectionPool == null) {
			try {
				Context rootContext = Context.getRoot();
				jdbcConnectionPool = (JDBCConnectionPool) rootContext.getService(this.poolServiceName);
			} catch (Exception e) {
				System.out.println(new StringBuffer(
						"Exception from EJService.getConnection : ")
						.append(e).toString());
				throw new CTEException("CTEException, 990001",
						"EJService.getConnection()", e.toString());
			}
		}

		try {
		    return jdbcConnectionPool.getConnection(this.dataSourceName);
		} catch(TranFailException e) {
			throw new CTEException("FATAL_ERROR, 990001", "EJService.getConnection()",
			        e.toString());
		}
	}

	/**
	 * ***************************** 将数据库连接放回连接池
	 *
	 * @throws CTEException
	 * ***************************
	 */

	private void releaseConnection(Connection connection) throws CTEException {

		// Performs the same lazy pool lookup as getConnection, so releasing also works if this is
		// the first pool access. The connection is then returned under dataSourceName, and any
		// failure is rethrown as CTEException.
		if (this.jdbcConnectionPool == null) {
			try {
				Context rootContext = Context.getRoot();
				jdbcConnectionPool = (JDBCConnectionPool) rootContext
						.getService(this.poolServiceName);
			} catch (Exception e) {
				System.out.println(new StringBuffer(
						"Exception from EJService.getConnection : ")
						.append(e).toString());
				throw new CTEException("FATAL_ERROR, 990002",
						"EJService.releaseConnection", e.toString());
			}
		}

		try {
			jdbcConnectionPool.releaseConnection(this.dataSourceName, connection);
		} catch (Exception e) {
			throw new CTEException("FATAL_ERROR, 990002",
					"EJService.releaseConnection", e.toString());
		}
	}
}
