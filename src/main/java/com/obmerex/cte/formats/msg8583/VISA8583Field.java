/*
 * Formats and parses one byte-oriented 8583 message field. The field number sets its bitmap bit
 * and its defaults for length, length-prefix width, pad character and alignment. Formatting pads
 * fixed-length values or prefixes variable-length values with their decimal byte length; complex
 * fields delegate to the VISAComplexFormat named by refFmt. Parsing skips fields whose bit is
 * clear, reads the length, then strips padding or hands the slice to the complex format.
 * persistentFrom must run first, since it sets the field number and those defaults.
 */
package com.obmerex.cte.formats.msg8583;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Title: VISA 8583报文域格式
 * Description:
 * 此类代表VISA 8583报文的一个域, 与ISO8583Field相同, 但按字节组包; 复合域由VISAComplexFormat格式化。
 * 域长度等缺省值取8583报文规范(ISO8583Field), 超出规范的域(第三位图)须配置fieldLen。
 */
public class VISA8583Field extends FormatElement {

	//8583报文规范，按fieldIdx-1索引
	static int[] fieldLength = ISO8583Field.fieldLength;

	//变长字段长度前缀的位数，按fieldIdx-1索引，0表示定长字段
	static int[] changeLengths = ISO8583Field.changeLengths;

	/**
	 * Bit masks within a bitmap byte, from the most significant bit down to the least.
	 */
	static final int[] ind = { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

	//域长度
	int fieldLen = 0;

	//数据名，对应配置中的dataName属性
	String fieldName;

	//域序号，从1开始
	int fieldIdx;

	//填充字符，'1'表示按域序号取默认值
	char padChar = '1';

	//对齐方式：left表示在左侧填充，right表示在右侧填充，为null时按域序号取默认值
	String alignment = null;

	//变长字段长度前缀的位数
	int changeLength = 0;

	//复合域的VISAComplexFormat格式名
	String refFmt = "";

	/**
	 * 按域序号确定缺省的填充字符和对齐方式
	 */
	private void setDefaults() {
		// Fields past the padchars table get flag 1, so they pad with spaces on the right; a zero
		// flag pads with zeros on the left.
		int padcharFlag = fieldIdx <= ISO8583Field.padchars.length ? ISO8583Field.padchars[fieldIdx - 1] : 1;
		// '1' is the unset marker, so a configured padChar of '1' is replaced by the default too.
		if (padChar == '1') {
			padChar = padcharFlag != 0 ? ' ' : '0';
		}
		if (alignment == null) {
			alignment = padcharFlag != 0 ? "right" : "left";
		}
	}

	/**
	 * 在位图中登记本域，并将数据格式化为报文字节
	 * @param bitmap 位图(最多三个位图,24字节)
	 * @param dataElement 所要格式化的数据
	 * @return 格式化后的字节
	 * @throws CTEInvalidRequestException 当按refFmt格式化失败的时候，抛出该异常
	 * @throws CTEObjectNotFoundException
	 */
	public byte[] format(byte[] bitmap, DataElement dataElement)
		throws CTEObjectNotFoundException, CTEInvalidRequestException {
		setDefaults();
		//每8个域占一个字节，字节内最高位对应序号最小的域。
		bitmap[(fieldIdx - 1) / 8] |= ind[(fieldIdx - 1) % 8];
		if (fieldLen == 0)
			return new byte[0];

		String strValue;
		if (refFmt.length() > 0) {
			try {
				//引用格式要求数据为KeyedCollection类型
				VISAComplexFormat format = (VISAComplexFormat) FormatElement.readObject(refFmt);
				strValue = format.formatKeyedCollection((KeyedCollection) dataElement);
			} catch (Exception e) {
				throw new CTEInvalidRequestException("VISA8583Field", "format", "field " + fieldIdx + ": " + e);
			}
		} else {
			Object value = dataElement.getValue();
			strValue = value == null ? "" : (String) value;
			int len = strValue.getBytes().length;
			// Length is measured in platform-default bytes; only fixed-length fields reject values
			// that are too long.
			if (changeLength == 0 && len > fieldLen)
				throw new CTEInvalidRequestException("VISA8583Field", "format",
					"field " + fieldIdx + ": length " + len + " exceeds " + fieldLen);
			// Pads by fieldLen minus the byte length, e.g. fieldLen 6 with value "42", pad '0' and
			// "left" gives "000042".
			for (int i = 0; i < fieldLen - len; i++) {
				if (alignment.equals("left"))
					strValue = padChar + strValue;
				else
					strValue = strValue + padChar;
			}
		}

		//如果是变长字段,前面根据changeLength加入长度.
		if (changeLength != 0) {
			// The prefix is the byte count zero-padded to changeLength digits, e.g. 9 bytes with
			// changeLength 2 gives "09"; longer counts are not truncated.
			String changeStr = String.valueOf(strValue.getBytes().length);
			while (changeStr.length() < changeLength)
				changeStr = "0" + changeStr;
			strValue = changeStr + strValue;
		}
		return strValue.getBytes();
	}

	/**
	 * @return 返回 dataName。
	 */
	public String getFieldName() {
		return fieldName;
	}

	public Object persistentFrom(Node aNode) {
		NamedNodeMap attrList = aNode.getAttributes();
		// NamedNodeMap does not guarantee attribute order, and fieldIdx overwrites fieldLen and
		// changeLength whenever it is processed after them.
		for (int i = 0; i < attrList.getLength(); i++) {
			Node attrNode = attrList.item(i);
			String nodeName = attrNode.getNodeName();
			String nodeValue = attrNode.getNodeValue();
			if (nodeName.equals("fieldIdx")) {
				fieldIdx = Integer.parseInt(nodeValue);
				// A fieldIdx outside the table keeps fieldLen 0 unless fieldLen is configured, so
				// format then emits no bytes.
				if (fieldIdx > 0 && fieldIdx <= fieldLength.length) {
					fieldLen = fieldLength[fieldIdx - 1];
					changeLength = changeLengths[fieldIdx - 1];
				}
			} else if (nodeName.equals("dataName")) {
				fieldName = nodeValue;
			} else if (nodeName.equals("padChar")) {
				padChar = nodeValue.charAt(0);
			} else if (nodeName.equals("alignment")) {
				alignment = nodeValue;
			} else if (nodeName.equals("refFmt")) {
				refFmt = nodeValue;
			} else if (nodeName.equals("fieldLen")) {
				fieldLen = Integer.parseInt(nodeValue);
			} else if (nodeName.equals("changeLength")) {
				changeLength = Integer.parseInt(nodeValue);
			}
		}
		return this;
	}

	/**
	 * 从报文content中解析本域(位图中未置位则跳过)，并将数据写入{@link Context}
	 * @param content 报文内容(含位图)
	 * @param context 输出数据的上下文
	 * @param offset 本域在报文中的起始位置
	 * @return 下一个域的起始位置
	 */
	public int unformat(byte[] content, Context context, int offset)
		throws CTEInvalidRequestException, CTEObjectNotFoundException, CTEBizRuleException {
		setDefaults();
		// The bitmap is read from the start of content, so content must begin with the bitmap; a
		// clear bit leaves offset unchanged.
		if ((ind[(fieldIdx - 1) % 8] & content[(fieldIdx - 1) / 8]) == 0)
			return offset;
		int fLength = fieldLen;
		if (changeLength > 0) {
			// A short or non-numeric prefix becomes length -1, which the check below rejects.
			String lenStr = new String(content, offset, Math.min(changeLength, content.length - offset));
			try {
				fLength = Integer.parseInt(lenStr);
			} catch (NumberFormatException e) {
				fLength = -1;
			}
			offset += changeLength;
		}
		if (fLength < 0 || offset + fLength > content.length) {
			throw new CTEInvalidRequestException("VISA8583Field", "unformat",
				"field " + fieldIdx + ": length " + fLength + " exceeds the message");
		}
		if (refFmt.length() > 0) {
			// For complex fields the context element must be a KeyedCollection.
			KeyedCollection coll = (KeyedCollection) context.getElementAt(fieldName);
			try {
				VISAComplexFormat format = (VISAComplexFormat) FormatElement.readObject(refFmt);
				format.unformatKeyedCollection(new String(content, offset, fLength), coll);
			} catch (CTEException e) {
				// Only CTEException is wrapped here; other failures propagate unchanged.
				throw new CTEInvalidRequestException("VISA8583Field", "unformat", "field " + fieldIdx + ": " + e);
			}
			return offset + fLength;
		}
		//去除填充字符
		int begIdx = offset;
		int endIdx = offset + fLength;
		byte pad = (byte) padChar;
		// "left" strips leading pad bytes and "right" strips trailing ones; other alignment values
		// strip nothing, and an all-pad field becomes an empty string.
		if (alignment.equals("left")) {
			while (endIdx > begIdx && content[begIdx] == pad)
				begIdx++;
		} else if (alignment.equals("right")) {
			while (begIdx < endIdx && content[endIdx - 1] == pad)
				endIdx--;
		}
		context.getElementAt(fieldName).setValue(new String(content, begIdx, endIdx - begIdx));
		return offset + fLength;
	}
}
