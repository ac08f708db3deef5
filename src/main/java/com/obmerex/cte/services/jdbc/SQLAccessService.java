/*
 * Runs a configured list of SQL statements on a pooled JDBC connection. It reads bind values from
 * a Context or keyed collection and writes query results back into it. persistentFrom parses the
 * XML node once, and each element child becomes a JDBCSQLDefine through initSql. initSql expands
 * {begin,end} ranges, turns $[NAME] markers into ? parameters and derives output names from the
 * select list. executeSQL then runs each statement in order: genSQL substitutes #[NAME] text,
 * getDataArrayLength gives the repeat count, and vr binds parameters through getValueByName.
 */
package com.obmerex.cte.services.jdbc;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.IndexedCompoundedElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.KeyedCompoundedElement;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SQLAccessService extends Service implements SqlAccessInteface {
	/**
	 * Statement definitions in the order their element nodes appear; executeSQL runs them in this
	 * order for every data set.
	 */
	private Vector vSql = new Vector();
	/**
	 * Driver kind codes; setDriverType maps the DriverType attribute onto one of the first three.
	 */
	static int ORACLE = 0;

	static int DB2 = 1;

	static int INFORMIX = 2;

	static int JDBCODBC = 3;

	private String dbResourceName = null;

	private String DBDriver = null;

	/**
	 * Keeps 0, the ORACLE code, when the attribute matches none of the names in setDriverType.
	 */
	private int iDriveType = 0;

	/**
	 * Service-level ICollName; when set, executeSQL runs the whole statement list once per element
	 * of that indexed collection, and getDataArrayLength rejects starred parameters.
	 */
	private String iCollName = null;

	public SQLAccessService() {
	}

	public SQLAccessService(String name) {
		super(name);
	}

	/**
	 * Accepts only a Context or a KeyedCompoundedElement; null or any other type raises the
	 * generic exception below before a connection is taken. Results land in the same container the
	 * inputs come from.
	 */
	public void executeSQL(Object dataColl) throws TranFailException, Exception {
		PreparedStatement preStmt = null;
		Connection con = null;
		ResultSet set = null;
		String curSql = "";
		String msg = "";
		Context ctx = null;
		String curName = "";
		KeyedCompoundedElement kColl = null;
		boolean updateMark = false;
		Exception ctee = new Exception(
				"SQLAccessService.executeSQL(...)提供的参数中存在系统无法识别的数据集合类型！");
		if (dataColl == null) {
			throw ctee;
		}
		if (dataColl instanceof Context) {
			ctx = (Context) dataColl;
		} else {
			if (dataColl instanceof KeyedCompoundedElement) {
				kColl = (KeyedCompoundedElement) dataColl;
			} else {
				throw ctee;
			}
		}

		try {
			con = getConnection(dbResourceName);
			int iCollLength = 0;
			int iCollIndex = 0;
			IndexedCompoundedElement iCollMain = null;
			// In per-element mode the collection is read once up front, so its size is fixed for
			// the whole run.
			if (iCollName != null) {
				iCollMain = (ctx == null) ? (IndexedCompoundedElement) kColl
						.getElementAt(iCollName) : (IndexedCompoundedElement) ctx
						.getElementAt(iCollName);
				iCollLength = iCollMain.size();
			}

			// An empty collection breaks out before any statement runs, so nothing is executed or
			// committed; in single-set mode the loop condition is false and the body runs once.
			do { // 判断是否循环操作SQL语句
				if (iCollName != null) {
					if (iCollLength == 0)
						break;
					// Each element becomes kColl; plain $ parameters read it first and fall back
					// to the Context, while #[NAME] and starred lookups read the Context whenever
					// one was passed.
					kColl = (KeyedCompoundedElement) iCollMain
							.getElementAt(iCollIndex);
				}
				for (int k = 0; k < vSql.size(); k++) {
					JDBCSQLDefine sqlDef = (JDBCSQLDefine) vSql.elementAt(k);
					curName = sqlDef.name;
					// #[NAME] values are pasted into the SQL text before preparing, so they are
					// resolved once per statement per data set, not once per loop index.
					String sql = genSQL(ctx, kColl, sqlDef.sqlExp);
					curSql = sql;
					// Returns 1 when the statement has no starred parameters, and 0 when a
					// referenced array is empty or missing, in which case the statement is
					// skipped.
					int length = getDataArrayLength(ctx, kColl, sqlDef.vInput);
					for (int index = 0; index < length; index++) { // 按循环数据长度逐次执行
						// A fresh statement is prepared for each index and closed at the end of
						// the iteration, so set and preStmt are null again when the next iteration
						// starts.
						preStmt = con.prepareStatement(sql);
						// 变量绑定
						msg = vr(preStmt, sqlDef.vInput, ctx, kColl, index);

						// sqlType is the first six characters of the expression; anything other
						// than "select" is run as an update.
						if (sqlDef.sqlType.equals("select")) {
							set = preStmt.executeQuery();

							IndexedCompoundedElement iColl = null;
							// 获得查询返回结果存储集合
							if (sqlDef.iCollName != null) {
								// A missing result collection makes getElementAt throw; a new
								// empty IndexedCollection with that name is then added to the
								// container so later lookups find it.
								try {
									if (ctx != null) {
										iColl = (IndexedCompoundedElement) ctx
												.getElementAt(sqlDef.iCollName);
									} else {
										iColl = (IndexedCompoundedElement) kColl
												.getElementAt(sqlDef.iCollName);
									}
								} catch (Exception e) {
									iColl = new IndexedCollection();
									iColl.setName(sqlDef.iCollName);
									if (ctx != null) {
										ctx.addElement(iColl);
									} else {
										kColl.addElement(iColl);
									}
								}
							}

							int cnt = 0;
							KeyedCompoundedElement tmpP = null;
							// The first existing element, cloned before any rows are read, serves
							// as the template for new rows so they carry the same fields.
							if (iColl != null) {
								if (iColl.getSize() > 0) {
									tmpP = (KeyedCompoundedElement) iColl
											.getElement(0).clone();
								}
							}
							boolean isExist = false;
							while (set.next()) {
								isExist = true;
								KeyedCompoundedElement kc = null;
								// 判断是否需要创建元素数据
								if (iColl != null) {
									// Without append, rows overwrite existing elements by
									// position; with append, or once existing ones run out, a
									// template clone or an empty KeyedCollection is added.
									// Example: 2 existing elements and 3 rows without append reuse
									// both, add one, and leave cnt at 3.
									if (cnt < iColl.size()
											&& (!sqlDef.isAppend)) {
										kc = (KeyedCompoundedElement) iColl
												.getElement(cnt++);
									} else {
										if (tmpP != null) {
											kc = (KeyedCompoundedElement) tmpP
													.clone();
										} else {
											kc = new KeyedCollection();
										}
										iColl.addElement(kc);
										cnt++;
									}
								} else if (ctx == null) {
									kc = kColl;
								}

								// 获得查询数据，并存入内存
								for (int i = 0; i < sqlDef.vOutput.size(); i++) {
									// Output names map to result columns by position, so the
									// select list order fixes which column goes to which name; SQL
									// NULL is stored as an empty string.
									String dataName = (String) sqlDef.vOutput
											.elementAt(i);
									String value = set.getString(i + 1);
									if (value == null) {
										value = "";
									}
									if (kc != null) {
										// A field not yet present makes setValueAt throw, and it
										// is then created with addDataField.
										try {
											kc.setValueAt(dataName, value);
										} catch (Exception exe) {
											kc
													.addDataField(dataName,
															value);
										}
									} else {
										try {
											ctx.setValueAt(dataName, value);
										} catch (Exception exe) {
											ctx
													.getKeyedCollection()
													.addDataField(dataName,
															value);
										}
									}
								}
							}

							// 清理不用的存储空间
							if ((iColl != null) && (!sqlDef.isAppend)) {
								// Elements beyond the last row written are removed so stale rows
								// from an earlier run do not remain, and with no rows the
								// collection is emptied. Example: 5 elements and 3 rows remove
								// indices 4 and 3.
								if (isExist) {
									for (int j = iColl.size() - 1; j >= cnt; j--) {
										iColl.removeElementAt(j);
									}
								} else {
									iColl.removeAll();
								}
							}

							// 判断查询是否成功
							if ((sqlDef.succCond != null) && (!isExist)) {
								// For a select, any non-empty succCond only means at least one row
								// must come back; the condition text itself appears only in the
								// message. Code suffix "001" marks this case, "002" a failed
								// update.
								throw new TranFailException(curName + "001",
										"SQLAccessService.executeSQL()",
										"数据查询失败，条件判断[result "
												+ sqlDef.succCond + "]不满足。",
										"通过SQL语句访问数据库失败.运行的SQL语句为["
												+ curSql + "],\n变量绑定信息为["
												+ msg.toString()
												+ "],数据操作失败，条件判断[result "
												+ sqlDef.succCond + "]不满足。", "");
							}

						} else {
							// Marks that a commit, or a rollback on failure, is needed; pure
							// selects never commit.
							updateMark = true;
							int result = preStmt.executeUpdate();
							// The update count is judged by the definition's isSucc against its
							// succCond.
							if (!sqlDef.isSucc(result)) {
								throw new TranFailException(curName + "002",
										"SQLAccessService.executeSQL()",
										"数据操作失败，条件判断[result "
												+ sqlDef.succCond + "]不满足。",
										"通过SQL语句访问数据库失败.运行的SQL语句为["
												+ curSql + "],\n变量绑定信息为["
												+ msg.toString()
												+ "],数据操作失败，条件判断[result "
												+ sqlDef.succCond + "]不满足。", "");
							}
						}

						// 资源释放
						if (set != null) {
							set.close();
							set = null;
						}
						if (preStmt != null) {
							preStmt.close();
							preStmt = null;
						}

					}// for 含 * 的循环
				}// for sql定义循环
			} while ((iCollName != null) && (++iCollIndex < iCollLength));// do -
			// 循环操作
			// iCollection

			// 提交事务
			if (updateMark)
				con.commit();
			// On success the connection goes back to the pool only after the commit; the catch
			// block returns it on failure.
			releaseConnection(dbResourceName, con);

		} catch (Throwable e) {
			// Each cleanup step has its own try so a failure in one does not skip the rest or
			// replace the original error.
			try {
				if (updateMark)
					con.rollback();
			} catch (Exception e1) {

			}
			try {
				if (set != null) {
					set.close();
				}
			} catch (Exception e1) {

			}
			try {
				if (preStmt != null) {
					preStmt.close();
				}
			} catch (Exception e1) {

			}
			try {
				if (con != null) {
					releaseConnection(dbResourceName, con);
				}
			} catch (Exception e1) {

			}

			// Error codes start with curName, the errCodePrefix of the statement that was running,
			// which defaults to "SQLAccessService".
			if (e instanceof TranFailException) {
				throw (TranFailException) e;
			} else if (e instanceof SQLException) {
				String errorCode = "";
				SQLException sqle = (SQLException) e;
				String errDispMsg = "数据库访问失败，请联系系统管理。";
				// The vendor error code is padded to five digits: 942 gives "00000942", whose last
				// five characters are "00942".
				String sqlCode = "00000" + String.valueOf(sqle.getErrorCode());
				sqlCode = sqlCode.substring(sqlCode.length() - 5);
				errorCode = curName + sqlCode;

				throw new TranFailException(errorCode,
						"SQLAccessService.executeSQL()", e.getMessage(),
						"通过SQL语句访问数据库失败,\n运行的SQL语句为[" + curSql + "],\n变量绑定信息为["
								+ msg.toString() + "],数据操作失败，具体错误信息为:"
								+ CTEConstance.getThrowableStackMsg(sqle), "");

			}
			// Any other failure, including binding and lookup errors, gets the suffix "003".
			throw new TranFailException(curName + "003",
					"SQLAccessService.executeSQL()", e.getMessage(),
					"运行的SQL语句为[" + curSql + "],\n变量绑定信息为[" + msg.toString()
							+ "]，\n具体错误信息为："
							+ CTEConstance.getThrowableStackMsg(e), "");

		}

	}

	/**
	 * <code>getConnection</code>:从数据库连接池管理器取得一个Connection
	 * 
	 * @throws com.obmerex.cte.base.TranFailException
	 *             the exception that this service can throw.
	 */
	private Connection getConnection(String dbResourceName)
			throws TranFailException {
		// Returns null when no pool is set in CTEConstance.
		JDBCConnectionPool pool = CTEConstance.JDBCPool;
		Connection connection = null;
		if (pool != null) {
			connection = pool.getConnection(dbResourceName);
		}
		return connection;
	}

	/**
	 * 获得变量值
	 */

	private String getValueByName(Context ctx, KeyedCompoundedElement kColl,
			String dataName) throws CTEObjectNotFoundException,
			CTEInvalidRequestException, Exception {
		String value;

		// Used for #[NAME] text substitution; reads the Context when one is given, otherwise
		// kColl, and casts the value to String.
		value = (String) ((ctx == null) ? kColl.getValueAt(dataName) : ctx
				.getValueAt(dataName));

		return value;
	}

	/**
	 * Reads dbResource, DriverType and the optional ICollName, then turns each element child into
	 * a statement definition. Any failure is traced and swallowed, keeping the definitions read so
	 * far; the return value is always null.
	 */
	public Object persistentFrom(Node aNode) {
		try {
			super.persistentFrom(aNode);

			dbResourceName = getNodeAttributeValue(aNode, "dbResource");

			DBDriver = getNodeAttributeValue(aNode, "DriverType");

			try {
				iCollName = getNodeAttributeValue(aNode, "ICollName");
			} catch (Exception e) {
			}

			setDriverType(DBDriver);
			NodeList sqlNodes = aNode.getChildNodes();

			if (sqlNodes != null) {
				for (int i = 0; i < sqlNodes.getLength(); i++) {
					Node childNode = sqlNodes.item(i);

					if (CTEConstance.isElementNode(childNode)) {
						JDBCSQLDefine sqlDef = initSql(childNode);
						vSql.add(sqlDef);
					}
				}
			}
		} catch (Exception e) {
			Trace.trace("initialize SQLAccessService failure!");
			e.printStackTrace();

		}
		return null;
	}

	/**
	 * Order matters: ranges are expanded first, then $ markers become ?, then output names come
	 * from the select list, and only then is {^} turned into a comma.
	 */
	private JDBCSQLDefine initSql(Node aNode) throws CTEException {
		JDBCSQLDefine def = new JDBCSQLDefine();
		try {
			def.name = getNodeAttributeValue(aNode, "errCodePrefix");
		} catch (Exception e) {

		}
		// A blank or missing errCodePrefix falls back to "SQLAccessService".
		if (def.name == null || def.name.trim().length() == 0) {
			def.name = "SQLAccessService";
		}

		def.iCollName = getNodeAttributeValue(aNode, "iCollName");
		if (def.iCollName != null && def.iCollName.trim().length() == 0) {
			def.iCollName = null;
		}

		// 获得SQL语句定义
		def.sqlExp = getNodeAttributeValue(aNode, "exp").trim();
		// The expression must be at least six characters long.
		def.sqlType = def.sqlExp.substring(0, 6).toLowerCase();
		def.succCond = getNodeAttributeValue(aNode, "succCond");
		if (def.succCond != null && def.succCond.trim().length() == 0) {
			def.succCond = null;
		}

		try {
			// append stays false when the attribute is absent, since the null lookup throws and is
			// caught, or when its value is not "true" in any letter case.
			def.isAppend = (aNode.getAttributes().getNamedItem("append")
					.getNodeValue().toLowerCase().equals("true"));
		} catch (Exception e) {
		}

		String newStr = def.sqlExp;
		// 展开 {起始,结束} 序号，可出现多处
		int idx1 = indexOfRange(newStr);
		// Example: "select a, col{1,3} from t" takes the text after the last comma before "{",
		// here " col", as the prefix and yields "select a, col1, col2, col3 from t". The first
		// number joins the existing prefix and each later one repeats it.
		while (idx1 != -1) {
			int idx2 = newStr.indexOf("}", idx1);
			String tmpStr = newStr.substring(0, idx1);
			String prefixStr = "";
			int iTmp = tmpStr.lastIndexOf(",");
			prefixStr = tmpStr.substring(iTmp + 1);
			int iTmp1 = newStr.indexOf(",", idx1);
			int beg = Integer.parseInt(newStr.substring(idx1 + 1, iTmp1));
			int end = Integer.parseInt(newStr.substring(iTmp1 + 1, idx2));
			tmpStr += beg;
			for (int i = beg + 1; i <= end; i++) {
				tmpStr += "," + prefixStr + i;
			}
			tmpStr += newStr.substring(idx2 + 1);
			newStr = tmpStr;

			idx1 = indexOfRange(newStr);
		}

		// 处理变量 $[ELEMENT_NAME]
		int iSha = newStr.indexOf("$");
		while (iSha != -1) {
			int iTmp1 = newStr.indexOf("[", iSha);
			String type = "s";

			// A single letter between "$" and "[" sets the bind type, as in $i[AGE]; otherwise the
			// type stays "s".
			if (iSha == iTmp1 - 2) {
				type = newStr.substring(iSha + 1, iTmp1).toLowerCase();
			}
			int iTmp2 = newStr.indexOf("]", iTmp1 + 1);
			String dataElement = newStr.substring(iTmp1 + 1, iTmp2);

			// 识别 * 数组循环读取符号
			if (newStr.length() > iTmp2 + 1 && newStr.charAt(iTmp2 + 1) == '*') {
				// A "*" right after "]" marks a value read per loop index; it is folded into the
				// type, e.g. "s*", and removed with the marker.
				type = type + "*";
				iTmp2++;
			}

			String[] aTmp = { dataElement, type };

			// Inputs are recorded in marker order, which is the order of the ? placeholders that
			// vr binds by position.
			def.vInput.addElement(aTmp);
			newStr = newStr.substring(0, iSha) + "?"
					+ newStr.substring(iTmp2 + 1);

			iSha = newStr.indexOf("$");
		}

		def.sqlExp = newStr;

		if (def.sqlType.equals("select")) {
			String txxStr = def.sqlExp.toLowerCase();
			int iFrom = txxStr.indexOf("from");
			// The column list is the text between the 7-character "select " and the first "from".
			// Each item keeps its last space-separated word and turns its first dot into an
			// underscore: "t.name nm" gives "nm", "t.id" gives "t_id".
			String columnStr = def.sqlExp.substring(7, iFrom);
			StringTokenizer token = new StringTokenizer(columnStr, ",");
			while (token.hasMoreElements()) {
				String tmpStr = (String) token.nextElement();
				tmpStr = tmpStr.trim();
				int lastSp = tmpStr.lastIndexOf(" ");
				if (lastSp != -1)
					tmpStr = tmpStr.substring(lastSp + 1);
				int iDot = tmpStr.indexOf(".");
				if (iDot != -1) {
					tmpStr = tmpStr.substring(0, iDot) + "_"
							+ tmpStr.substring(iDot + 1);
				}

				def.vOutput.addElement(tmpStr);
			}

		}

		// 将 {^} 替换为逗号
		int indx = def.sqlExp.indexOf("{^}");
		while (indx != -1) {
			def.sqlExp = def.sqlExp.substring(0, indx) + ","
					+ def.sqlExp.substring(indx + 3);

			indx = def.sqlExp.indexOf("{^}");
		}

		return def;
	}

	/**
	 * <code>releaseConnection</code>:将Connection释放到数据库连接池管理器
	 */
	private void releaseConnection(String dbResourceName, Connection connection) {
		// Does nothing when no pool is set.
		JDBCConnectionPool pool = CTEConstance.JDBCPool;
		if (pool != null)
			pool.releaseConnection(dbResourceName, connection);
	}

	private void setDriverType(String driverType) {
		if (driverType.compareToIgnoreCase("ORACLE") == 0) {
			iDriveType = ORACLE;
		} else if (driverType.compareToIgnoreCase("DB2") == 0) {
			iDriveType = DB2;
		} else if (driverType.compareToIgnoreCase("INFORMIX") == 0) {
			iDriveType = INFORMIX;
		}
	}

	// 绑定变量
	private String vr(PreparedStatement preStmt, Vector v, Context ctx,
			KeyedCompoundedElement kColl, int index) throws Exception,
			SQLException {
		// Binds each input to parameter position i+1, choosing the setter by the type's first
		// letter; null becomes "", and numeric types need a parsable string. Returns a
		// "type:..,dataName:..,value:..|" log of all bindings, used in error messages.
		StringBuffer tmpStr = new StringBuffer();

		if (v == null || v.isEmpty())
			return "";
		for (int i = 0; i < v.size(); i++) {
			String[] tmp = (String[]) v.elementAt(i);

			String type = tmp[1].trim();
			Object data = getValueByName(ctx, kColl, tmp[0].trim(), type, index);
			if (data == null)
				data = "";

			// generate error message
			tmpStr.append("type:" + type + ",dataName:" + tmp[0] + ",value:"
					+ data + "|");

			if (type.toLowerCase().startsWith("i")) {
				preStmt.setInt(i + 1, Integer.parseInt((String) data));
			} else if (type.toLowerCase().startsWith("s")) {
				preStmt.setString(i + 1, (String) data);
			} else if (type.toLowerCase().startsWith("f")) {
				preStmt.setFloat(i + 1, Float.parseFloat((String) data));
			} else if (type.toLowerCase().startsWith("d")) {
				preStmt.setDouble(i + 1, Double.parseDouble((String) data));
			} else if (type.toLowerCase().startsWith("b")) {
				preStmt.setBytes(i + 1, ((String) data).getBytes());
			} else {
				throw new Exception("SQL语句访问数据库失败，系统不可识别的数据绑定类型："
						+ type);
			}
		}

		// v is non-empty here, so at least one trailing "|" exists to drop.
		tmpStr.deleteCharAt(tmpStr.length() - 1);

		CTEConstance.printDebugeMsg(tmpStr.toString());

		return tmpStr.toString();
	}

	/**
	 * 获得变量值
	 */
	private String getValueByName(Context ctx, KeyedCompoundedElement coll,
			String dataName, String type, int index)
			throws CTEObjectNotFoundException, CTEInvalidRequestException,
			Exception {
		// Starred inputs read one value per loop index: "list.field" reads field from element
		// index of collection list; a plain name reads entry index of a String[] value, or a
		// single value only at index 0.
		if (type.indexOf('*') > 0) { // 类型中带有*则需要按下标读取循环元素
			String value;
			if (dataName.indexOf('.') > 0) { // IndexedCollection读取

				String iCollName = dataName.substring(0, dataName.indexOf('.'));

				IndexedCompoundedElement iColl = (ctx == null) ? (IndexedCompoundedElement) coll
						.getElementAt(iCollName)
						: (IndexedCompoundedElement) ctx
								.getElementAt(iCollName);
				String subDataName = dataName.substring(dataName.indexOf('.') + 1);

				value = (String) ((KeyedCompoundedElement) iColl
						.getElementAt(index)).getValueAt(subDataName);
			} else {
				Object value_1 = (ctx == null) ? coll.getValueAt(dataName)
						: ctx.getValueAt(dataName);

				if (value_1 instanceof String[]) {
					value = ((String[]) value_1)[index];
				} else if (index == 0) {
					value = (String) value_1;
				} else {
					throw new Exception("循环元素取值错误：dataName:" + dataName
							+ ", index:" + index);
				}
			}
			return value;
		} else {
			// Plain inputs read kColl first; if that throws or gives null and a Context exists,
			// the Context is read instead. With no Context the lookup error is rethrown.
			String value = null;
			try {
				value = (String) coll.getValueAt(dataName);
			} catch (Exception e) {
				if (ctx == null)
					throw e;
			}

			if (value == null && ctx != null) {
				value = (String) ctx.getValueAt(dataName);
			}
			return value;
		}
	}

	/**
	 * 获得最大循环数据长度
	 */
	private int getDataArrayLength(Context ctx, KeyedCompoundedElement coll,
			Vector dataDefineList) throws Exception {
		// Starts at 1 so a statement with no starred inputs runs once.
		int length = 1;
		int size = dataDefineList.size();
		boolean hasArray = false;
		String[] refElement = null;

		for (int i = 0; i < size; i++) {
			String[] dataDefine = (String[]) dataDefineList.elementAt(i);

			// Example: $[ids]* holding a String[] of 3 and $[rows.id]* naming a 3-element
			// collection give length 3; a second length of 2 throws.
			if (dataDefine[1].endsWith("*")) {
				if (iCollName != null) {
					throw new Exception(
							"循环参数引用错误，不能够同时使用 IndexedCollection 循环和 * 循环。dataName:"
									+ dataDefine[0]);
				} else {
					String dataName = getArrayName(dataDefine[0]);
					Object data = null;
					int dataSize = 0;
					// A missing element counts as length 0 and becomes the reference, so any later
					// starred input must then also be empty.
					try {
						data = (ctx == null) ? coll.getElementAt(dataName) : ctx
								.getElementAt(dataName);
					} catch (Exception e) {
						hasArray = true;
						refElement = dataDefine;
						length = dataSize;
						continue;
					}

					if (data instanceof IndexedCompoundedElement) {
						dataSize = ((IndexedCompoundedElement) data).size();
						if (hasArray) {
							if (dataSize == length) {

							} else {
								throw createArrayLengthErrorException(
										dataDefine, dataSize, refElement, length);
							}
						} else {
							hasArray = true;
							refElement = dataDefine;
							length = dataSize;
						}
					} else {
						// For a non-collection element, a String[] value gives its length, null
						// gives 0, and any other value counts as 1.
						Object value = ((DataElement) data).getValue();
						if (value != null && value instanceof String[]) {
							dataSize = ((String[]) value).length;
							if (hasArray) {
								if (dataSize == length) {

								} else {
									throw createArrayLengthErrorException(
											dataDefine, dataSize, refElement,
											length);
								}
							} else {
								hasArray = true;
								refElement = dataDefine;
								length = dataSize;
							}
						} else if (value == null) {
							dataSize = 0;
							if (hasArray) {
								if (dataSize == length) {

								} else {
									throw createArrayLengthErrorException(
											dataDefine, dataSize, refElement,
											length);
								}
							} else {
								hasArray = true;
								refElement = dataDefine;
								length = dataSize;
							}
						} else {
							dataSize = 1;
							if (hasArray) {
								if (dataSize == length) {

								} else {
									throw createArrayLengthErrorException(
											dataDefine, dataSize, refElement,
											length);
								}
							} else {
								hasArray = true;
								refElement = dataDefine;
								length = dataSize;
							}
						}
					}

				}
			}
		}

		return length;
	}

	/**
	 * 获得IndexedCollection name
	 */
	private String getArrayName(String name) {
		// "rows.id" gives "rows"; a name with no dot, or with a dot at position 0, is returned
		// unchanged.
		if (name.indexOf('.') > 0) {
			return name.substring(0, name.indexOf('.'));
		} else {
			return name;
		}
	}

	/**
	 * 查找 {起始,结束} 序号的位置，跳过 {^}
	 */
	private int indexOfRange(String s) {
		// Returns the first "{" that does not begin "{^}", or -1.
		int i = s.indexOf("{");
		while (i != -1 && s.startsWith("{^}", i)) {
			i = s.indexOf("{", i + 1);
		}
		return i;
	}

	/**
	 * 创建数据长度不一致异常
	 */
	private Exception createArrayLengthErrorException(String[] dataDefine,
			int dataSize, String[] refElement, int length) {
		Exception e = new Exception("SQL语句访问数据库失败，错误循环数据绑定：type:"
				+ dataDefine[1] + ",dataName:" + dataDefine[0] + ",length:"
				+ dataSize + " 与元素 dataName:" + refElement[0] + ",length:"
				+ length + " 长度不一致");
		return e;
	}

	// 变量引用
	private String genSQL(Context ctx, KeyedCompoundedElement kColl, String sql)
			throws Exception {
		// 处理 #[DATANAME] 引用参数
		String newStr = sql;
		// Each "#[NAME]" is replaced by the value text; the name starts two characters after "#"
		// and ends at the next "]".
		int iSha = newStr.indexOf("#");
		while (iSha != -1) {
			int iT1 = newStr.indexOf("]", iSha);
			String elementName = newStr.substring(iSha + 2, iT1);

			newStr = newStr.substring(0, iSha)
					+ getValueByName(ctx, kColl, elementName)
					+ newStr.substring(iT1 + 1);

			iSha = newStr.indexOf("#");
		}

		return newStr;
	}

}
