package com.obmerex.cte.services.jdbc;

import java.io.Serializable;
import java.util.Vector;

/**
 * 用于描述当调用存储过程返回结果集时获取结果集而用的描述的类。
 */
public class ResultSetDefine implements Serializable {

	/**
	 * Holds parameter names in the order addParam is called; starts empty with room for 10 and
	 * grows past that.
	 */
	private Vector params = new Vector(10);

	private String iCollName = null;
	/**
	 * False by default, so records replace the IndexedCollection's contents unless set otherwise.
	 */
	private boolean append = false;

	/**
	 * 增加一个返回结果集的存储变量。
	 * @param paramName 返回结果集的存储变量名字。
	 */
	public void addParam(String paramName) {
		params.addElement(paramName);
	}

	/**
	 * 获取返回结果集的名字。
	 * @return 返回结果集的名字。
	 */
	public String getICollName() {
		return iCollName;
	}

	/**
	 * 获取返回结果集的标志。
	 * 如果返回 true, 表示将记录追加到已有的IndexedCollection中。
	 * 如果返回 false, 表示先清空IndexedCollection再放入记录。
	 * @return 返回结果集的标志。
	 */
	public boolean getIsAppend() {
		return append;
	}

	/**
	 * 获取返回的一组参数名称。
	 * @return 返回结果集的一组参数名称。
	 */
	public Vector getParams() {
		// Returns the field itself, not a copy, so callers that change this Vector change this
		// definition.
		return params;
	}

	/**
	 * 设置返回结果集的名字。
	 * @param aName 返回结果集的名字。
	 */
	public void setICollName(String aName) {
		iCollName = aName;
	}

	/**
	 * 设置返回结果集的标志。
	 * 如果为 true, 表示将记录追加到已有的IndexedCollection中。
	 * 如果为 false, 表示先清空IndexedCollection再放入记录。
	 * @param isAppend 返回结果集的标志。
	 */
	public void setIsAppend(boolean isAppend) {
		append = isAppend;
	}
}
