/*
 * Formats the current time with a caller-supplied SimpleDateFormat pattern. An invalid or null
 * pattern is rethrown as DsrException with a fixed message, and the original cause is dropped.
 */
package com.obmerex.cte.services.dsr.data;

import com.obmerex.cte.services.dsr.DsrException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds only the static getWorkDate helper.
 */
public class DsrDataConstance {
	
	public static String getWorkDate (String format)throws DsrException{
		try{
			Date date = new Date();
			SimpleDateFormat f = new SimpleDateFormat(format);
			String workdata = f.format(date);		
			return workdata;
		}catch(Exception e){
			throw new DsrException("DsrDataConstance getWorkData 错误");
		}
	}
	
	

}
