/*
 * Fixed 40-byte packet header made of four big-endian ints around a 20-byte reserved block,
 * written and read in the same field order.
 */
package com.obmerex.cte.services.dsr.base;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * dsr网关通讯包头
 */
class DsrPkgHead {
	/** 交易应用号（即主机交易代码）。 */
	int type;

	/** 通讯包状态。 */
	int status;

	/** CRC校验码。 */
	int crcCode;

	/** 交易预留信息。 */
	byte[] reserved = new byte[20];

	/** 通讯包中真实的数据长度。 */
	int dataLen;

	//将通讯头写到输出流中
	public void writeHeadBuffer(DataOutputStream out) throws IOException {
		out.writeInt(type);
		out.writeInt(status);
		out.writeInt(crcCode);
		// The reserved bytes are sent as they are held, and each read overwrites them in place.
		out.write(reserved, 0, reserved.length);
		out.writeInt(dataLen);
	}

	//从输入流中读取通讯头消息
	public void readHeadBuffer(DataInputStream in) throws IOException {
		this.type = in.readInt();
		this.status = in.readInt();
		this.crcCode = in.readInt();
		in.readFully(reserved, 0, reserved.length);
		this.dataLen = in.readInt();
	}
}
