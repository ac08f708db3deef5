/*
 * Parses a multipart form body by hand. Plain fields are stored through putParameter, and a file
 * part is read as an Excel workbook whose first sheet is flattened into parameters. Lines are read
 * into a fixed 20480-byte buffer, and text fields accumulate in contentBuffer until a delimiter
 * line ends them. The workbook is read straight from the request stream, so a column-count field
 * only takes effect if it was parsed before the file part.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.Configs;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import jxl.Sheet;
import jxl.Workbook;

public class ExcelUpLoadProcessor extends FileUpLoadProcessor
{
	public void processHttpRequest(HttpServletRequest request) throws Exception
	{
		// Both collections are reset so results from an earlier request on this instance do not
		// carry over.
		parameters.clear();
		files.clear();
		String endBoundary = "";
		String contentType = request.getContentType();
		int boundaryIndex = contentType.indexOf("boundary=");
		if (boundaryIndex != -1)
		{
			//getBoundary
			endBoundary = new StringBuffer("--").append(
					contentType.substring(boundaryIndex + 9)).append("--")
					.toString();
		}
		String boundary = "";
		int length = request.getContentLength();
		if (length == 0)
		{
			return;
		}
		InputStream inputStream = request.getInputStream();
		String bufferSizeStr = "20480";
		int bufferSizeInt = Integer.parseInt(bufferSizeStr);
		byte[] buffer = new byte[bufferSizeInt];
		int readLen = 0;
		int totalLen = 0;
		byte[] contentBuffer = new byte[bufferSizeInt];
		int contentLen = 0;
		try
		{
			String readLine = "";
			readLen = readLine(buffer, inputStream);
			//read first boundary line
			boundary = new String(buffer, 0, readLen);
			boolean isEnd = false;
			while (!isEnd)
			{
				boolean isFile = false;
				readLen = readLine(buffer, inputStream);
				//read disposition line
				if (readLen == 0)
				{
					return;
				}
				String descript = new String(buffer, 0, readLen);
				String parameterName = "";
				String fileName = "";
				int nameStart = descript.indexOf("name=");
				if (nameStart != -1)
				{
					// The offset 6 skips past name=" so the value runs up to the next quote;
					// filename=" likewise uses 10.
					int nameEnd = descript.indexOf("\"", nameStart + 6);
					parameterName = descript.substring(nameStart + 6, nameEnd);
				}
				int fileStart = descript.indexOf("filename=");
				if (fileStart != -1)
				{
					int fileEnd = descript.indexOf("\"", fileStart + 10);
					fileName = descript.substring(fileStart + 10, fileEnd);
					this.fileName = fileName;
					isFile = true;
				}
				String tmp;
				// Skips the remaining part headers up to the blank line that separates them from
				// the body.
				do
				{
					readLen = readLine(buffer, inputStream);
					//read empty line
					tmp = new String(buffer, 0, readLen);
				}
				while (tmp.trim().length() != 0);
				contentLen = 0;
				while (true)
				{
					if (isFile)
					{
						Workbook workbook = Workbook.getWorkbook(inputStream);
						Sheet sheet = workbook.getSheet(0);
						int rowcount = sheet.getRows();
						int colcount = sheet.getColumns();
						int nDefinedColCount = 0;
						try
						{
							// The column count comes from a form field whose name is configured
							// under fileUpLoadCfg.excel as colCountName; if that field is absent
							// or not a number, the count stays 0.
							nDefinedColCount = Integer
									.parseInt((String) parameters
											.get((String) Configs.getSettings()
													.getElement("fileUpLoadCfg.excel")
													.getParameters()
													.get("colCountName")));
						}
						catch (Exception e)
						{
						} //非规范excel时，采用比较大的那个算
						// For example, a sheet with 3 columns and a declared count of 5 gives 5
						// columns, and cells 4 and 5 of each row are stored as empty strings.
						int columnCount = colcount >= nDefinedColCount ? colcount
								: nDefinedColCount;
						if (rowcount <= 0 || colcount <= 0)
						{
							workbook.close();
							break;
						}

						int idx = 0;
						//系统默认按每列填写内容，自动去除空行
						for (idx = 0; idx < rowcount; idx++)
						{
							for (int j = 0; j < columnCount; j++)
							{
								if (j >= colcount)
								{
									// Keys use a 0-based row index and a 1-based column number, so
									// the top-left cell is iExcelFile.0.cell1.
									parameters.put("iExcelFile." + idx + ".cell"
											+ (j + 1), "");
								}
								else
								{
									parameters.put("iExcelFile." + idx + ".cell"
											+ (j + 1), sheet.getCell(j, idx)
											.getContents());
								}
							}
							boolean bEmptyLine = true;
							for (int k = 0; k < columnCount; k++)
							{
								String sValue = (String) parameters
										.get(new StringBuffer(
												"iExcelFile.").append(idx)
												.append(".cell").append(k + 1)
												.toString());
								if (!sValue.trim().equals(""))
								{
									bEmptyLine = false;
									break;
								}
							}
							// The first all-blank row ends the import: its keys are removed and
							// later rows are never read. A sheet with data in rows 0, 1 and 3
							// therefore yields only rows 0 and 1.
							if (bEmptyLine)
							{
								//发现空行时，去掉该空行，退出
								for (int m = 0; m < columnCount; m++)
								{
									parameters.remove(new StringBuffer(
											"iExcelFile.").append(idx).append(
											".cell").append(m + 1).toString());
								}
								break;
							}
						}
						workbook.close();
						break;
					}
					// A zero or negative length means the stream ended before a closing delimiter,
					// and this is reported as an interrupted upload.
					readLen = readLine(buffer, inputStream, 20480);
					if (readLen <= 0)
					{
						throw new Exception(new StringBuffer("上传文件[").append(
								this.fileName).append(
								"]异常中断,网络传输异常！").toString());
					}
					// Only lines shorter than 1024 bytes are checked against the delimiters;
					// longer lines are always treated as content.
					if (readLen < (1024))
					{
						readLine = new String(buffer, 0, readLen);
						//read content line
						if (readLine.equals(boundary)
								|| readLine.trim().equals(endBoundary))
						{
							String content = new String(contentBuffer, 0,
									contentLen);
							// The delimiter ends the current field, and the bytes collected so far
							// become its value.
							putParameter(parameterName, content, parameters);
							break;
						}
						else if (readLine.trim().equals(endBoundary))
						{
							isEnd = true;
							break;
						}
					}
					if ((contentLen + readLen) > contentBuffer.length)
					{
						contentLen = 0;
					}
					System.arraycopy(buffer, 0, contentBuffer, contentLen,
							readLen);
					contentLen += readLen;
					totalLen += readLen;
				}
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}
}
