/*
 * Extracts the first entry with a non-empty name from a zip file into a new file, then puts the
 * new path in the context item that held the zip path. fileNameField names that item.
 * ZipInputStream scans for the entry, and extractZipEntry reopens the archive as a ZipFile to copy
 * it out. The result is 0 on success, which includes the case where no such entry is found and the
 * item stays unchanged. On failure it is 1, with a TranFailException under "CTEException".
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnzipFileAction extends CTEAction {

    public int execute(Context context) throws Exception {
    	try{    		
    		String fileNameField = (String)this.getParams().getValueAt("fileNameField");
    		String fileName = (String)context.getValueAt(fileNameField);
    		
            InputStream in;
            try {
    			in = new FileInputStream(fileName);
    		} catch (Exception e) {
    			throw e;
    		}
            ZipInputStream zin;
    		try {
    			zin = new ZipInputStream(in);
    			ZipEntry zipEnt;
    			while ((zipEnt = zin.getNextEntry()) != null) {
    				zipEnt.getCompressedSize();
    				String entryName = zipEnt.getName();
    				if(entryName.length() == 0)
    					continue;
    				// The scanning streams are closed here and the entry is read again through
    				// ZipFile, so the loop must break right after.
    				zin.close();
                    in.close();
    				context.setValueAt(fileNameField, extractZipEntry(fileName, entryName));
    				//输入流已关闭，只解压第一个有效条目
    				break;
    			}
    		} catch (Exception e) {
    			throw e;
    		}
            zin.close();
            in.close();
    		return 0;
    	}catch(Exception e){
			context.setValueAt("CTEException",
					new TranFailException("UnzipFileAction001",
							"UnzipFileAction.execute()",
							"Failed to uzipFile", CTEConstance.getThrowableStackMsg(e),
							(String) context.getValueAt((String) Configs.getSettings()
            						.getValueAt("CTPKey.international"))));
    		
    		return 1;
    	}
        
        
    }
    
	private String extractZipEntry(String zipFileName, String entryName) throws Exception{
		// The current time in milliseconds goes before the last dot, so "/data/in.zip" at time 123
		// becomes "/data/in123.zip"; a name with no dot is used unchanged.
		int idx = zipFileName.lastIndexOf(".");
		String saveFileName = zipFileName;
		if(idx != -1){
		    saveFileName = zipFileName.substring(0,idx)+System.currentTimeMillis()+zipFileName.substring(idx);
		}
		FileOutputStream fo = new FileOutputStream(saveFileName);
		InputStream zis = null;
		ZipFile zipFile = new ZipFile(zipFileName);
		ZipEntry zipEntry= zipFile.getEntry(entryName);
		zis = zipFile.getInputStream(zipEntry);
		byte[]buffer = new byte[2048];
		int len = 0;
		// Copies in 2048-byte chunks until read returns -1, writing only the len bytes each read
		// returned.
		while((len=zis.read(buffer, 0, 2048))!=-1){
			fo.write(buffer, 0, len);
			fo.flush();
		}
		zis.close();
		fo.close();
		zipFile.close();
		return saveFileName;
	}
    
}
