/*
 * Builds and parses ISO 8583-style byte messages that have a primary bitmap and optional second
 * and third 8-byte bitmaps. formatContext passes a shared 24-byte buffer to each VISA8583Field's
 * format and joins the encoded fields in order. It then puts in front only as many bitmaps as the
 * highest field index needs. unformatContext reads the extension bits in bytes 0 and 8 to find
 * where the fields begin, then walks the format elements in order, each returning the next read
 * offset. Both methods reset the bitmap flags, which are instance fields, so one instance must not
 * format or parse on two threads at once.
 */
package com.obmerex.cte.formats.msg8583;

import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.RecordFormat;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.nio.charset.Charset;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;

public class VISA8583Format extends RecordFormat {
	private byte[] bitmap;
	int[] ind = { 128, 64, 32, 16, 8, 4, 2, 1 };

	int[] fieldLen = VISA8583Field.fieldLength;

	int[] changeLen = VISA8583Field.changeLengths;

	String sysCoding = System.getProperty("file.encoding");

	boolean bHaveSecondBitmap = false;
	boolean bHaveThirdBitmap = false;
	NamedNodeMap attrList;

	/**
	 * 报文格式化
	 */
	public byte[] formatContext(byte[] bitmapBuf, Context context)
			throws CTEObjectNotFoundException, CTEInvalidRequestException {
		// The flags persist on the instance, so they must be cleared, or a previous message's
		// extension bitmaps would leak into this one.
		bHaveSecondBitmap = false;
		bHaveThirdBitmap = false;

		boolean debugFlag = true;

		try {
			String debugInfoFlag = (String) Configs.getSettings().getValueAt(
					"Settings.debugInfoFlag");
			if (debugInfoFlag.trim().equalsIgnoreCase("false")) {
				debugFlag = false;
			}
		} catch (Exception e) {
		}

		// The caller's buffer is ignored; 24 bytes leaves room for all three bitmaps before the
		// final length is known.
		bitmapBuf = new byte[24];
		String retStr = "";
		byte[] bc = null;
		int offset = 0;
		Vector vTmp = new Vector(formatElements.size());

		for (int i = 0; i < formatElements.size(); i++) {
			if (!(formatElements.elementAt(i) instanceof VISA8583Field)) {
				continue;
			}

			VISA8583Field aField = (VISA8583Field) formatElements.elementAt(i);
			try {
				DataElement field = context.getElementAt(aField.getFieldName());
				if (Trace.enableTraces) {
					Trace.trace("->Format", "M", "T", null, "主包提交数据 ："
							+ aField.getFieldName() + "  = " + field.getValue());
				}

				// A field is encoded when its context value is non-null or when refFmt is
				// non-empty.
				if (field.getValue() != null || !aField.refFmt.equals("")) {
					setBitmapExtFlag(aField.fieldIdx);
					byte[] fieldValueBytes = aField.format(bitmapBuf, field);
					vTmp.addElement(fieldValueBytes);
					offset += fieldValueBytes.length;
				}
			} catch (CTEObjectNotFoundException e) {
				throw new CTEObjectNotFoundException(e.getMessage(), "", "");
			}
		}

		bc = new byte[offset];
		int nOff = 0;

		for (int n = 0; n < vTmp.size(); n++) {
			byte[] bb = (byte[]) vTmp.elementAt(n);
			System.arraycopy(bb, 0, bc, nOff, bb.length);
			nOff += bb.length;
		}

		int bitmapLen = 8;

		// For example, a field with index 130 sets the third flag, giving 24 bitmap bytes with the
		// top bit of bytes 0 and 8 set to announce the second and third bitmaps.
		if (bHaveThirdBitmap) {
			bitmapLen = 24;
			bitmapBuf[0] |= 0x80;
			bitmapBuf[8] |= 0x80;
		} else if (bHaveSecondBitmap) {
			bitmapLen = 16;
			bitmapBuf[0] |= 0x80;
		}

		bitmap = new byte[bitmapLen];
		System.arraycopy(bitmapBuf, 0, bitmap, 0, bitmapLen);

		byte[] content = new byte[bitmapLen + bc.length];
		System.arraycopy(bitmap, 0, content, 0, bitmapLen);
		System.arraycopy(bc, 0, content, bitmapLen, bc.length);

		return content;

	}

	/**
	 * 组包: isBin时返回字节报文,否则为报文字符串
	 */
	public Object format(Context context, Object outDataSource) throws CTEObjectNotFoundException {
		byte[] content;
		try {
			content = formatContext((byte[]) null, context);
		} catch (CTEInvalidRequestException e) {
			throw new CTEObjectNotFoundException(e.getMessage(), "", "");
		}
		// The bitmap bytes are decoded as ISO-8859-1 so each byte becomes exactly one char; the
		// field bytes use the platform default charset.
		return outDataSource instanceof byte[] ? (Object) content : new String(content, 0, bitmap.length, Charset.forName("ISO-8859-1"))
				+ new String(content, bitmap.length, content.length - bitmap.length);
	}

	/**
	 * 解包: 字节报文或报文字符串
	 */
	public DataElement unformat(Object src, Context context) throws CTEObjectNotFoundException,
			CTEInvalidRequestException, CTEBizRuleException {
		if (src instanceof byte[])
			return unformatContext((byte[]) src, context);
		String s = (String) src;
		// The bitmap length is inferred from the high bits: if the first char's bit is clear, the
		// length is 8; if only the first is set, 16; if the ninth char's bit is also set, 24.
		int n = (s.charAt(0) & 0x80) == 0 ? 8 : (s.charAt(8) & 0x80) == 0 ? 16 : 24;
		return unformatContext(ISO8583Format.messageBytes(s, n), context);
	}

	public byte[] getBitMap() {
		return bitmap;
	}

	/**
	 * Marks whether a second or third bitmap is needed for the field index.
	 * 
	 * @param idx
	 *            int
	 */
	public void setBitmapExtFlag(int idx) {
		// Index 128 and above needs the third bitmap, and 64 to 127 the second; the flags are only
		// ever turned on here.
		if (idx >= 128) {
			if (!bHaveThirdBitmap) {
				bHaveThirdBitmap = true;
			}
		} else if (idx >= 64) {
			if (!bHaveSecondBitmap) {
				bHaveSecondBitmap = true;
			}
		}
	}

	/**
	 * 报文解析
	 */
	public DataElement unformatContext(byte[] content, Context context)
			throws CTEObjectNotFoundException, CTEInvalidRequestException,
			CTEBizRuleException {

		bHaveSecondBitmap = false;
		bHaveThirdBitmap = false;

		// Fields start after the bitmaps, at offset 8, 16 or 24, depending on the two extension
		// bits.
		int offset = 8;

		if ((content[0] & 0x80) != 0) {
			offset += 8;
			bHaveSecondBitmap = true;

			if ((content[8] & 0x80) != 0) {
				offset += 8;
				bHaveThirdBitmap = true;
			}
		}

		byte[] bitmaps = new byte[offset];

		System.arraycopy(content, 0, bitmaps, 0, offset);

		for (int i = 0; i < formatElements.size(); i++) {

			if (formatElements.elementAt(i) instanceof VISA8583Field) {
				VISA8583Field aField = (VISA8583Field) formatElements
						.elementAt(i);
				try {
					// Each field reads from offset and returns the position after its own bytes,
					// so element order must match the wire order.
					offset = aField.unformat(content, context, offset);
				} catch (CTEObjectNotFoundException e) {
					throw new CTEInvalidRequestException(e.getMessage(), "",
							"");
				}
			} else {
				FormatElement format = (FormatElement) formatElements
						.elementAt(i);

				try {
					DataElement data = context.getElementAt(format
							.getDataName());
					// Elements that are not VISA8583Field are parsed as plain elements into the
					// context element named by getDataName.
					offset = ISO8583Format.unformatPlain(format, content, offset, data);
				} catch (Exception e) {
					throw new CTEInvalidRequestException(e.getMessage(), "", "");
				}
			}
		}

		return null;
	}

}
