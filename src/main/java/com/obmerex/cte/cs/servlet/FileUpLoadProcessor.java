/*
 * Parses a multipart/form-data request body by hand, line by line, keeping plain form fields in a
 * table and streaming each file part to a generated path on disk. processHttpRequest reads the
 * first line as the part delimiter, then for each part reads its header line, skips to the blank
 * line, and gathers body lines in a fixed buffer until a delimiter line appears; file bytes go out
 * through the stream that openFileForWrite opens. Both readLine overloads share leftChar, a byte
 * pushed back after a lone CR, so they must be called in stream order on one stream.
 * processHttpRequestAsErr reads the same format but stops at the first file part and keeps only
 * the fields before it.
 */
package com.obmerex.cte.cs.servlet;

import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * FileUpLoadProcessor<br>
 * [功能说明]文件上传处理类<br>
 * 
 */
public class FileUpLoadProcessor implements FileUpLoadHandler {

	/**
	 * Field name to value; one value is a String, and a repeated name becomes a String[] (see
	 * putParameter).
	 */
	public Hashtable parameters = new Hashtable();

	/**
	 * Full paths produced by genFileName for the current request, in the order their parts
	 * appeared.
	 */
	public Vector files = new Vector(10);

	/**
	 * Stream for the file part being written; null when none is open.
	 */
	FileOutputStream fo = null;

	/**
	 * Byte read just past a lone CR, replayed at the start of the next readLine call; -1 means
	 * none is pending.
	 */
	public int leftChar = -1;
	/**
	 * Static, so it is shared by every instance and grows with each generated name, keeping names
	 * apart when the date and millisecond remainder repeat.
	 */
	public static int count = 0; //文件数量

	/**
	 * Client-sent filename of the current part, set by processHttpRequest before genFileName reads
	 * it.
	 */
	String fileName = "";

	/**
	 * Sets fo back to null even if close fails, so the next file part starts from a closed state.
	 */
	private void closeOpenedFile() {
		try {
			if (fo != null)
				fo.close();
			fo = null;
		} catch (Exception ee) {
		}
	}

	/**
	 * Picks the upload type from the query string, then the "fileType" attribute, then "others",
	 * and uses fileUpLoadCfg.<type> uploadPath as the directory. Example: path "/data/up", date
	 * digits yyyyMMdd, time % 1000 = 123, count 7, file "a.txt" gives "/data/up/" + yyyyMMdd +
	 * "1237.a.txt".
	 */
	private synchronized String genFileName(HttpServletRequest request) {
		String proceType = request.getQueryString();
		if (proceType == null || proceType.trim().length() == 0)
			proceType = (String) request.getAttribute("fileType");
		if (proceType == null || proceType.trim().length() == 0)
			proceType = "others";
		String rootPath = "";
		try {
			
			// A missing config element is caught and ignored, leaving rootPath empty so the
			// ini-path fallback below is used.
			DataElement tmpEl = Configs.getSettings().getElement(
					"fileUpLoadCfg." + proceType);
			rootPath = (String) tmpEl.getParameters().get("uploadPath");
		} catch (CTEObjectNotFoundException ee) {
		}
		if (rootPath.equals("")) {
			try {
				rootPath = Configs.getIniPath();
				// The separator is added only when absent, so "upload" becomes a subdirectory
				// rather than being joined onto the last path segment.
				if (!rootPath.endsWith("\\") && !rootPath.endsWith("/"))
					rootPath += System.getProperty("file.separator");
			} catch(Exception e){
			}
			rootPath += "upload";
		}
		// Ensures a trailing separator so the generated name lands inside the directory.
		if (!rootPath.endsWith("\\")&&!rootPath.endsWith("/")) {
			rootPath += System.getProperty("file.separator");
		}
		File afile = new File(rootPath);
		// A directory that cannot be created shows up later as an exception from openFileForWrite.
		if (!afile.exists())
			afile.mkdirs();
		
		if(fileName != null){
			// 只保留最后一个路径分隔符之后的文件名
			int idx = Math.max(fileName.lastIndexOf("\\"), fileName.lastIndexOf("/"));
			if(idx != -1){
				fileName=fileName.substring (idx + 1);
			}
		}
	
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		Date date = Calendar.getInstance().getTime();
		String name = "";
		if(fileName != null){
			name = rootPath + fmt.format(date) + System.currentTimeMillis()%1000 + count ++ + "." +fileName;
		}else{
			name = rootPath + fmt.format(date) + System.currentTimeMillis()%1000 + count ++;
		}
		
		// The path is recorded here, before the stream is opened.
		files.addElement(name);
		return name;
	}

	public Vector getFiles() {
		return files;
	}

	public Object getParameter(String paramName) {
		return parameters.get(paramName);
	}

	public Enumeration getParameterNames() {
		return parameters.keys();
	}

	public Hashtable getParameters() {
		return parameters;
	}

	/**
	 * On failure the message is logged through Trace and the exception rethrown, leaving fo as it
	 * was.
	 */
	private void openFileForWrite(HttpServletRequest request) throws Exception {
		String fileName = genFileName(request);
		try {
			fo = new FileOutputStream(fileName);
		} catch (Exception e) {
			Trace.trace("FileUpLoadProcessor.openFileForWrite(): "
					+ e.getMessage());
			throw e;
		}
	}

	public void processHttpRequest(HttpServletRequest request) throws Exception {
		parameters.clear();
		files.clear();

		String endBoundary = "";
		String contentType = request.getContentType();
		int i = contentType.indexOf("boundary=");
		if (i != -1) {
			// "boundary=" is 9 characters; for "multipart/form-data; boundary=XYZ" endBoundary
			// becomes "--XYZ--".
			endBoundary = "--" + contentType.substring(i + 9) + "--";
		}

		String boundary = "";
		int length = request.getContentLength();
		if (length == 0)
			return;

		InputStream is = request.getInputStream();

		String bufferSizeStr="20480";
		int bufferSizeInt = Integer.parseInt(bufferSizeStr);
		byte[] buffer = new byte[bufferSizeInt]; //内部行缓冲区
		int readLen = 0;
		int totalLen = 0;

		byte[] contentBuffer = new byte[bufferSizeInt]; //文件内容缓冲区
		int contentLen = 0;

		try {
			String readLine = "";

			// The first line is the opening delimiter with its line ending, so later equals checks
			// match whole delimiter lines including CRLF.
			readLen = readLine(buffer, is);
			boundary = new String(buffer, 0, readLen);
			
			boolean isEnd = false;
			while(!isEnd){
				boolean isFile = false;
				readLen = readLine(buffer, is);
				// After the closing delimiter, the next header read hits end of stream and returns
				// 0, which ends the part loop.
				if (readLen == 0)
					break;

				String descript = new String(buffer, 0, readLen);
				String parameterName = "";
				String fileName = "";

				int nb = descript.indexOf("name=");
				if (nb != -1) {
					// nb + 6 skips name=" (6 characters); the first "name=" in the header is the
					// field name, ahead of "filename=".
					int ne = descript.indexOf("\"", nb + 6);
					parameterName = descript.substring(nb + 6, ne);
				}
				
				int fb = descript.indexOf("filename=");
				if (fb != -1) {
					// fb + 10 skips filename=" (10 characters).
					int fe = descript.indexOf("\"", fb + 10);
					fileName = descript.substring(fb + 10, fe);
					this.fileName = fileName;
					isFile = true;
					// An empty filename opens no file, but the part body is still read through.
					if (fileName.trim().length() > 0)
						openFileForWrite(request);
				}
				
				String tmp;
				// Skips any further header lines, such as Content-Type, up to the blank line
				// before the body.
				while (true) {
				//读取到文件内容空行
					readLen = readLine(buffer, is);
					tmp = new String(buffer, 0, readLen);
					if (tmp.trim().length() == 0)
						break;
				}
				contentLen = 0;
				while (true) {
					// The 20480 cap equals the buffer size, so a long line without a newline comes
					// back in chunks that fit buffer.
					readLen = readLine(buffer, is, 20480);
					// The stream ended before a delimiter: buffered file bytes are written, then
					// the transfer is reported as interrupted.
					if (readLen <= 0) {
						if (contentLen>0 && isFile) {
							writeToFile(contentBuffer, contentLen);
							contentLen = 0;
						}
						throw new Exception("上传文件[" + this.fileName + "]异常中断,网络传输异常！");
					}
					// Only short reads can be a delimiter line; longer chunks are always treated
					// as content.
					if (readLen < 1024) {
						readLine = new String(buffer, 0, readLen);
						// contentLen - 2 drops the CRLF that belongs to the delimiter, not the
						// file; body "abc\r\n" with contentLen 5 writes 3 bytes.
						if (readLine.equals(boundary)
								|| readLine.trim().equals(endBoundary)) {
							if(isFile){
								if(fileName.trim().length() > 0){
									writeToFile(contentBuffer, contentLen - 2);
									closeOpenedFile();
								}
							}else{
								// Field text still ends in CRLF here; putParameter trims it.
								String content = new String(contentBuffer, 0, contentLen);
								putParameter(parameterName, content, this.parameters);
							}
							break;
						}
						if (readLine.trim().equals(endBoundary)) {
							isEnd = true;
							break;
						}
					}
					// When the next line would not fit, buffered file bytes are written out and
					// the buffer restarts; for a plain field the earlier bytes are discarded.
					if ((contentLen + readLen) > contentBuffer.length) {
						if (isFile) {
							writeToFile(contentBuffer, contentLen);
						}
						contentLen = 0;
					}
					// Each line's terminator is kept in contentBuffer, which is why the final file
					// write subtracts 2.
					System.arraycopy(buffer, 0, contentBuffer, contentLen, readLen);
					contentLen += readLen;
					totalLen += readLen;
				}
			}
			// Close errors, including fo being null when no file was opened, are ignored.
			try{
				fo.flush();
				fo.close();
			}catch(Exception e){
			}
		} catch (Exception e) {
			// Closes any open stream before rethrowing so the partly written file is released.
			try{
				fo.flush();
				fo.close();
			}catch(Exception ee){
			}
			throw e;
		}		
		return;
	}
	
	/**
	 * Parses only the fields before the first file part and writes nothing to disk, so the caller
	 * can still read fields such as dse_sessionId on a rejected upload.
	 */
	public void processHttpRequestAsErr(HttpServletRequest request) throws Exception {
		parameters.clear();
		files.clear();
	
		String endBoundary = "";
		String contentType = request.getContentType();
		int i = contentType.indexOf("boundary=");
		if (i != -1) {
			endBoundary = "--" + contentType.substring(i + 9) + "--";
		}
	
		String boundary = "";
		int length = request.getContentLength();
		if (length == 0)
			return;
	
		InputStream is = request.getInputStream();
	
		String bufferSizeStr="20480";
		int bufferSizeInt = Integer.parseInt(bufferSizeStr);
		byte[] buffer = new byte[bufferSizeInt]; //内部行缓冲区
		int readLen = 0;
		int totalLen = 0;
	
		byte[] contentBuffer = new byte[bufferSizeInt]; //文件内容缓冲区
		int contentLen = 0;
	
		try {
			String readLine = "";
	
			readLen = readLine(buffer, is);
			boundary = new String(buffer, 0, readLen);
			
			boolean isEnd = false;
			while(!isEnd){
				readLen = readLine(buffer, is);
				if (readLen == 0)
					break;
	
				String descript = new String(buffer, 0, readLen);
				String parameterName = "";
				String fileName = "";
	
				int nb = descript.indexOf("name=");
				if (nb != -1) {
					int ne = descript.indexOf("\"", nb + 6);
					parameterName = descript.substring(nb + 6, ne);
				}
				
				int fb = descript.indexOf("filename=");
				if (fb != -1) {
					// The first file part ends parsing; fields after it are not read.
					break;
				}
				
				String tmp;
				while (true) {
				//读取到文件内容空行
					readLen = readLine(buffer, is);
					tmp = new String(buffer, 0, readLen);
					if (tmp.trim().length() == 0)
						break;
				}
				contentLen = 0;
				while (true) {
					readLen = readLine(buffer, is, 20480);
					if (readLen <= 0) {
						throw new Exception("上传文件[" + this.fileName + "]异常中断,网络传输异常！");
					}
					if (readLen < 1024) {
						readLine = new String(buffer, 0, readLen);
						if (readLine.equals(boundary)
								|| readLine.trim().equals(endBoundary)) {
						
								String content = new String(contentBuffer, 0, contentLen);
								putParameter(parameterName, content, this.parameters);
								
							break;
						}
						if (readLine.trim().equals(endBoundary)) {
							isEnd = true;
							break;
						}
					}
					// On overflow the buffered bytes are discarded, as nothing is written in this
					// mode.
					if ((contentLen + readLen) > contentBuffer.length) {
						contentLen = 0;
					}
					System.arraycopy(buffer, 0, contentBuffer, contentLen, readLen);
					contentLen += readLen;
					totalLen += readLen;
				}
			}
		} catch (Exception e) {
			throw e;
		}		
		return;
	}

	/**
	 * Values are trimmed. Example: "x" for key "a" stores "x", then "y" stores {"x","y"}, then "z"
	 * stores {"x","y","z"}.
	 */
	protected void putParameter(String key, String value, Hashtable hParams) {
		Object preValueObj = hParams.get(key);
		if (preValueObj == null)
			hParams.put(key, value.trim());
		else if (preValueObj instanceof String) {
			String[] sArr = new String[2];
			sArr[0] = (String) preValueObj;
			sArr[1] = value.trim();
			hParams.put(key, sArr);
		} else if (preValueObj instanceof String[]) {
			int len = ((String[]) preValueObj).length;
			String[] sArr = new String[len + 1];
			System.arraycopy((String[]) preValueObj, 0, sArr, 0, len);
			sArr[len] = value.trim();
			hParams.put(key, sArr);
		}
	}

	/**
	 * Reads one line with its CR, LF or CRLF terminator into a local array that grows as needed,
	 * then copies it into buf and returns the byte count; 0 means end of stream, and an
	 * IOException is printed and treated the same way.
	 */
	public int readLine(byte[] buf, InputStream is) throws IOException {
		byte[] buffer = new byte[1024];
		int bufLen = 1024;
		
		int lineLength = 0;
		int off = 0;
		if (this.leftChar != -1) {
			buf[off++] = (byte) leftChar;
			leftChar = -1;
		}
		while (true) {
			int chr = 0;
			try{
				chr = is.read();
			}catch(IOException e){
				e.printStackTrace();
				break;
			}
			if (chr == '\n') { //10
				buffer[off++] = (byte) chr;
				break;
			} else if (chr == '\r') { //13
				buffer[off++] = (byte) chr;
				int l = is.read();
				if (l != '\n') {
					this.leftChar = l;
				} else
					buffer[off++] = (byte) l;
				break;
			} else if (chr == -1)
				break;
			buffer[off++] = (byte) chr;
			// Grows when two slots remain, because the CRLF branch can store two bytes in one
			// step.
			if(off == bufLen-2){
				byte[] tmp = new byte[bufLen+1024];
				System.arraycopy(buffer, 0, tmp, 0, bufLen);
				buffer = tmp;
				bufLen += 1024;
			}
		}
		if(buf.length<off){
			buf = new byte[off+1];
		}
		System.arraycopy(buffer, 0, buf, 0, off);
		return off;
	}

	// 按行读取，单次最多读取 maxLength 个字节
	public int readLine(byte[] buf, InputStream is, int maxLength) throws IOException {
		// Unlike the other overload this writes straight into buf and lets IOExceptions propagate.
		// Plain bytes stop at maxLength - 1 and a CRLF adds at most two more, so a buf of
		// maxLength bytes (20480 here) is never overrun.
		int lineLength = 0;
		int off = 0;
		if (leftChar != -1) {
			buf[off++] = (byte) leftChar;
			leftChar = -1;
		}
		while (true) {
			int chr = is.read();
			if (chr == '\n') {
				buf[off++] = (byte) chr;
				break;
			} else if (chr == '\r') {
				buf[off++] = (byte) chr;
				int l = is.read();
				if (l != '\n') {
					leftChar = l;
				} else
					buf[off++] = (byte) l;
				break;
			} else if (chr == -1)
				break;
			buf[off++] = (byte) chr;
			if(off >= maxLength - 1)
				break;
		}
		return off;
	}

	/**
	 * Each chunk is flushed at once; errors are logged and rethrown into processHttpRequest's
	 * catch.
	 */
	private void writeToFile(byte[] content, int len) throws Exception {
		try {
			fo.write(content, 0, len);
			fo.flush();
		} catch (Exception e) {
			Trace.trace(e);
			throw e;
		}
	}
}
