/*
 * Base checked exception for the engine, carrying an error code string that is set after
 * construction.
 */
package com.obmerex.cte.base;

/**
 * CTE异常的基类，所有CTE*Exception由此派生
 */
public class CTEException extends Exception {

	/**
	 * Starts as the empty string, not null, so getCode returns null only after setCode(null).
	 */
	private String code = "";

	public CTEException() {
		super();
	}
	public CTEException(String message) {
		super(message);
	}
	/**
	 * @param title 异常标题
	 * @param location 异常发生的地方
	 * @param description 异常描述,即getMessage()的返回值
	 */
	public CTEException(String title, String location, String description) {
		super(description);
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
}
