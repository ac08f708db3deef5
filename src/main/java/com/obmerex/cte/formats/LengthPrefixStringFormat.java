/*
 * Writes and reads a string value in length-prefixed form, with settings read from XML attributes
 * by persistentFrom, which must run before any format or unformat call. The byte-array format
 * splits the value's bytes into chunks of maxPackageLen, each after a prefix of changeLen bytes,
 * and the byte-array unformat reads chunks back until a prefix differs from packageExtend. The
 * Object-returning format writes one prefix holding the character count.
 */
package com.obmerex.cte.formats;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;
import com.obmerex.util.ByteNumberConvertor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class LengthPrefixStringFormat extends FormatElement {

	String ctpFieldName;

	/**
	 * Prefix encoding: in the byte-array methods 1 means zero-padded ASCII decimal and 2 means
	 * binary, while the Object format uses -1 for ASCII. changeLen is the prefix width in bytes,
	 * and a value of zero or less means no prefix.
	 */
	int type = 1;// 1-string
					// 2-binary
					// -1:等长的ASCII格式
	int changeLen = -1;

	NamedNodeMap attrList;
	/**
	 * maxPackageLen is the chunk size in bytes; packageExtend is the prefix value marking a full
	 * chunk that has another chunk after it.
	 */
	private int maxPackageLen;
	private int packageExtend;
	/**
	 * Attributes that are absent keep their defaults and unknown ones are ignored; a non-numeric
	 * value for a numeric attribute makes parseInt throw NumberFormatException.
	 */
	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);

		attrList = aNode.getAttributes();
		Node attrNode;
		String nodeName;
		String nodeValue;
		for (int i = 0; i < attrList.getLength(); i++) {
			attrNode = attrList.item(i);
			nodeName = attrNode.getNodeName();
			nodeValue = attrNode.getNodeValue();
			if (nodeName.equals("dataName")) {
				ctpFieldName = nodeValue;
			} else if (nodeName.equals("type")) {
				type = Integer.parseInt(nodeValue);
			} else if (nodeName.equals("changeLen")) {
				changeLen = Integer.parseInt(nodeValue);
				
			} else if (nodeName.equals("maxPackageLen")) {
				maxPackageLen = Integer.parseInt(nodeValue);
			} else if (nodeName.equals("packageExtend")) {
				packageExtend = Integer.parseInt(nodeValue);
			}
		}

		return this;
	}

	public Object format(DataElement element, Object outDataSource) {
		
		// 得到数据域，处理数据长度前缀
		String value = (String) element.getValue();
		if (value == null)
			value = "";

		// Example: changeLen 4, type -1, value "abc" gives the prefix "0003" and the result
		// "0003abc". The binary branches replace the array with the converter's output for widths
		// 1, 2 or 4.
		byte[] len = new byte[changeLen];
		if (type == -1) {
			byte[] tmpLen = String.valueOf(value.length()).getBytes();
			// The loop also writes index changeLen - tmpLen.length, which the arraycopy then
			// overwrites.
			for (int i = changeLen - tmpLen.length; i >= 0; i--) {
				len[i] = '0';
			} 
			System.arraycopy(tmpLen, 0, len, changeLen - tmpLen.length,
					tmpLen.length);
		}else{
			if (changeLen == 2) {
				len = ByteNumberConvertor.intToBytes(value.length());
			} else if (changeLen == 1) {
				len = ByteNumberConvertor.intToByte1(value.length());
			} else if (changeLen == 4) {
				len = ByteNumberConvertor.intToBytes4(value.length());
			}
		}
		// 现在已经得到了前缀长度的字节数组，组包
		return new StringBuffer().append(new String(len)).append(value)
				.toString();

	}

	/**
	 * Returns the offset just past the last byte written; content must have room for every prefix
	 * and chunk.
	 */
	public int format(DataElement element, byte[] content, int offset)
			throws CTEObjectNotFoundException {
		String value = (String) element.getValue();
		if (value == null)
			value = "";
		byte[] allBytes= value.getBytes();
		if(changeLen>0){
			//需要前缀长度信息
			//先计算有多少个包
			int count = allBytes.length/maxPackageLen ; 
			int length = 0;
			//一共要组count+1个包
			for(int j=1;j<=count+1;j++){
				if(j*maxPackageLen>allBytes.length){
					//最后一个包了
					length = allBytes.length - (j-1)*maxPackageLen;
					// For an empty value, or one that is an exact multiple of maxPackageLen, the
					// final pass writes no prefix at all.
					if(length==0){
						//没有剩余数据
						return offset;
					}
				}else{
					length = packageExtend;
				}
				byte[] len = new byte[changeLen];
				if (type == 1) {
					byte[] tmpLen = String.valueOf(length).getBytes();
					for (int i = changeLen - tmpLen.length; i >= 0; i--) {
						len[i] = '0';
					} 
					System.arraycopy(tmpLen, 0, len, changeLen - tmpLen.length,
							tmpLen.length);
				}else{
					if (changeLen == 2) {
						len = ByteNumberConvertor.intToBytes(length);
					} else if (changeLen == 1) {
						len = ByteNumberConvertor.intToByte1(length);
					} else if (changeLen == 4) {
						len = ByteNumberConvertor.intToBytes4(length);
					}
				}
				System.arraycopy(len, 0, content, offset, changeLen);
				offset+=changeLen;
				// On a full chunk, length holds the packageExtend marker and not a byte count, so
				// maxPackageLen bytes are copied instead.
				if(length!=packageExtend){
					System.arraycopy(allBytes,(j-1)*maxPackageLen, content, offset, length);
					offset+=length;
				}else{
					System.arraycopy(allBytes,(j-1)*maxPackageLen, content, offset, maxPackageLen);
					offset+=maxPackageLen;
				}
			}
		}else{
			System.arraycopy(allBytes,0, content, offset, allBytes.length);
			offset+=allBytes.length;
		}
		return offset;
	}

	public DataElement unformat(Object dataSource, DataElement dataElement)
			throws CTEInvalidRequestException {
		return null;
	}

	public int unformat(byte[] content, int offset, DataElement dataElement)
			throws CTEObjectNotFoundException, CTEInvalidRequestException,
			CTEBizRuleException {
		String value = "";
		if (changeLen > 0) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int dataLen = 0;
			do{
				byte[] len = new byte[changeLen];
				System.arraycopy(content, offset, len, 0, changeLen);
				dataLen = 0;
				if (type == 1) {
					// A type other than 1 or 2 leaves dataLen at 0, which reads an empty chunk.
					dataLen = Integer.parseInt(new String(len));
				} else if (type == 2) {
					if (changeLen == 2) {
						dataLen = ByteNumberConvertor.bytesToInt(len);
					} else if (changeLen == 1) {
						dataLen = ByteNumberConvertor.byteToInt(len[0]);
					} else if (changeLen == 4) {
						dataLen = ByteNumberConvertor.bytes4ToInt(len);
					}
				}
				
				offset+=changeLen;
				
				byte[] tmp = null;
				if(dataLen==packageExtend){
					tmp = new byte[maxPackageLen];
				}else{
					tmp = new byte[dataLen];
				}
				System.arraycopy(content, offset, tmp,
						0, tmp.length);
				//新的offset
				offset += tmp.length;
				try {
					bo.write(tmp);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}while(dataLen == packageExtend);
			
			try {
				bo.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Decodes with the platform default charset, the same charset getBytes uses in format.
			value = new String(bo.toByteArray());
			try {
				bo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			dataElement.setValue(value);
		} else {
			// With no prefix, everything from offset to the end becomes the value, and the offset
			// is returned unchanged.
			int all = content.length;
			value = new String(content,offset,all-offset);
			dataElement.setValue(value);
		}
		return offset;
	}
}
