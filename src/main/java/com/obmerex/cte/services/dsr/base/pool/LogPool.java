/*
 * Appends timestamped lines to a log file named from the prefix plus year, week of year and day of
 * month, resolved through genFilePath, so each day writes to a new file. Every call opens that
 * file in append mode, writes at most one line, and closes it.
 */
package com.obmerex.cte.services.dsr.base.pool;

import com.obmerex.cte.base.CTEConstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

public class LogPool {

	private String filename;
	private int fileLength;
	private File logFile;
	private FileOutputStream fout;
	private PrintStream out;

	public LogPool(String filename, int filelen) {
		this.filename = filename;
		this.fileLength = filelen; //单位kb
	}

	public void writeLog(String msg) {
		// A length of zero turns logging off entirely.
		if (fileLength == 0)
			return;
		Calendar d = Calendar.getInstance();
		try {
			String s;
			s =
				filename
					+ d.get(Calendar.YEAR)
					+ "-"
					+ d.get(Calendar.WEEK_OF_YEAR)
					+ "-"
					+ d.get(Calendar.DATE)
					+ ".log";
			s =  CTEConstance.genFilePath(s);
			logFile = new File(s);
			fout = new FileOutputStream(s, true);
			
			out = new PrintStream(fout);
			// Writes only while the file is under fileLength*1000 bytes; for example, 500 allows
			// 500000 bytes, and later messages that day are dropped.
			if (logFile.length() < fileLength * 1000) {
				s =
					""
						+ d.get(Calendar.HOUR)
						+ ":"
						+ d.get(Calendar.MINUTE)
						+ ":"
						+ d.get(Calendar.SECOND)
						+ "  ";
				out.println(s + msg);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closes the stream even when writing failed; errors from closing are ignored.
				fout.close();
			} catch (Exception e) {
				;
			}

		}
	}
	
}
