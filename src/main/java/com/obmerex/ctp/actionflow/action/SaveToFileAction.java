/*
 * Formats the context with a named format and writes the resulting text to a numbered file under
 * the configuration directory. The fileName parameter gets a .$ suffix with a serial number from
 * getSerial. Its slashes are converted to the platform separator, and the path is rooted at
 * Configs.getIniPath(). The full path is stored in the context field named by fileNameField, which
 * defaults to fileName. Format errors return -1 as SaveToFileAction001 and write errors as
 * SaveToFileAction002, and the writer is closed in finally either way.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.TranFailException;

import java.io.FileWriter;

/**
 *<p>Title: SaveToFileAction</p>
 *<p>Description: 保存报文到文件Action</p>
 * 
*/
public class SaveToFileAction extends CTEAction{

	/**
	 * This counter is shared by all instances and is read and advanced only inside the
	 * synchronized getSerial, so concurrent runs get distinct numbers.
	 */
	private static int serial=0;
	
	public int execute(Context context) throws Exception{
		FileWriter fw = null;
		try
		{
			String rootPath = Configs.getIniPath();
			String fileName=(String)this.getParams().getValueAt("fileName");
			// Example: a fileName of out/msg becomes out/msg.$3 on the fourth call after the class
			// is loaded.
			fileName = fileName + ".$" + getSerial();
			String seperator = System.getProperty("file.separator");
			fileName = fileName.replace('/',seperator.charAt(0));
			fileName = fileName.replace('\\',seperator.charAt(0));
			// A separator is added only when the name lacks a leading one: with root /cfg, both
			// /out/a.$0 and out/a.$0 give /cfg/out/a.$0.
			if (fileName.startsWith(seperator)) 
				fileName = rootPath + fileName;
			else
				fileName = rootPath + seperator + fileName;
			String fileNameField="fileName";
			try{
				fileNameField=(String)this.getParams().getValueAt("fileNameField");
			}catch(Exception e){}
			context.setValueAt(fileNameField, fileName);
			String formatName="";
			try{
				formatName=(String)this.getParams().getValueAt("fileFormatName");
			}catch(Exception e){
				formatName="fileFormat";
			}
			FormatElement pkElement = context.getFormat(formatName);
			String content="";
			try{
				content=(String)pkElement.format(context);
			}catch(Exception e){
				context.setValueAt("CTEException", new TranFailException("SaveToFileAction001", "SaveToFileAction.execute()", 
						e.getMessage(), 
						CTEConstance.getThrowableStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international")))); 
				return -1;
			}
			fw = new FileWriter(fileName);
			fw.write(content);
			return 0;
		}catch(Exception e){
			context.setValueAt("CTEException", new TranFailException("SaveToFileAction002", "SaveToFileAction.execute()", 
					e.getMessage(), 
					CTEConstance.getThrowableStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international")))); 
			return -1;
		}finally{
			if (fw != null) {
				try{ fw.close(); }catch (Exception e) {} 
			}
		}
	}
	
	private static synchronized int getSerial()
	{
		try
		{
			// Post-increment returns the current value and then advances it, so the numbering
			// starts at 0.
			return serial++;
		}
		catch(Exception e)
		{
			serial = 0;
			return serial;
		}
	}
}
