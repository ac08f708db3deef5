/*
 * Pads a single subfield value to a fixed width when building a message and strips that padding
 * when parsing one. Width, pad character, alignment and data name come from node attributes read
 * by persistentFrom. preUndecoration and undecoration use the same width to cut the subfield out
 * of a byte array or string.
 */
package com.obmerex.cte.formats.msg8583;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>Description: 对VISA 8583域的解析</p>
 */

public class VISAInteral8583Field extends FormatElement {

	String dataName;

	/**
	 * Fixed width in bytes; at the default 0 format adds no padding and undecoration returns an
	 * empty slice.
	 */
	int fieldLen = 0;

	char padChar = '0';

	/**
	 * "left" pads and strips on the left, while format pads on the right for any other value;
	 * unformat strips on the right only for exactly "right".
	 */
	String alignment = "left";

	String sysCoding = System.getProperty("file.encoding");

	NamedNodeMap attrList;

	/**
	 * 根据对齐方式，进行左右补齐
	 * 
	 * @return String
	 */
	public Object format(DataElement element, Object outDataSource) {
		Object value = element.getValue();

		if (value == null) {
			value = "";
		}

		// 转换为左右补齐的值
		String strValue = (String) value;

		// Width is counted in default-charset bytes but one pad char is added per missing byte,
		// and a value at or over fieldLen is returned unchanged, not cut. Example: fieldLen 6,
		// value "42", left, pad '0' gives "000042".
		int len = strValue.getBytes().length;

		for (int i = 0; i < fieldLen - len; i++) {
			if (alignment.equals("left")) {
				strValue = padChar + strValue;
			} else {
				strValue = strValue + padChar;
			}
		}

		return strValue;
	}

	public String getFieldName() {
		return this.dataName;
	}

	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);

		attrList = aNode.getAttributes();

		for (int i = 0; i < attrList.getLength(); i++) {
			Node attrNode = attrList.item(i);
			String nodeName = attrNode.getNodeName();
			String nodeValue = attrNode.getNodeValue();

			if (nodeName.equals("dataName")) {
				this.dataName = nodeValue;
			} else if (nodeName.equals("padChar")) {
				this.padChar = nodeValue.charAt(0);
			} else if (nodeName.equals("alignment")) {
				this.alignment = nodeValue;
			} else if (nodeName.equals("fieldLen")) {
				this.fieldLen = Integer.parseInt(nodeValue);
			}
		}

		return this;
	}

	//解包
	public DataElement unformat(Object dataSource, DataElement element)
			throws CTEInvalidRequestException, CTEBizRuleException {
		String text = (String) dataSource;

		byte[] tmp = text.getBytes();

		int begIdx = 0;
		int endIdx = tmp.length;

		byte pad = (byte) padChar;

		// Example: "000042" with left alignment and pad '0' strips to "42"; a field made only of
		// pad chars strips to nothing and is stored as an empty string.
		if (alignment.equals("left")) {
			while ((endIdx > begIdx) && (tmp[begIdx] == pad)) {
				begIdx++;
			}
		} else if (alignment.equals("right")) {
			while ((begIdx < endIdx) && (tmp[endIdx - 1] == pad)) {
				endIdx--;
			}
		}

		if ((endIdx - begIdx) > 0) {
			String value = "";
			// Decoding tries the configured charset first, then the file.encoding property, then
			// the platform default.
			try {
				value = new String(tmp, begIdx, endIdx - begIdx, CTEConstance
						.getCharSet(false));
			} catch (Exception e) {
				try {
					value = new String(tmp, begIdx, endIdx - begIdx,
							sysCoding);
				} catch (Exception tempE) {
					value = new String(tmp, begIdx, endIdx - begIdx);
				}
			}

			element.setValue(value);
		} else {
			element.setValue("");
		}

		return element;
	}

	public int preUndecoration(String data, int offset, int contentOff)
			throws CTEInvalidRequestException, CTEBizRuleException {
		return offset + fieldLen;
	}

	/**
	 * data and contentOff are ignored: the end of a subfield is always offset plus fieldLen.
	 */
	public int preUndecoration(byte[] data, int offset, int contentOff)
			throws CTEInvalidRequestException, CTEBizRuleException {
		return offset + fieldLen;
	}

	public byte[] undecoration(byte[] data, int offset, int contentOff) {
		// Copies exactly fieldLen bytes only when they fit before contentOff; for example offset
		// 10, fieldLen 4 and contentOff 12 throw with "but was 2".
		if (offset + fieldLen <= contentOff) {
			byte[] content = new byte[fieldLen];
			System.arraycopy(data, offset, content, 0, fieldLen);
			return content;
		} else
			throw new IllegalArgumentException("Data error expected length "
					+ fieldLen + " but was " + (contentOff - offset));
	}

	public String undecoration(String data, int offset, int contentOff) {
		if (offset + fieldLen <= contentOff) {
			// Same rule as the byte form, counted in chars of the string.
			return data.substring(offset, offset + fieldLen);
		} else
			throw new IllegalArgumentException("Data error expected length "
					+ fieldLen + " but was " + (contentOff - offset));
	}

}
