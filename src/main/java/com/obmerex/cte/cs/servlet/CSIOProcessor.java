/*
 * Frames strings and byte arrays on a data stream as a four-byte big-endian length followed by the
 * bytes, with text encoded as UTF-8. beginReceive first reads a whole reply into memory, and
 * successive receive calls then split it back into strings.
 */
package com.obmerex.cte.cs.servlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CSIOProcessor {
	private DataOutputStream outStream;
	private DataInputStream inStream;
	
		
	public CSIOProcessor() {
		super();
	}
	public CSIOProcessor(DataInputStream aInput, int lenght) throws Exception {
		this.beginReceive(aInput, lenght);
	}
	public CSIOProcessor(DataOutputStream aOutput) {
		outStream = aOutput;
	}
	/**
	 * Reads up to lenght bytes, stopping early if a read returns 0, so that later receive calls
	 * parse from the buffer instead of the stream.
	 */
	public void beginReceive(DataInputStream anInputStream, int lenght) throws Exception {
		byte[] b = new byte [lenght];
		int inCount=0, count =0;
		while (count<lenght) {
			inCount=anInputStream.read(b, count, lenght-count);
			count = count + inCount;
			if (inCount==0) break;
		}
		DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream (b));
		this.inStream = inputStream; 
	}
	public void endSend() {
		try{
			outStream.flush();
		}
		catch (Exception e){}
		
	}
	public byte[] getUTF8Buf (String strinToSend) throws Exception {
		byte[] temp = strinToSend.getBytes("UTF8");
		return temp;
	}
	/**
	 * A buffer that runs out before the length or the bytes are read raises EOFException.
	 */
	public String receive () throws IOException {
		int x;
		x=inStream.readInt();
		 byte[] temp = new byte[x];
		 inStream.readFully(temp);
		 return new String(temp,"UTF8");
		
	}
	/**
	 * Example: "OK" goes out as the int 2 followed by its two bytes, six bytes in all.
	 */
	public void sendBytes(byte[] bytesToSend) throws Exception  {
		if (outStream!=null) {
			outStream.writeInt(bytesToSend.length);
			outStream.write(bytesToSend);
		}
		else {
			throw new Exception("Out putstream not set for CSIOProcessor!");
		}
	}
	public void sendString(String strinToSend) throws Exception {
		if (outStream != null) {
			byte[] temp = getUTF8Buf(strinToSend);
			outStream.writeInt(temp.length);
			outStream.write(temp);
		}
		else {
			throw new Exception("Out putstream not set for CSIOProcessor!");
		}
	}
	public void setOutputStream(DataOutputStream aOutput) {
		outStream = aOutput;
	}
}
