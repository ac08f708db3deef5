package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZipFileAction is the CTEAction to zip the source file
 * 
 * The following input parameter can be configured in ZipFileAction: 
 * fileNameField
 * 
 * This action zip the source file and return the zipped file.
 */
 
public class ZipFileAction extends CTEAction {
    /**
     * Execute the CTEAction, used to zip the source file.
     * @param context Context CTEngine's context variable..
     * @return int To return 0 when successful; return 1 In case of Exception.
     */
    public int execute(Context context)  throws Exception {
        try {
          // fileNameField should be given in the action param, it indicates the parameter
          // name of file in context.
          String fileNameField = (String) getParams().getValueAt("fileNameField");
          String fileName = (String) context.getValueAt(fileNameField);
          // The zip is written beside the source with ".zip" appended, e.g. "/data/a.txt" becomes
          // "/data/a.txt.zip".
          String zipFileName = fileName + ".zip";
          
          // The context field is switched to the zip path before any file is written, so later
          // actions reading fileNameField get the ".zip" name.
          context.setValueAt(fileNameField, zipFileName);
          FileOutputStream output = (FileOutputStream)null;
          ZipOutputStream zipOutput = (ZipOutputStream)null;
          try {
            output = new FileOutputStream(zipFileName);
            zipOutput = new ZipOutputStream(output);
          } catch(Exception e){
     
          }
          String entryName = fileName;
          // The entry keeps only the bare file name. A backslash is looked for first, and a slash
          // only when there is none, so "C:\in\a.txt" and "/data/in/a.txt" both give "a.txt". A
          // name without a separator is used unchanged.
          int idx = fileName.lastIndexOf("\\");
          if(idx == -1){
              idx = fileName.lastIndexOf("/");
          }
          if(idx != -1){
              entryName = fileName.substring(idx + 1);
          }
          ZipEntry entry = new ZipEntry(entryName);
      
          File ff = new File(fileName);
          entry.setSize(ff.length());
          entry.setTime(ff.lastModified());
          entry.setCrc(0);
          CRC32 crc = new CRC32();
          crc.reset();
          zipOutput.putNextEntry(entry);
      
          FileInputStream input = new FileInputStream(fileName);
      
          int len = 0;
          byte []buffer = new byte[2048];
          int bufferLen = 2048;
          // read may fill less than 2048 bytes, so only the first len bytes are written and added
          // to the CRC.
          while((len = input.read(buffer, 0, bufferLen)) != -1){
              zipOutput.write(buffer, 0, len);
              crc.update(buffer, 0, len);
          }
          entry.setCrc(crc.getValue());
          
          input.close();
          zipOutput.close();
          
          return 0;
        } catch (Exception e) {
          // Any failure is stored in the context under "CTEException" with the
          // CTPKey.international language value, and 1 is returned instead of throwing.
          context.setValueAt("CTEException",
                            new TranFailException("ZipFileAction001", "UnzipFileAction.execute()",
                                                  "Failed to zipFile",
                                                  CTEConstance.getThrowableStackMsg(e),
                                                  (String) context.getValueAt(
              (String) Configs.getSettings().getValueAt("CTPKey.international"))));
                            return 1;
        }
    }
}
