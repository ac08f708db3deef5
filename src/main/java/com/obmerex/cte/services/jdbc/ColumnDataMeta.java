/*
 * Plain holder for one table column's name, database type name and JDBC type code, all set by the
 * constructor.
 */
package com.obmerex.cte.services.jdbc;

/**
 * 数据表字段描述:字段名、类型名及java.sql.Types类型
 */
public class ColumnDataMeta {
	public String columnName;
	public String columnTypeName;
	public int columnType;

	public ColumnDataMeta(String columnName, String columnTypeName, int columnType) {
		this.columnName = columnName;
		this.columnTypeName = columnTypeName;
		this.columnType = columnType;
	}
}
