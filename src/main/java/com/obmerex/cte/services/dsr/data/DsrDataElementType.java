/*
 * Mutable description of one data item in a DSR template, with format and unformat hooks that pass
 * each value through unchanged.
 */
package com.obmerex.cte.services.dsr.data;

import com.obmerex.cte.services.dsr.DsrException;

/**
 * DSR交易模版中的数据项: 数据名、取不到值时的默认值(固定值)、
 * 输入输出类型(1 只发送, 2 只接收, 其他 收发)和格式
 */
public class DsrDataElementType {

	private String dataName;
	private String dataValue;
	private int IOType;
	private String format;

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public String getDataValue() {
		return dataValue;
	}

	public void setDataValue(String dataValue) {
		this.dataValue = dataValue;
	}

	public int getIOType() {
		return IOType;
	}

	public void setIOType(int type) {
		IOType = type;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * Only stores the string; format and unformat here do not consult it. It is declared to throw
	 * Exception although this body never throws.
	 */
	public void setFormat(String fmt) throws Exception {
		format = fmt;
	}

	/** 发送前的格式化, 缺省原样发送 */
	public String format(String src) throws DsrException {
		return src;
	}

	/** 接收后的反格式化, 缺省原样返回 */
	public String unformat(String src) {
		return src;
	}
}
