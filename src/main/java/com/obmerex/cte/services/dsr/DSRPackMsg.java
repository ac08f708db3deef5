/*
 * Pairs a byte buffer with the next free offset, so packing methods can return both after they may
 * have replaced the buffer.
 */
package com.obmerex.cte.services.dsr;

public class DSRPackMsg {
	byte bMsg[] = null;

	int len = 0;

	public DSRPackMsg(int msgLen, byte bm[]) {
		bMsg = bm;
		len = msgLen;
	}

	public byte[] getBMsg() {
		return bMsg;
	}

	public int getLen() {
		return len;
	}

	public void setBMsg(byte bMsg[]) {
		this.bMsg = bMsg;
	}

	public void setLen(int len) {
		this.len = len;
	}
}
