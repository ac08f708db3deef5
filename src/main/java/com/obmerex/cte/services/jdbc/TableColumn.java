/*
 * Public description of one column; align defaults to "left", length to 0.
 */
package com.obmerex.cte.services.jdbc;

/**
 * 用于数据库文件读写描述的类。
 */
public class TableColumn{
	public String columnName;
	public String dataName;
	public String columnType;
	public String padChar;
	public String align = "left";
	public int length = 0;
}
