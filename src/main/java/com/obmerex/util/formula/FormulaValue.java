/*
 * Carries one formula result as a type code plus a boolean slot and a string slot; a new instance
 * is invalid until nDataType is set.
 */
package com.obmerex.util.formula;

/**
 * 公式的值: nDataType 1 数值(文本存于字符串值), 2 字符串, 3 布尔, 6 无效
 */
public class FormulaValue {

	public int nDataType = 6;

	private boolean bValue;

	private String sValue;

	public boolean bBooleanValue() {
		return bValue;
	}

	public void bBooleanValue(boolean value) {
		bValue = value;
	}

	public String sStringValue() {
		return sValue;
	}

	public void sStringValue(String value) {
		sValue = value;
	}
}
