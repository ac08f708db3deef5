/*
 * Stores a date pattern for a data element and formats the current time with it. setFormat rejects
 * a null or blank pattern, naming the element in the error.
 */
package com.obmerex.cte.services.dsr.data;

import com.obmerex.cte.services.dsr.DsrException;

/**
 * 日期数据 format：日期格式
 */

public class DsrWorkdateType extends DsrDataElementType {

	/**
	 * The src argument is ignored; the result is always the current time in the configured
	 * pattern.
	 */
	public String format(String src) throws DsrException {
		return DsrDataConstance.getWorkDate(getFormat());
	}
	
	public  void setFormat(String fmt) throws Exception{
		
		if(fmt == null || fmt.trim().length() == 0){
			String msg = "在配置文件中日期["+getDataName()+"]属性[format]未定义";
			throw new Exception(msg);	
		}
		// The pattern is stored only after it passes the blank check.
		super.setFormat(fmt);
	}

}
