/*
 * Formats and parses one fixed-length text field. Values shorter than fieldLen are padded with
 * padChar, before the text when alignment is "left" and after it otherwise, and parsing strips
 * that padding back off. The EBCDIC-aware format overload counts each start and each end of a run
 * of double-byte characters as one extra byte, so fewer pad characters are added. The undecoration
 * methods cut exactly fieldLen units from an offset, and persistentFrom sets the name, pad,
 * alignment and length from XML attributes.
 */
package com.obmerex.cte.formats.msg8583;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Interal8583Field extends FormatElement {

  /**
   * @label 字段的名称
   * @desc 该字段的名称，注意该字段对应CTP中的一个8583域
   */
  String ctpFieldName;

  /**
   * @label 固定长度的域的长度
   * @desc 对于8583的域有的是固定长度有的是变长，对于变长字段，该项没有
   */
  int fieldLen = 0;

  /**
   * @label 填补的字符
   * @desc 域内容长度不足时用于填补的字符
   */
  char padChar = '0';

  /**
   * When formatting, any value other than "left" pads on the right, but unformat strips padding
   * only for "left" or "right".
   */
  String alignment = "left";

  String sysCoding = System.getProperty("file.encoding");

  NamedNodeMap attrList;

  public Object format(DataElement element, Object outDataSource) {

    Object value = element.getValue();
    if (value == null)
      value = "";

    String strValue = (String) value;
    // Length is counted in default-charset bytes, not chars, and a value longer than fieldLen is
    // returned unchanged. Example: fieldLen 6, value "42", padChar '0', alignment left gives
    // "000042".
    int len = strValue.getBytes().length;

    for (int i = 0; i < this.fieldLen - len; i++)
      if (this.alignment.equals("left"))
        strValue = this.padChar + strValue;
      else
        strValue = strValue + this.padChar;

    return strValue;
  }

  public String format(DataElement element,boolean isEBCDIC) throws CTEException, CTEInvalidRequestException, CTEObjectNotFoundException {

    Object value = element.getValue();

    if (value == null)
      value = "";

    String strValue = (String) value;
    int fixLen = 0;
    if(isEBCDIC){
      byte[] asciiBytes  = (byte[]) null;
      try {
        asciiBytes = strValue.getBytes(CTEConstance.getCharSet(false));
      } catch (Exception e) {
        try {
           asciiBytes = strValue.getBytes(this.sysCoding);
        } catch (Exception tempE) {
           asciiBytes = strValue.getBytes();
        }
      }
      // The extra count comes from bytes in the configured charset, with the usual fallbacks,
      // while len below uses the default charset.
      fixLen = gbkCount(asciiBytes);
     }

    // Example: fieldLen 10 and two ASCII letters around two double-byte chars, 6 bytes in both
    // charsets, give gbkCount 2, len 8 and two pad chars.
    int len = strValue.getBytes().length + fixLen;

    for (int i = 0; i < this.fieldLen - len; i++) {
      if (this.alignment.equals("left")) {
        strValue = this.padChar + strValue;
      } else {
        strValue = strValue + this.padChar;
      }
    }

    return strValue;
  }

  /**
   * 统计GBK字符段的起止次数（每段开始和结束各计一次）
   */
  public int gbkCount(byte[] src){
    // Example: bytes 0x41, 0xB0 0xA1, 0xB0 0xA1, 0x42 give 2: one count where the run starts at
    // the first 0xB0 and one where 0x42 ends it.
    int count = 0;
    int len     = src.length;
    boolean begOfGBK = false;
    for(int i=0; i<len; i++){
      int h		= src[i] & 0xff;
      int l		= 0;
      if((i+1) < len){
        l	= src[i+1] & 0xff;
      }
      // A byte above 128 followed by one of at least 64 is taken as a pair, and i++ steps over its
      // second byte. A final high byte has no follower, pairs with 0, and does not count.
      if(h > 128 && l >= 64) {
        if(!begOfGBK){
          count++;
          begOfGBK = true;
        }
        i++;
      } else {
        if(begOfGBK){
          count++;
          begOfGBK = false;
        }
      }
    }
    // A run that reaches the end of the input still gets its closing count.
    if(begOfGBK) {
      count++;
    }
    return count;
  }

  /**
   * 获取CTP中的域名称
   */
  public String getFieldName() {
    return this.ctpFieldName;
  }

  public Object persistentFrom(Node aNode) throws CTEException {

    super.persistentFrom(aNode);

    attrList = aNode.getAttributes();

    for (int i = 0; i < attrList.getLength(); i++) {
      Node attrNode = attrList.item(i);
      String nodeName = attrNode.getNodeName();
      String nodeValue = attrNode.getNodeValue();
      if (nodeName.equals("dataName")) {
        this.ctpFieldName = nodeValue;
      } else if (nodeName.equals("padChar")) {
        // Only the first character of padChar is kept, so an empty value throws
        // StringIndexOutOfBoundsException; fieldLen must parse as an int.
        this.padChar = nodeValue.charAt(0);
      } else if (nodeName.equals("alignment")) {
        this.alignment = nodeValue;
      } else if (nodeName.equals("fieldLen")) {
        this.fieldLen = Integer.parseInt(nodeValue);
      }
    }
    return this;
  }

  public DataElement unformat(Object dataSource,
                              DataElement element) throws CTEInvalidRequestException, CTEBizRuleException {
    //去掉左或右边所有的对齐字符
    String text = (String) dataSource;
    // Pads are compared as bytes against padChar cast to byte, so only a single-byte pad character
    // matches; "left" drops leading pads and "right" trailing ones.
    byte[] tmp = text.getBytes();
    int begIdx = 0;
    int endIdx = tmp.length;
    byte pad = (byte) this.padChar;
    if (this.alignment.equals("left")) {
      while (endIdx > begIdx && tmp[begIdx] == pad) {
        begIdx++;
      }
    } else if (this.alignment.equals("right")) {
      while (begIdx < endIdx && tmp[endIdx - 1] == pad) {
        endIdx--;
      }
    }
    if (endIdx - begIdx > 0) {
      String value = "";
      try {
        // Bytes taken with the default charset are decoded with the configured charset first, then
        // file.encoding, then the default.
        value = new String(tmp, begIdx, endIdx - begIdx, CTEConstance.getCharSet(false));
      } catch (Exception e) {
        try {
          value = new String(tmp, begIdx, endIdx - begIdx, this.sysCoding);
        } catch (Exception tempE) {
          value = new String(tmp, begIdx, endIdx - begIdx);
        }
      }
      element.setValue(value);
    } else {
      element.setValue(""); //全是Pad Char,则给一个空串;
    }
    return element;
  }

  public int preUndecoration(String data, int offset, int contentOff) throws CTEInvalidRequestException, CTEBizRuleException {

    // Both overloads give where this fixed field ends without looking at the data; offset 10 with
    // fieldLen 4 gives 14.
    return offset + fieldLen;
  }

  public int preUndecoration(byte[] data, int offset, int contentOff) throws
      CTEInvalidRequestException, CTEBizRuleException {

    return offset + fieldLen;
  }

  public byte[] undecoration(byte[] data, int offset, int contentOff) {

    // contentOff is the exclusive limit: offset 10, fieldLen 4 and contentOff 12 fail with
    // "expected length 4 but was 2".
    if (offset + fieldLen <= contentOff) {

      byte[] content = new byte[fieldLen];

      System.arraycopy(data, offset, content, 0, fieldLen);

      return content;
    } else {
      throw new IllegalArgumentException("Data error expected length " +
                                         fieldLen + " but was " +
                                         (contentOff - offset));
    }
  }

  public String undecoration(String data, int offset, int contentOff) {

    if (offset + fieldLen <= contentOff) {
      // The String variant measures fieldLen in chars rather than bytes.
      return data.substring(offset, offset + fieldLen);
    } else {
      throw new IllegalArgumentException("Data error expected length " +
                                         fieldLen + " but was " +
                                         (contentOff - offset));
    }
  }
}
