/*
 * Runs one operation on an EJService chosen by step parameters. OP selects update, retrieve,
 * enquiry, pageEnquiry, ChangeGeneration or backup; any other value, or none, adds a record.
 * Condition parameters have each $name replaced by the escaped context value, and the columns and
 * dataMapping parameters are parsed from semicolon-terminated lists. When saveDetailData is
 * "true", the request or reply format output is first stored in a named DataField. A
 * TranFailException is rethrown as CTEException, while other exceptions are stored in the context
 * and give -1.
 */
package com.obmerex.cte.services.ej;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.jdbc.TableEnquiryInfo;

import java.util.Hashtable;
import java.util.Vector;

public class EJOperationStep extends CTEAction
{
	public int execute(Context ctx) throws Exception
	{
		// Missing parameters come back as null from getParameter, so every later use checks for
		// null.
		String op = getParameter("OP");
		String dataMapStr = getParameter("dataMapping");
		String serviceName = getParameter("serviceName");
		if(serviceName == null)
		{
			serviceName = "ECCJournal";
		}
		String saveDetailData = getParameter("saveDetailData");
		Hashtable dataMap = null;
		if (dataMapStr != null)
		{
			// The mapping is parsed before the try, so an entry without a colon throws
			// StringIndexOutOfBoundsException straight out of execute instead of returning -1.
			dataMap = parseDataMapping(dataMapStr);
		}

		EJService journal = null;
		try
		{
			journal= (EJService)ctx.getService(serviceName);

			// Operation names match case-sensitively; a null or unknown OP falls through to the
			// add-record branch.
			if (op != null && op.equals("update"))
			{
				String condition = getParameter("condition");
				String columnStr = getParameter("columns");
				condition = parseConditionStr(condition,ctx);
				Vector columns =parseColumsStr(columnStr);
				DataField aField=null;
				// Only the exact string "true" turns on saving the reply data.
				if(saveDetailData != null && saveDetailData.equals("true"))
				{
					//save reply data
					String repDataFieldName = getParameter("repDataFieldName");
					
					try
					{
						// A lookup failure is swallowed and leaves aField null, so a new field is
						// created below.
						aField = (DataField)ctx.getElementAt(repDataFieldName);
					}
					catch(Exception e)
					{}
					
					if(aField == null)
					{
						aField = new DataField();
						aField.setName(repDataFieldName);
						// The new field is registered through this action's own addElement;
						// nothing here sets it into ctx.
						this.addElement(aField);
					}
					FormatElement packer = ctx.getFormat("csReplyFormat");
					// Without a csReplyFormat format, the field keeps whatever value it already
					// had.
					if (packer != null)
					{
						String repData = (String) packer.format(ctx);
						aField.setValue(repData);
					}
				}
				// The overload is chosen by whether a dataMapping parameter was given; the other
				// form receives the column-to-data-name table.
				if (dataMapStr == null)
				{
					journal.updateRecord(ctx, columns, condition , null);
				}
				else
				{
					journal.updateRecord(ctx, columns,dataMap, condition , null);
				}
			}
			else if (op != null && op.equals("retrieve"))
			{
				String condition = getParameter("condition");
				String columnsStr = getParameter("columns");
				condition = parseConditionStr(condition,ctx);
				Vector columns = parseColumsStr(columnsStr);
				if (dataMapStr == null)
				{
					journal.retrieveRecord( ctx,condition,columns, null);
				}
				else
				{
					journal.retrieveRecord(ctx, condition,columns,dataMap, null);
				}
			}
			else if (op != null && op.equals("enquiry"))
			{
				String condition = getParameter("condition");
				String iCollName = getParameter("iCollName");
				String columnsStr = getParameter("columns");
				String recordSizeField = getParameter("recordSizeField");
				condition = parseConditionStr(condition, ctx);
				// Without a columns parameter, the overload that takes no column list is called.
				if (columnsStr != null)
				{
					Vector columns = parseColumsStr(columnsStr);
					journal.retrieveRecords(ctx, condition, columns, iCollName, null);
				}
				else
				{
					journal.retrieveRecords(ctx, condition, iCollName, null);
				}
				if (recordSizeField != null)
				{
					// Reads the filled collection back and stores its row count as text, for
					// example 3 rows gives "3".
					IndexedCollection iColl = (IndexedCollection) ctx.getElementAt(iCollName);
					int size = iColl.size();
					ctx.setValueAt(recordSizeField, String.valueOf(size));
				}
			}
			else if (op != null && op.equals("pageEnquiry"))
			{
				String condition = getParameter("condition");
				String iCollName = getParameter("iCollName");
				String columnsStr = getParameter("columns");
				condition = parseConditionStr(condition, ctx);
				
				// The paging state comes from the context and is written back after the query, so
				// the next call continues from the returned keys.
				TableEnquiryInfo enquiryInfo = new TableEnquiryInfo();
				enquiryInfo.firstKey = (String) ctx.getValueAt( "firstKey");
				enquiryInfo.lastKey = (String) ctx.getValueAt( "lastKey");
				// pageMode is required; a missing value makes parseInt throw
				// NumberFormatException, which the general catch turns into -1.
				enquiryInfo.pageMode = Integer.parseInt((String) ctx.getValueAt( "pageMode"));
				String curIdxStr = (String) ctx.getValueAt("curIdx");
				// A missing curIdx or recordSize starts at 0.
				if(curIdxStr != null)
				{
					enquiryInfo.currentIdx = Integer.parseInt(curIdxStr);
				}
				else
				{
					enquiryInfo.currentIdx = 0;
				}
				String recordSizeStr  = (String) ctx.getValueAt( "recordSize");
				if(recordSizeStr != null)
				{
					enquiryInfo.recordSize = Integer.parseInt(recordSizeStr);
				}
				else
				{
					enquiryInfo.recordSize = 0;
				}
				if (columnsStr != null)
				{
					Vector columns = parseColumsStr(columnsStr);
					journal.retrieveRecords( ctx,enquiryInfo, condition, columns, iCollName, null);
				}
				else
				{
					journal.retrieveRecords( ctx,enquiryInfo, condition, iCollName, null);
				}
				ctx.setValueAt("firstKey",enquiryInfo.firstKey);
				ctx.setValueAt("lastKey", enquiryInfo.lastKey);
				ctx.setValueAt("recordSize", String.valueOf(enquiryInfo.recordSize));
				ctx.setValueAt("curIdx", String.valueOf(enquiryInfo.currentIdx));	
			}else if (op != null && op.equals("ChangeGeneration")){
				System.out.println("开始切换日志");
				journal.changeEJGeneration(ctx,null);
				System.out.println("切换日志成功");
			}else if (op != null && op.equals("backup")){
				String recordField = getParameter("recordSizeField");				
				// The recordSizeField parameter is passed as a field name to backupHistory.
				journal.backupHistory(ctx,recordField,null);
				System.out.println("日志备份成功");
			}
			else{
				
				// The default branch saves the csRequestFormat output rather than the reply output
				// before adding the record.
				if(saveDetailData != null && saveDetailData.equals("true"))
				{
					//save request data
					String reqDataFieldName = getParameter("reqDataFieldName");
					DataField aField=null;
					try
					{
						aField = (DataField)ctx.getElementAt(reqDataFieldName);
					}
					catch(Exception e)
					{}
					
					if(aField == null)
					{
						aField = new DataField();
						aField.setName(reqDataFieldName);
						this.addElement(aField);
					}
					FormatElement packer = ctx.getFormat("csRequestFormat");
					if (packer != null)
					{
						String reqData = (String) packer.format(ctx);
						aField.setValue(reqData);
					}
				}
				if (dataMapStr == null)
				{
					journal.addRecord(ctx, null);
				}
				else
				{
					journal.addRecord(ctx,dataMap, null);
				}
			}
			return 0;
		}
		catch(TranFailException te)
		{
			// The error code is prefixed with "Error", so code 123 becomes "Error123".
			throw new CTEException("Error" + te.getErrorCode(),te.getLocalizedMessage(),te.getMessage());
		}
		catch(Exception e)
		{
			// This catch does not rethrow: the wrapped exception is stored under CTEException and
			// the step returns -1.
			ctx.setValueAt("CTEException",new TranFailException("EJOperationStep001","EJOperationStep.execute()",e.getMessage(),CTEConstance.getThrowableStackMsg(e),(String) ctx.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))));
			return -1;
		}// end try
	}

	/**
	 * Reads a step parameter.
	 * @param paramName
	 * @return the parameter value, or null if it cannot be read
	 */
	private String getParameter(String paramName)
	{
		// Any failure, including absent step parameters, yields null.
		try
		{
			return (String) getParams().getValueAt(paramName);
		}
		catch(Exception e)
		{
			return null;
		}
	}
	/**
	 * Parses "column:dataName;" pairs into a column-to-data-name table.
	 * @return Hashtable
	 * @param src String
	 */
	private Hashtable parseDataMapping(String src)
	{
		// Example: "ACCT:acctNo;AMT:amount;" gives {ACCT=acctNo, AMT=amount}. Text after the last
		// ';' is ignored, and a repeated column keeps its later data name.
		Hashtable mapping = new Hashtable();
		if (src == null)
		{
			return mapping;
		}
		int beg = 0;
		int begIdx = 0;
		while (true)
		{
			begIdx = src.indexOf(";", begIdx);
			if (begIdx == -1)
			{
				break;
			}
			String aMapStr = src.substring(beg, begIdx);
			// Each entry splits at its first colon, and both sides are trimmed.
			int endIdx = aMapStr.indexOf(":");
			String columName = aMapStr.substring(0, endIdx);
			String dataName = aMapStr.substring(endIdx + 1);
			mapping.put(columName.trim(), dataName.trim());
			beg = begIdx + 1;
			// Advancing past the found ';' keeps the next indexOf from finding the same separator
			// again.
			begIdx++;
		}
		return mapping;
	}

	/**
	 * Replaces each $dataName in the condition with its value from the context.
	 * @return String
	 * @param src String
	 * @param ctx Context
	 */
	private String parseConditionStr(String src,Context ctx) throws Exception
	{
		// A name starts after '$' and ends at the first following quote or space, or at the end of
		// src. Example: "ACCT='$acctNo' and AMT>$amt" with acctNo=12 and amt=5 gives "ACCT='12'
		// and AMT>5".
		if (src == null)
		{
			return null;
		}
		StringBuffer strBuf = new StringBuffer();
		int beg = 0;
		int begIdx = 0;
		begIdx =src.indexOf("$") ;
		if(begIdx == -1)
		{
			// A condition with no '$' is returned unchanged.
			return src;
		}
		strBuf.append(src.substring(0,begIdx));
		while(true)
		{
			int endIdx = src.indexOf("'",begIdx);	
			int spaceIdx = src.indexOf(" ",begIdx);
			// Whichever of the quote or space comes first ends the name.
			if(spaceIdx != -1 && (endIdx == -1 || spaceIdx < endIdx)) endIdx = spaceIdx;
			// No quote or space follows, so the name runs to the end of src and the loop ends.
			if(endIdx == -1)
			{
				endIdx = src.indexOf(" ",begIdx);
				if(endIdx ==-1)
				{
					String dataName = src.substring(begIdx+1);
					String value = ctx.getValueAt(dataName).toString();
					strBuf.append(escapeSql(value));
					break;
				}
				
			}
			String dataName = src.substring(begIdx+1,endIdx);
			String value = ctx.getValueAt(dataName).toString();
			strBuf.append(escapeSql(value));
			// The text between this name's end and the next '$' is copied unchanged, so quotes
			// written in the condition are kept.
			begIdx =src.indexOf("$",endIdx) ;
			if(begIdx == -1)
			{
				strBuf.append(src.substring(endIdx));
				break;
			}
			strBuf.append(src.substring(endIdx,begIdx));
		}
		return strBuf.toString();
	}

	// doubles single quotes so a value cannot end its SQL string literal
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Parses "column;" entries into a list of column names.
	 * @return Vector
	 * @param src String
	 */
	Vector parseColumsStr(String src)
	{
		// Example: "A;B; C" gives [A, B], because text after the last ';' is dropped; an empty src
		// gives an empty list.
		Vector columns = new Vector(10);
		if (src == null)
		{
			return columns;
		}
		int beg = 0;
		int begIdx = 0;
		while (true)
		{
			begIdx = src.indexOf(";", begIdx);
			if (begIdx == -1)
			{
				break;
			}
			String columnName = src.substring(beg, begIdx).trim();
			columns.addElement(columnName);
			beg = begIdx + 1;
			begIdx++;
		}
		return columns;
	}
}
