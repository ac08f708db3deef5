/*
 * Converts between a context's data and an ISO 8583 message in both directions. Packing walks the
 * format elements in order: each ISO8583Field sets its bit in a shared bitmap buffer and returns
 * its text, while other elements are formatted as plain text. The result is prefixed with 8 or 16
 * bitmap bytes, depending on the bitmap's first bit, and the body is optionally converted to
 * EBCDIC. Unpacking reads that bitmap, converts an EBCDIC body back, and moves an offset across
 * the elements. format and unformat choose the byte-array or string path, and persistentFrom sets
 * the options from XML attributes.
 */
package com.obmerex.cte.formats.msg8583;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.RecordFormat;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.nio.charset.Charset;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * @keyword    8583报文结构， ISO8583 报文
 * @label      8583报文
 * @desc       该Format表示了一个8583报文的定义，这个Format以需要处理的8583域的数量为其包括的
 *             域的数量。
 */
public class ISO8583Format extends RecordFormat {

  /**
   * @label 最大的报文长度
   * @desc 该8583报文允许的最大长度
   */
  private int maxMessageSize = 2048;

  /**
   * @label 是否为固定长度的Bitmap
   */
  private boolean fixBitmapLen = false;

  /**
   * @label 是否为EBCDIC编码
   * @desc 设置为true, 对于所有的8583域进行编码转换
   */
  private boolean isEBCDIC = true;

  /**
   * Filled only by the string variant of formatContext and returned by getBitMap; it stays null
   * until that method has run once.
   */
  private byte[] bitmap;

  /**
   * Bit masks within a byte, most significant bit first. Field j is tested with ind[(j-1)%8]
   * against bitmap byte (j-1)/8; for example, field 11 uses byte 1 with mask ind[2]=0x20.
   */
  int[] ind = {
      0x80, 0x40,
      0x20, 0x10, 0x8, 0x4,
      0x2, 0x1};
  /**
   * Both tables are indexed by field number minus one and are read only when skipping fields that
   * this format does not define; a positive entry in bccbChangeLen is added to the base length.
   */
  int[] bccbFieldLen = ISO8583Field.fieldLength;
  int[] bccbChangeLen = ISO8583Field.changeLengths;
  /**
   * Fallback charset used when CTEConstance.getCharSet(false) throws; if this also fails, the
   * platform default getBytes() is used.
   */
  String sysCoding = System.getProperty("file.encoding");

  /**
   * Keeps the attributes of the last node passed to persistentFrom.
   */
  NamedNodeMap attrList ;

  /**
   *格式化各数据域
   * 原则上如果数据域没有取到则抛出异常
   */
  public byte[] formatContext(byte[] header, Context context) throws CTEObjectNotFoundException, CTEInvalidRequestException {

    // A fresh array of 16 zero bytes replaces the argument, so the caller's array only selects
    // this byte path; each field sets its bit in this new array.
    header = new byte[16];
    String retStr = "";

    for (int i = 0; i < this.formatElements.size(); i++) {

      if (this.formatElements.elementAt(i) instanceof ISO8583Field) {
        ISO8583Field aField = (ISO8583Field) this.formatElements.elementAt(i);

        try {

          DataElement field = context.getElementAt(aField.getFieldName());
          Trace.trace("主包提交数据 ："+aField.getFieldName()+"  = " +field.getValue());

          // The field gets the header so it can set its own bit while returning its formatted
          // text.
          String fieldValue = aField.format(header, field, isEBCDIC); //byte[] 就给前提条件 header,就可以生成位图了。
          retStr = retStr + fieldValue;

        } catch (com.obmerex.cte.base.CTEObjectNotFoundException e) {
          throw new com.obmerex.cte.base.CTEObjectNotFoundException(e.getMessage(), "", "");
        }
      } else {
        // Non-8583 elements are formatted from the data named by getDataName; any exception here
        // is rethrown as CTEObjectNotFoundException.
        FormatElement format = (FormatElement) this.formatElements.elementAt(i);
        try {
          DataElement data = context.getElementAt(format.getDataName());
          Trace.trace("主包提交数据 ："+format.getDataName()+"  =  " +data.getValue());
          retStr = retStr + format.format(data);
        } catch (Exception e) {
          throw new com.obmerex.cte.base.CTEObjectNotFoundException(e.getMessage(), "", "");
        }
      }
    }

    // ASCII path: the body is encoded with the configured charset, then with sysCoding, then with
    // the platform default, each step tried only if the one before threw.
    if (!isEBCDIC) {
      byte[] asciiBytes = (byte[]) null;
      try {
        asciiBytes = retStr.getBytes(CTEConstance.getCharSet(false));
      } catch (Exception e) {
        try {
          asciiBytes = retStr.getBytes(this.sysCoding);
        } catch (Exception tempE) {
          asciiBytes = retStr.getBytes();
        }
      }
      // The first bitmap bit marks a secondary bitmap: header[0]=0x82 gives 16 header bytes, while
      // 0x72 gives 8.
      int headLen = (header[0] & 0x80) != 0 ? 16 : 8;
      byte[] content = new byte[headLen+asciiBytes.length];
      System.arraycopy(header, 0, content, 0, headLen);
      System.arraycopy(asciiBytes, 0, content, headLen, asciiBytes.length);
      return content;
    } else {
      byte[] ebcdicbytes = (byte[]) null;
      try {
        // The bitmap bytes are prepended unconverted; only the body bytes pass through GBK2EBCDIC.
        ebcdicbytes = EBCDIC2GBKConvertor.GBK2EBCDIC(retStr.
            getBytes(CTEConstance.getCharSet(false)));
      } catch (Exception e) {
        try {
          ebcdicbytes = EBCDIC2GBKConvertor.GBK2EBCDIC(retStr.
              getBytes(this.sysCoding));
        } catch (Exception tempE) {
          ebcdicbytes = EBCDIC2GBKConvertor.GBK2EBCDIC(retStr.getBytes());
        }
      }

      int headLen = (header[0] & 0x80) != 0 ? 16 : 8;
      byte[] content = new byte[headLen+ebcdicbytes.length];
      System.arraycopy(header, 0, content, 0, headLen);
      System.arraycopy(ebcdicbytes, 0, content, headLen, ebcdicbytes.length);
      return content;
    }
  }

  public Object formatContext(Context context, Object outDataSource) throws com.obmerex.cte.base.CTEObjectNotFoundException {

    // A new zeroed bitmap on every call keeps bits from an earlier message out of this one.
    this.bitmap = new byte[16];
    for (int i = 0; i < this.bitmap.length; i++)
      this.bitmap[i] = 0;
    String retStr = "";

    for (int i = 0; i < this.formatElements.size(); i++) {
      if (!(this.formatElements.elementAt(i) instanceof ISO8583Field)) {
        FormatElement format = (FormatElement) this.formatElements.elementAt(i);
        try {
          retStr = retStr + format.format(context.getElementAt(format.getDataName()));
        } catch (Exception e) {
          throw new CTEObjectNotFoundException(e.getMessage(), "", "");
        }
        continue;
      }
      ISO8583Field aField = (ISO8583Field) this.formatElements.elementAt(i);

      try {
        DataElement field = context.getElementAt(aField.getFieldName());
        String fieldValue = aField.format(this.bitmap, field, isEBCDIC); //byte[] 就给前提条件 bitmap,就可以生成位图了。
        retStr = retStr + fieldValue;
      } catch (CTEException e) {
        throw new com.obmerex.cte.base.CTEObjectNotFoundException(e.getMessage(), "", "");
      }
    }

    //报文以位图开始:第一位置位时为16字节,否则8字节
    String head = new String(this.bitmap, 0, (this.bitmap[0] & 0x80) != 0 ? 16 : 8, Charset.forName("ISO-8859-1"));
    // The head was decoded with ISO-8859-1, so each bitmap byte is exactly one char; messageBytes
    // reverses this when unpacking. The EBCDIC body, by contrast, is turned back into a String
    // with the platform default charset.
    if (!isEBCDIC) {
      return head + retStr;
    } else {
      try {
        return head + new String(EBCDIC2GBKConvertor.GBK2EBCDIC(retStr.getBytes(CTEConstance.getCharSet(false))));
      } catch (Exception e) {
        try {
          return head + new String(EBCDIC2GBKConvertor.GBK2EBCDIC(retStr.getBytes(this.sysCoding)));
        } catch (Exception tempE) {
          return head + new String(EBCDIC2GBKConvertor.GBK2EBCDIC(retStr.getBytes()));
        }
      }
    }
  }

  /**
   * 按字节组包(isBin)时生成带位图的字节报文
   */
  public Object format(Context context, Object outDataSource) throws CTEObjectNotFoundException {
    // A byte-array outDataSource selects byte packing, which returns byte[]; any other value
    // selects the string path, which returns a String.
    if (outDataSource instanceof byte[]) {
      try {
        return formatContext((byte[]) outDataSource, context);
      } catch (CTEInvalidRequestException e) {
        throw new CTEObjectNotFoundException(e.getMessage(), "", "");
      }
    }
    return formatContext(context, outDataSource);
  }

  /**
   * 字节报文按字节解包
   */
  public DataElement unformat(Object src, Context context) throws CTEInvalidRequestException, CTEObjectNotFoundException, CTEBizRuleException {
    // Byte arrays go to the byte unpacker; anything else is cast to String by the other overload.
    if (src instanceof byte[])
      return unformatContext((byte[]) src, context);
    return unformatContext(src, context);
  }

  public byte[] getBitMap() {
    return this.bitmap;
  }

  public Object persistentFrom(Node aNode) throws CTEException {
    super.persistentFrom(aNode);
    attrList = aNode.getAttributes();

    for (int i = 0; i < attrList.getLength(); i++) {
      Node attrNode = attrList.item(i);
      String nodeName = attrNode.getNodeName();
      String nodeValue = attrNode.getNodeValue();
      // Integer.parseInt throws NumberFormatException for a non-numeric value. fixBitmapLen can
      // only be switched on here, while any EBCDIC value other than "false" switches EBCDIC on.
      if (nodeName.equals("maxMessageSize")) {
        this.maxMessageSize = Integer.parseInt(nodeValue);
      } else if (nodeName.equals("fixBitmapLen")) {
        if (nodeValue.equals("true"))
          this.fixBitmapLen = true;
      } else if (nodeName.equals("EBCDIC")) {
        if (nodeValue.equals("false"))
          this.isEBCDIC = false;
        else
          this.isEBCDIC = true;
      }
    }
    return this;
  }

  /**
   * 用途:由8583报文主体反转成对应的bean.
   */
  public DataElement unformatContext(byte[] content, Context context) throws com.obmerex.cte.base.CTEObjectNotFoundException, CTEInvalidRequestException, CTEBizRuleException {

    int intVal = 0;
    for (int i = 0; i < 8; i++) {
      intVal = content[i] & 0xFF;
    }

    // The body starts after the primary bitmap; when the first bit is set, 8 more bytes are
    // skipped for the secondary bitmap.
    int offset = 8;
    int fIdxBit = (content[0] & 0xFF) & 0x80;
    if (fIdxBit != 0) {
      offset += 8;
      for (int i = 0; i < 8; i++) {
        intVal = content[8 + i] & 0xFF;
      }
    }

    if (this.isEBCDIC) {
      // The converted body is written back over the same positions of content, so the caller's
      // array is changed; a converted array longer than the body would make arraycopy throw
      // IndexOutOfBoundsException.
      byte[] bytes = new byte[content.length - offset]; //真正从content 的位置offset 开始才是真实报文主体。
      System.arraycopy(content, offset, bytes, 0, content.length - offset );

      byte[] ebcdicBytes = EBCDIC2GBKConvertor.EBCDIC2GBK(bytes);
      System.arraycopy(ebcdicBytes, 0, content, offset, ebcdicBytes.length);
    }

    byte[] bitmaps = new byte[offset];
    System.arraycopy(content, 0, bitmaps, 0, offset);
    // processIdx is the lowest field number not yet accounted for; the inner loop skips the bytes
    // of fields numbered from processIdx up to the current field.
    int processIdx = 1;
    for (int i = 0; i < this.formatElements.size(); i++) {

      if (this.formatElements.elementAt(i) instanceof ISO8583Field) {
        ISO8583Field aField = (ISO8583Field) this.formatElements.elementAt(i);

        int elementIdx = aField.fieldIdx;

        // 跳过位图中已置位、但未定义格式的域
        for (int j = processIdx; j < elementIdx; j++) {
          // Returns null when the current field lies beyond the bitmap bytes present: field 70
          // with 8 bitmap bytes gives 69/8=8, which is greater than 7.
          int currBit = (elementIdx - 1) / 8;
          if (currBit > bitmaps.length - 1)
            return null;

          // For j=3 and bitmaps[0]=0x20, ind[2]&0x20 is non-zero, so field 3 is present and its
          // table length is skipped.
          int aByte = ind[(j - 1) % 8] & ( (int) bitmaps[ (j - 1) / 8] & 0xff);
          if (aByte != 0) {
            int tempLen = this.bccbFieldLen[j - 1];
            if (this.bccbChangeLen[j - 1] > 0) {
              tempLen += this.bccbChangeLen[j - 1];
            }
            offset += (tempLen);
          }
        }
        // The next skip starts after this field, which relies on the ISO8583Field elements being
        // ordered by ascending fieldIdx.
        processIdx = elementIdx + 1;

        try {
          // The field reads at offset and returns the offset just past its data.
          offset = aField.unformat(content, context, offset); //进行unformat
        } catch (com.obmerex.cte.base.CTEObjectNotFoundException e) {
          throw new com.obmerex.cte.base.CTEInvalidRequestException(e.getMessage(), "", "");
        }

      } else {
        FormatElement format = (FormatElement) this.formatElements.
            elementAt(i);

        try {
          DataElement data = context.getElementAt(format.getDataName());
          // Plain elements are unpacked into the context element named by getDataName, and offset
          // moves past the bytes they used.
          offset = unformatPlain(format, content, offset, data);
        } catch (Exception e) {
          throw new com.obmerex.cte.base.CTEInvalidRequestException(e.getMessage(), "", "");
        }
      }
    }

    return null;
  }

  /**
   * 报文字符串转字节: 位图头逐字节按ISO-8859-1取, 其后按默认编码.
   */
  static byte[] messageBytes(String s, int headLen) {
    // The header chars map one to one back to bitmap bytes, while the body is encoded with the
    // platform default charset.
    byte[] head = s.substring(0, headLen).getBytes(Charset.forName("ISO-8859-1")), body = s.substring(headLen).getBytes();
    byte[] content = new byte[head.length + body.length];
    System.arraycopy(head, 0, content, 0, head.length);
    System.arraycopy(body, 0, content, head.length, body.length);
    return content;
  }

  /**
   * 非8583元素解包: 返回其后的偏移, 按该元素实际读到的字节数前移.
   */
  static int unformatPlain(FormatElement format, byte[] content, int offset, DataElement data) throws CTEException {
    // format.unformat returns the number of chars it consumed. Re-encoding that prefix turns the
    // count into bytes: 3 chars, one of which takes two bytes, move the offset by 4.
    String rest = new String(content, offset, content.length - offset);
    return offset + rest.substring(0, format.unformat(rest, 0, data)).getBytes().length;
  }

  public DataElement unformatContext(Object src, Context context) throws com.obmerex.cte.base.CTEInvalidRequestException, com.obmerex.cte.base.CTEObjectNotFoundException, CTEBizRuleException {
    String s = (String) src;
    // The header length follows the same rule as packing: a high bit in the first char means 16
    // bytes.
    byte[] content = messageBytes(s, (s.charAt(0) & 0x80) != 0 ? 16 : 8);

    int intVal = 0;
    for (int i = 0; i < 8; i++) {
      intVal = content[i] & 0xFF;
    }

    // In this string path, the offset moves past the bitmap only. No EBCDIC conversion or skipping
    // of undefined fields happens here, so each element reads directly at the running offset.
    int offset = 8;
    int fIdxBit = (content[0] & 0xFF) & 0x80;
    if (fIdxBit != 0) {
      offset += 8;
    }
    for (int i = 0; i < this.formatElements.size(); i++) {
      if (!(this.formatElements.elementAt(i) instanceof ISO8583Field)) {
        FormatElement format = (FormatElement) this.formatElements.elementAt(i);
        try {
          offset = unformatPlain(format, content, offset, context.getElementAt(format.getDataName()));
        } catch (Exception e) {
          throw new CTEInvalidRequestException(e.getMessage(), "", "");
        }
        continue;
      }
      ISO8583Field aField = (ISO8583Field) this.formatElements.elementAt(i);

      try {
        offset = aField.unformat(content, context, offset); //进行unformat
      } catch (com.obmerex.cte.base.CTEObjectNotFoundException e) {
        throw new com.obmerex.cte.base.CTEObjectNotFoundException(e.getMessage(),
            "", "");
      }
    }
    return null;
  }

}
