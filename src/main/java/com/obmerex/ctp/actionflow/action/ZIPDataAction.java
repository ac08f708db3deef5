package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

import java.util.zip.Deflater;

import java.util.Base64;

/**
 * ZIPDataAction is the CTEAction to zip the source data
 * 
 * The following input parameter can be configured in ZIPDataAction: 
 * isGZIPCompatible, oriDataName, retDataName
 * 
 * This action zip the source data and return the zipped data.
 */
 
public class ZIPDataAction extends CTEAction {
    /**
     * Execute the CTEAction, used to zip the source data.
     * @param context Context CTEngine's context variable..
     * @return int To return 0 when successful; return 1 In case of Exception.
     */
    public int execute(Context context)  throws Exception {
        // Compresses the UTF-8 bytes of the text in oriDataName and stores them as MIME Base64
        // under retDataName. Returns 0 on success and 1 on any failure.
        try {
            //isGZIPCompatible indicates whether need to compress data in GZIP compatible format.
            String isGZIPCompatible = "false";
            String charSetEoncoding = "UTF-8";
            
            isGZIPCompatible = (String) getParams().getValueAt("isGZIPCompatible");
            
            // oriDataName is the source data name.
            String oriDataName = (String) getParams().getValueAt("oriDataName");
            // retDataName is the name the Base64 encoded result is stored under.
            String retDataName = (String) getParams().getValueAt("retDataName");
                        
            Deflater compressor;
 
            // With "true", nowrap gives raw deflate output with no zlib header or checksum.
            // UNZIPDataAction must be given the same setting to read it back.
            if(isGZIPCompatible.equals("true")){
                compressor = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            }
            else{
                compressor = new Deflater();
            }
              
            String dataValue = (String) context.getValueAt(oriDataName);
            // Uses the same charset that UNZIPDataAction decodes with.
            byte []ret = compressBytes(dataValue.getBytes(charSetEoncoding), compressor);
 
            // The MIME encoder splits output into 76-character lines separated by CRLF, so readers
            // need a MIME decoder.
            Base64.Encoder encoder = Base64.getMimeEncoder();
            String result = encoder.encodeToString(ret);
            
            context.setValueAt(retDataName, result);

            return 0;
        } catch (Exception e) {
            context.setValueAt("CTEException", new TranFailException("ZIPDataAction001", this.getClass().getName() + ".execute()", "Zip Data Error.", CTEConstance.getThrowableStackMsg(e), (String) context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))));
            return 1;
        }

    }

    private void initBytes(byte[] src)
    {
        for(int i = 0; i < src.length; i++)
        {
            src[i] = 0;
        }
    }
    /**
     * finish() must come before the loop; without it the deflater never reports finished() and the
     * loop does not end. Each round appends the full 1024-byte buffer, and getBytesWritten then
     * cuts the padding. For example, 1500 compressed bytes collect 2048 and are cut to 1500.
     * Because the cut is by count rather than by trailing zeros, compressed data that ends in zero
     * bytes stays intact.
     */
    private byte[] compressBytes(byte[] ori, Deflater compressor)
    {
        int BUFFERSIZE = 1024;      //compress buffer size.
        byte []buf = new byte[BUFFERSIZE]; 
        byte []compress = (byte[]) null;
        
        compressor.reset();
        compressor.setInput(ori);
        compressor.finish();
        
        int compressDataLength = 0;
        
        while (!compressor.finished())
        {
            compressDataLength = compressor.deflate(buf);
            compress = bytesAdd(compress, buf);
            initBytes(buf);
        }
        
        byte[] ret = java.util.Arrays.copyOf(compress, (int) compressor.getBytesWritten());
        return ret;
    }
    
    /**
     * Returns a new array of src followed by append. A null on one side copies the other side;
     * both null throws NullPointerException.
     */
    private byte[] bytesAdd(byte[] src, byte[] append) throws NullPointerException
    {
        byte[] ret = (byte[]) null;
        if(src != null && append != null)
        {
            ret = new byte[src.length + append.length];
            System.arraycopy(src,0,ret,0,src.length);
            System.arraycopy(append,0,ret,src.length,append.length);
        }
        else if (src == null && append != null)
        {
            ret = new byte[append.length];
            System.arraycopy(append,0,ret,0,append.length);
        }
        else if (src != null && append == null)
        {
            ret = new byte[src.length];
            System.arraycopy(src,0,ret,0,src.length);
        }
        else if (src == null && append == null)
        {
            throw new NullPointerException();
        }
        return ret;
    }
}
