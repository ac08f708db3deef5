/*
 * Converts ints to one-, two- or four-byte big-endian arrays and back, reading each byte as
 * unsigned.
 */
package com.obmerex.util;

/**
 * 整数与字节数组互转(高位在前),字节按无符号数处理
 */
public class ByteNumberConvertor {

	public static byte[] intToByte1(int value) {
		return new byte[] { (byte) value };
	}

	public static byte[] intToBytes(int value) {
		// Only the low 16 bits are kept, so 0x12345 gives {0x23, 0x45}.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static byte[] intToBytes4(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static int byteToInt(byte b) {
		return b & 0xff;
	}

	public static int bytesToInt(byte[] b) {
		// Masking each byte stops sign extension, so {0xFF, 0x01} gives 65281 rather than a
		// negative value.
		return (b[0] & 0xff) << 8 | (b[1] & 0xff);
	}

	public static int bytes4ToInt(byte[] b) {
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}
}
