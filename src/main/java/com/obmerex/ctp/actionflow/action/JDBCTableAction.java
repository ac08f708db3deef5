/*
 * Runs one table operation through a named JDBCTableService, chosen by OP: update, enquiry,
 * pageEnquiry, delete, or an insert for any other value, including none. Three helpers turn
 * parameter strings into service arguments: column lists, column-to-data mappings, and conditions
 * whose $name placeholders are filled from the context. A missing serviceName throws out of
 * execute instead of being stored. Every later failure is stored as JDBCTableAction001 under
 * CTEException and returns -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.JDBCTableService;
import com.obmerex.cte.services.jdbc.TableEnquiryInfo;

import java.util.Hashtable;
import java.util.Vector;

public class JDBCTableAction extends CTEAction
{
	public int execute(Context context) throws Exception
	{
		String op = getParameter("OP");
		String dataMapStr = getParameter("dataMapping");
		String tableServiceName = getParameter("serviceName");
		if (tableServiceName == null)
		{
			throw new Exception("Parameter [serviceName] not defined!");
		}

		Hashtable dataMap = null;
		// The mapping is parsed up front, but only the update and insert branches use it.
		if (dataMapStr != null)
		{
			dataMap = parseDataMapping(dataMapStr);
		}

		JDBCTableService tableService = null;
		
		try
		{
			tableService = (JDBCTableService) context.getService(tableServiceName);
			DataField aField = null;
			if (op != null && op.equals("update"))
			{
				String condition = getParameter("condition");
				condition = parseConditionStr(context, condition);
				Vector columns = parseColumsStr(getParameter("columns"));
				if (dataMapStr == null)
					tableService.updateRecord(context, columns, condition, null);
				else
					tableService.updateRecord(context, columns, dataMap,
							condition, null);
			}
			else if (op != null && op.equals("enquiry"))
			{
				String condition = getParameter("condition");
				String iCollName = getParameter("iCollName");
				String columnsStr = getParameter("columns");
				String recordSizeField = getParameter("recordSizeField");
				condition = parseConditionStr(context, condition);

				if (columnsStr != null)
				{
					Vector columns = parseColumsStr(columnsStr);
					tableService.retrieveRecords(context, condition, columns,
							iCollName, null);
				}
				else
				{
					tableService.retrieveRecords(context, condition, iCollName,
							null);
				}
				// The record count is written as a string into the field named by recordSizeField.
				if (recordSizeField != null)
				{
					IndexedCollection iColl = (IndexedCollection) context.getElementAt(iCollName);
					int size = iColl.size();
					context.setValueAt(recordSizeField, String.valueOf(size));
				}
			}
			else if (op != null && op.equals("pageEnquiry"))
			{
				String condition = getParameter("condition");
				String iCollName = getParameter("iCollName");
				String columnsStr = getParameter("columns");
				condition = parseConditionStr(context, condition);

				// Paging state travels in context fields: firstKey, lastKey and pageMode are read
				// in, while curIdx and recordSize default to 0 when absent.
				TableEnquiryInfo enquiryInfo = new TableEnquiryInfo();
				enquiryInfo.firstKey = (String) context.getValueAt("firstKey");
				enquiryInfo.lastKey = (String) context.getValueAt("lastKey");
				// pageMode is required; a missing or non-numeric value fails the action.
				enquiryInfo.pageMode = Integer.parseInt((String) context.getValueAt("pageMode"));
				
				String curIdxStr = (String) context.getValueAt("curIdx");
				if(curIdxStr != null) 
					enquiryInfo.currentIdx = Integer.parseInt(curIdxStr);
				else
					enquiryInfo.currentIdx = 0;
				
				String recordSizeStr = (String) context.getValueAt("recordSize");
				if(recordSizeStr != null) 
					enquiryInfo.recordSize = Integer.parseInt(recordSizeStr);
				else
					enquiryInfo.recordSize = 0;

				if (columnsStr != null)
				{
					Vector columns = parseColumsStr(columnsStr);
					tableService.retrieveRecords(context, enquiryInfo,
							condition, columns, iCollName, null);
				}
				else
				{
					tableService.retrieveRecords(context, enquiryInfo,
							condition, iCollName, null);
				}
				
				// The updated paging state is written back so the next call continues where this
				// one ended.
				context.setValueAt("firstKey", enquiryInfo.firstKey);
				context.setValueAt("lastKey", enquiryInfo.lastKey);
				context.setValueAt("recordSize", String.valueOf(enquiryInfo.recordSize));
				context.setValueAt("curIdx", String.valueOf(enquiryInfo.currentIdx));
			}
			else if (op != null && op.equals("delete"))
			{
				String condition = getParameter("condition");
				if (condition != null)
				{
					condition = parseConditionStr(context, condition);
				}
				tableService.deleteRecord(context, condition,
						null);
			}
			else
			{
				if (dataMapStr == null)
				{
					tableService.addRecord(context, null);
				}
				else
				{
					tableService.addRecord(context, dataMap, null);
				}
			}
			return 0;
		}
		catch (Exception e)
		{
			context.setValueAt("CTEException", new TranFailException(
					"JDBCTableAction001", "JDBCTableAction.execute()", 
					e.getMessage(),
					CTEConstance.getThrowableStackMsg(e),
					(String) context.getValueAt( (String) Configs.getSettings().getValueAt("CTPKey.international"))));
			return -1;
		}
	}

	/**
	 * Returns null both when the parameter is missing and when its lookup throws, so callers test
	 * only for null.
	 */
	protected String getParameter(String paramName)
	{
		try
		{
			return (String) getParams().getValueAt(paramName);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Parses "column:data;" pairs into a table keyed by trimmed column name: "A: x; B:y;" gives
	 * A=x and B=y. Only pairs ending in ';' are taken, and text after the last ';' is ignored.
	 */
	private Hashtable parseDataMapping(String src)
	{
		Hashtable mapping = new Hashtable();
		if (src == null)
			return mapping;

		int beg = 0, begIdx = 0, endIdx = 0;
		while (true)
		{
			begIdx = src.indexOf(";", begIdx);
			if (begIdx == -1)
			{
				return mapping;
			}
			String aMapStr = src.substring(beg, begIdx);
			endIdx = aMapStr.indexOf(":");

			String columName = aMapStr.substring(0, endIdx);
			String dataName = aMapStr.substring(endIdx + 1);
			mapping.put(columName.trim(), dataName.trim());

			beg = begIdx + 1;
			begIdx = begIdx + 1;
		}
	}

	/**
	 * Replaces each $name in a condition with the context value of name, doubling single quotes
	 * inside the value. A name ends at the next single quote or space, whichever comes first, or
	 * at the end of the string. For example, "ID='$id' AND T=$t" with id O'K and t 5 becomes
	 * "ID='O''K' AND T=5". A condition without $ is returned unchanged.
	 */
	private String parseConditionStr(Context context, String src) throws Exception
	{
		if (src == null)
			return null;

		StringBuffer strBuf = new StringBuffer();
		int beg = 0, begIdx = 0, endIdx = 0;
		begIdx = src.indexOf("$");

		if (begIdx == -1)
		{
			return src;
		}
		strBuf.append(src.substring(0, begIdx));
		while (true)
		{
			endIdx = src.indexOf("\'", begIdx);
			int spaceIdx = src.indexOf(" ", begIdx);
			// A space before the closing quote means the name ends at the space, so the quote
			// branch is skipped.
			if (spaceIdx != -1 && (endIdx == -1 || spaceIdx < endIdx))
				endIdx = -1;
			String dataName, value;
			if (endIdx != -1)
			{
				dataName = src.substring(begIdx + 1, endIdx);
				
				value = context.getValueAt(dataName).toString().replaceAll("'", "''");
				strBuf.append(value);
			}
			else
			{
				endIdx = src.indexOf(" ", begIdx);
				if (endIdx == -1)
				{
					dataName = src.substring(begIdx + 1);
					value = context.getValueAt(dataName).toString().replaceAll("'", "''");
					strBuf.append(value);
					break;
				}
				else
				{
					dataName = src.substring(begIdx + 1, endIdx);
					value = context.getValueAt(dataName).toString().replaceAll("'", "''");
					strBuf.append(value);
				}
			}
			// The text between this placeholder and the next one, or up to the end, is copied as
			// is.
			begIdx = src.indexOf("$", endIdx);
			if (begIdx == -1)
			{
				strBuf.append(src.substring(endIdx));
				break;
			}
			else
				strBuf.append(src.substring(endIdx, begIdx));
		}
		return strBuf.toString();
	}

	/**
	 * Splits a ';'-terminated list into trimmed column names: "A; B;" gives [A, B], and anything
	 * after the last ';' is dropped.
	 */
	Vector parseColumsStr(String src)
	{
		Vector columns = new Vector(10);
		if (src == null)
			return columns;

		int beg = 0, begIdx = 0;
		while (true)
		{
			begIdx = src.indexOf(";", begIdx);
			if (begIdx == -1)
			{
				return columns;
			}
			String columnName = src.substring(beg, begIdx).trim();
			columns.addElement(columnName);
			beg = begIdx + 1;
			begIdx = begIdx + 1;
		}
	}
}
