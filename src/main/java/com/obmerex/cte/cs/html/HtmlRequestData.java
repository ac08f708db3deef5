package com.obmerex.cte.cs.html;

import java.util.Date;

/**
 * HTML请求数据
 */
public class HtmlRequestData
{
	/**
	 * 操作完成时刻
	 */
	public Date operCompleteTime = null;	
}
