/*
 * Public paging state for list queries; pageMode starts at 0, equal to PAGEDOWN, recordSize at -1.
 */
package com.obmerex.cte.services.jdbc;

/**
 * 用于列表数据询问的描述类。
 */
public class TableEnquiryInfo{
	public String firstKey = null;
	public String lastKey = null;
	public int pageMode = 0;
	public int recordSize = -1;
	public int maxRecords;
	public int currentIdx = 0;

	public static int PAGEDOWN = 0;
	public static int PAGEUP = 1;
}
