/*
 * Serves a file from the settings directory as a download. doGet reads netType, fileName and
 * showFileName from request attributes first, then from parameters, and looks up the character
 * encoding configured for that netType. It checks that the file's canonical path lies under
 * Configs.getIniPath(), streams the bytes, then deletes the file unless delAfterDownload is
 * "false". Failures become a small HTML page showing the escaped message, and doPost hands off to
 * doGet.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Description : cte扩展的文件下载Servlet，可以正确处理中文文件名，可以从文件存储目录中下载，
 * 删除从目录中下载的文件。
 *
 */

public class FileDownLoadServlet extends HttpServlet
{

	/** Process the HTTP Get request */
	public void doGet(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException
	{
		FileInputStream fis = null;
		ServletOutputStream sos = null;
		try
		{
			String netType = (String) aRequest
					.getAttribute("netType");
			if (netType == null)
				netType = aRequest.getParameter("netType");
			// A blank or absent netType falls back to "0", so the settings key becomes
			// "sessionCfg.encoding0".
			if (netType == null || netType.trim().length() == 0)
				netType = "0";
			String encoding = (String) Configs.getSettings().getValueAt(
					new StringBuffer("sessionCfg.encoding")
							.append(netType).toString());
			aRequest.setCharacterEncoding(encoding);
			// Get the download file name and display file name
			String fullFileName = (String) aRequest.getAttribute("fileName");
			if (fullFileName == null)
				fullFileName = aRequest.getParameter("fileName");
			String separator = System.getProperty("file.separator");
			// Both slash kinds become the platform separator so lastIndexOf finds the base name.
			// For example, "a\\b/c.txt" on Unix becomes "a/b/c.txt", giving fileName "c.txt".
			fullFileName = fullFileName.replace('/', separator.charAt(0));
			fullFileName = fullFileName.replace('\\', separator.charAt(0));
			String fileName = fullFileName.substring(fullFileName
					.lastIndexOf(separator) + 1);
			// only a file in the file storage directory (the settings folder, where SaveToFileAction writes)
			if (!new File(fullFileName).getCanonicalPath().startsWith(new File(Configs.getIniPath()).getCanonicalPath() + separator))
				throw new IOException(fileName + " is not in the file storage directory");
			String showFileName = "";
			try
			{
				showFileName = (String) aRequest.getAttribute("showFileName");
				if (showFileName == null)
					showFileName = aRequest.getParameter("showFileName");
				// Strips everything from ".$" on, so "report.xls.$42" shows as "report.xls".
				// Without ".$", indexOf gives -1, substring throws, and the catch falls back to
				// fileName.
				if (showFileName == null)
					showFileName = fileName
							.substring(0, fileName.indexOf(".$"));
			}
			catch (Exception ee)
			{
				showFileName = fileName;
			}
			aResponse
					.setContentType("application/octet-stream; charset=iso-8859-1");
			// The name's bytes in the configured encoding are reread as ISO-8859-1, so each byte
			// passes into the header unchanged for the client to decode.
			aResponse.setHeader(
					"Content-disposition",
					new StringBuffer("attachment; filename=").append(
							new String(showFileName.getBytes(encoding),
									"ISO8859_1")).toString());
			sos = aResponse.getOutputStream();
			fis = new FileInputStream(fullFileName);
			File aFile = new File(fullFileName);
			int len = 0;
			int theLength = (int) aFile.length();
			aResponse.setContentLength(theLength);
			int interLen = 1024;
			byte[] buffer = new byte[1024];
			// Each read asks for at most the remaining count, capped at 1024. A 2500-byte file
			// takes reads of 1024, 1024 and 452.
			while (len < theLength)
			{
				int theRestLength = theLength - len;
				if (theRestLength > (1024))
					theRestLength = 1024;
				interLen = fis.read(buffer, 0, theRestLength);
				sos.write(buffer, 0, interLen);
				len += interLen;
			}
			sos.flush();
			fis.close();
			// delete downloaded file unless configured otherwise
			try
			{
				// If delAfterDownload is unset, the null value throws here and the catch below
				// deletes the file, so only "false" (any case) keeps it.
				if (!((String) Configs.getSettings().getValueAt(
						"delAfterDownload"))
						.equalsIgnoreCase("false"))
				{
					new File(fullFileName).delete();
				}
				return;
			}
			catch (Exception ee)
			{
				new File(fullFileName).delete();
				return;
			}
		}
		catch (Exception e)
		{
			sos = aResponse.getOutputStream();
			aResponse.setContentType(new StringBuffer(
					"text/html; charset=").append(
					CTEConstance.getCharSet(true)).toString());
			aResponse.setHeader("Content-disposition", "inline");
			sos.println("<HTML><BODY><P>");
			sos.println(escapeHtml(e.getMessage()));
			sos.println("</P></BODY></HTML>");
			sos.flush();
		}
		finally
		{
			// Closes the stream again when a failure skipped the close above; errors from closing
			// are ignored.
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception cinex)
				{
				}
			}
		}
	}

	/** Escapes HTML special characters so the text can be written into a page */
	private static String escapeHtml(String text)
	{
		if (text == null)
			return null;
		// "&" is replaced first so the entities added afterwards are not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Process the HTTP Post request
	 */
	public void doPost(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException
	{
		doGet(aRequest, aResponse);
	}
}
