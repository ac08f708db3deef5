/*
 * Moves one file between a local directory and a remote location through the context's
 * ftpFileService. The path parameters name context fields, so the file names and paths are read
 * from the context. The local directory is placed under the configured ini root, and both the
 * directory and the file must resolve inside that root. Any failure stores a TranFailException
 * under CTEException and returns -1, with an error code picked from the service's return value
 * kept in rt.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.ftp.FtpFileService;

import java.io.File;
import java.io.IOException;

/**
 * Function description The action is for ftp files between local and remote. Return
 * value 0 no Exception,others the tran is fail which throws TraFailException.
 * Throw exceptions TranFailException with error message
 * 
 */

public class FtpFileAction extends CTEAction {
	public int execute(Context context) throws Exception {
		String ftpParamField=null;
		String localFileNameField=null;
		String localPathField=null;
		String remoteFileNameField=null;
		String remotePathField=null;
		String localFileName=null;
		String localPath=null;
		String remoteFileName=null;
		String remotePath=null;
		String fileType=null;
		String tranType=null;
		// rt stays 0 until the service returns, so a failure before the transfer falls through to
		// the final else branch and gets code FtpFileAction001.
		int rt=0;
		try {
			
			localFileNameField=(String)getParams().getValueAt("localFileNameField");
			localPathField=(String)getParams().getValueAt("localPathField");
			remoteFileNameField=(String)getParams().getValueAt("remoteFileNameField");
			remotePathField=(String)getParams().getValueAt("remotePathField");
			fileType=(String)getParams().getValueAt("fileType");
			tranType=(String)getParams().getValueAt("tranType");
			
			String rootPath="";
			rootPath=Configs.getIniPath();
			// Either separator counts as a terminator, so the later concatenation never joins two
			// names; for example "/opt/app" becomes "/opt/app/" on a Unix host.
			if(!rootPath.endsWith("\\") && !rootPath.endsWith("/")){
				rootPath=rootPath+System.getProperty("file.separator");
			}
			
			// Only the field-name parameters are checked here; fileType and tranType are checked
			// together with the resolved values below.
			if(localFileNameField==null || localFileNameField.trim().length()==0
					|| localPathField==null || localPathField.trim().length()==0
					|| remoteFileNameField==null || remoteFileNameField.trim().length()==0
					|| remotePathField==null || remotePathField.trim().length()==0){
				throw new Exception("Configuration Error!");
			}
			
			localFileName=(String)context.getValueAt(localFileNameField);
			localPath=(String)context.getValueAt(localPathField);
			// The context value is relative to the ini root and gets a trailing separator, so
			// "files" under root "/opt/app/" gives "/opt/app/files/".
			localPath=rootPath+localPath+System.getProperty("file.separator");
			remoteFileName=(String)context.getValueAt(remoteFileNameField);
			remotePath=(String)context.getValueAt(remotePathField);
			
			if(localFileName==null || localFileName.trim().length()==0
					|| localPath==null || localPath.trim().length()==0
					|| remoteFileName==null || remoteFileName.trim().length()==0
					|| remotePath==null || remotePath.trim().length()==0
					|| fileType==null || fileType.trim().length()==0
					|| tranType==null || tranType.trim().length()==0){
				throw new Exception("Configuration Error!");
			}
			
			// Both checks compare canonical paths, so a value containing ".." that resolves
			// outside the root, or a file name that leaves the local directory, is rejected with
			// the same configuration error.
			if(!isWithin(new File(rootPath), new File(localPath))
					|| !isWithin(new File(localPath), new File(localPath, localFileName))){
				throw new Exception("Configuration Error!");
			}
            
            FtpFileService service=(FtpFileService)context.getService("ftpFileService");
            rt=service.FtpFile(fileType,tranType,localFileName,localPath,remoteFileName,remotePath);
            if(rt!=0){
            	throw new Exception("FtpFileService Error!");
            }
		} catch(TranFailException e){
			context.setValueAt("CTEException",e);
			return -1;
		} catch (Exception e) {
			// Service result 1 through 4 maps to FtpFileAction002 through 005; -1, 0 or any other
			// value maps to FtpFileAction001.
			if(rt==-1){
				TranFailException tranFail = new TranFailException(
						"FtpFileAction001", "FtpFileAction.execute()", 
						"FTP transfer error.", CTEConstance.getThrowableStackMsg(e), 
						(String) (context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
				context.setValueAt("CTEException",tranFail);
			}else if(rt==1){
				TranFailException tranFail = new TranFailException(
						"FtpFileAction002", "FtpFileAction.execute()", 
						"FTP transfer error.", CTEConstance.getThrowableStackMsg(e), 
						(String) (context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
				context.setValueAt("CTEException",tranFail);	
			}else if(rt==2){
				TranFailException tranFail = new TranFailException(
						"FtpFileAction003", "FtpFileAction.execute()", 
						"FTP transfer error.", CTEConstance.getThrowableStackMsg(e), 
						(String) (context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
				context.setValueAt("CTEException",tranFail);	
			}else if(rt==3){
				TranFailException tranFail = new TranFailException(
						"FtpFileAction004", "FtpFileAction.execute()", 
						"FTP transfer error.", CTEConstance.getThrowableStackMsg(e), 
						(String) (context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
				context.setValueAt("CTEException",tranFail);	
			}else if(rt==4){
				TranFailException tranFail = new TranFailException(
						"FtpFileAction005", "FtpFileAction.execute()", 
						"FTP transfer error.", CTEConstance.getThrowableStackMsg(e), 
						(String) (context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
				context.setValueAt("CTEException",tranFail);	
			}else{
				TranFailException tranFail = new TranFailException(
						"FtpFileAction001", "FtpFileAction.execute()", 
						"FTP transfer error.", CTEConstance.getThrowableStackMsg(e), 
						(String) (context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
				context.setValueAt("CTEException",tranFail);
			}
			return -1;
		}
		return 0;
	}

	/**
	 * Returns true when target equals base or lies beneath it once both are made canonical. The
	 * separator is appended to base before the prefix test so that base "/data" does not match a
	 * sibling such as "/database/x". A canonical path that cannot be built throws IOException,
	 * which execute reports as a failure.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}
}
