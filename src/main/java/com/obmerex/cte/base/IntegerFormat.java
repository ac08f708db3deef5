/*
 * Converts integer fields between data elements and message content in two forms: padded text
 * strings and fixed-length binary bytes. persistentFrom reads the settings from XML attributes,
 * and the format and unformat methods then use them. The binary path packs a long into fieldLen
 * chars through JavaExtensions, reverses them when byteOrdering is 1, and maps each char to one
 * byte. When timesOfIColl is set, each unformat and preUndecoration call passes the decoded value
 * to a sibling IndexedCollectionFormat found through the parent KeyedCollectionFormat. So this
 * count field must be decoded before the repeating group it controls.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class IntegerFormat extends FormatElement {

   /**
    * Set from the "dataName" attribute in persistentFrom.
    */
   String ctpFieldName;

   public int getByteOrdering() {
      return byteOrdering;
   }

   public void setByteOrdering(int byteOrdering) {
      this.byteOrdering = byteOrdering;
   }

   public int getFieldLen() {
      return fieldLen;
   }

   public void setFieldLen(int fieldLen) {
      this.fieldLen = fieldLen;
   }

   public boolean isSignRule() {
      return signRule;
   }

   public void setSignRule(boolean signRule) {
      this.signRule = signRule;
   }

   public int getType() {
      return type;
   }

   public void setType(int type) {
      this.type = type;
   }

   /**
    * Serves as the character width on the text path and as the byte count on the binary path.
    */
   int fieldLen = 0;

   /**
    * The pad byte is compared as a single byte when unformatting, so only pad characters below 256
    * can be stripped.
    */
   char padChar = '0';

   String alignment = "left";

   /**
    * Only 0 is handled: other values make the text format return null and make text unformat skip
    * setting the value.
    */
   int type = 0;

   /**
    * Fallback charset for decoding text when the charset from CTEConstance cannot be used.
    */
   String sysCoding = System.getProperty("file.encoding");

   private boolean signRule = false;

   /**
    * Only the value 1 causes reversal; any other value keeps the char order produced by
    * JavaExtensions.
    */
   private int byteOrdering = 1; //0:big endian 1:little endian

   /**
    * Name of a sibling format in the parent keyed collection format whose repeat count is taken
    * from this field's value.
    */
   private String timesOfIColl = null;

   /* attribute list */
   NamedNodeMap attrList;

   public Object persistentFrom(Node aNode) throws CTEException {
      super.persistentFrom(aNode);
      // Reset first so that a node without a fieldLen attribute yields a zero-length field rather
      // than a stale length.
      fieldLen = 0;
      attrList = aNode.getAttributes();
      for (int i = 0; i < attrList.getLength(); i++) {
         Node attrNode = attrList.item(i);
         String nodeName = attrNode.getNodeName();
         String nodeValue = attrNode.getNodeValue();
         if (nodeName.equals("dataName")) {
            ctpFieldName = nodeValue;
         } else if (nodeName.equals("padChar")) {
            // The first character is the default pad; a "[\...]" escape overrides it. For example
            // "[\0x20]" gives tmp "\0x20", radix 16, number 32, a space; "[\012]" gives octal 10;
            // "[\9]" gives decimal 9.
            padChar = nodeValue.charAt(0);
            int begin = 0, end = 0;
            if ((begin = nodeValue.indexOf("[\\", begin)) >= 0) {
               end = nodeValue.indexOf("]", begin);
               if (end > 0) {
                  String tmp = nodeValue.substring(begin + 1, end);
                  try {
                     String numberStr = "";
                     int radix = 16;
                     if (tmp.toLowerCase().startsWith("\\0x")) {
                        numberStr = tmp.substring(3);
                     } else if (tmp.startsWith("\\0")) {
                        numberStr = tmp.substring(2);
                        radix = 8;
                     } else {
                        numberStr = tmp.substring(1);
                        radix = 10;
                     }
                     int delimT = Integer.parseInt(numberStr, radix);
                     padChar = (char) delimT;
                  } catch (Exception e) {
                     // A malformed escape number surfaces as IllegalArgumentException, not
                     // CTEException.
                     throw new IllegalArgumentException("Error number string define:" +
                         tmp);
                  }
               }
            }
         } else if (nodeName.equals("alignment")) {
            alignment = nodeValue;
         } else if (nodeName.equals("fieldLen")) {
            fieldLen = Integer.parseInt(nodeValue);
         } else if (nodeName.equals("type")) {
            type = Integer.parseInt(nodeValue);
         } else if (nodeName.equals("signRule")) {
            // Any value other than exactly "true" turns the sign rule off.
            signRule = "true".equals(nodeValue);
         } else if (nodeName.equals("byteOrdering")) {
            byteOrdering = Integer.parseInt(nodeValue);
         } else if (nodeName.equals("timesOfIColl")) {
            timesOfIColl = nodeValue;
         }
      }
      return this;
   }

   public Object format(DataElement element, Object outDataSource) {
      Object value = ( (DataElement) element).getValue();
      if (type == 0) {
         if (value == null) {
            value = "";
         }
         String strValue = (String) value;
         // Padding counts bytes in the default charset, so a multibyte character uses more than
         // one pad position. Longer values are neither padded nor cut. Example: "42", fieldLen 5,
         // pad '0' gives "42000" when left aligned and "00042" otherwise.
         int len = strValue.getBytes().length;
         for (int i = 0; i < fieldLen - len; i++) {
            if (alignment.equals("left")) {
               strValue = strValue + padChar;
            } else {
               strValue = padChar + strValue;
            }
         }
         return strValue;
      } else {
         return null;
      }
   }

   public DataElement unformat(Object dataSource, DataElement dataElement) throws
           CTEInvalidRequestException, com.obmerex.cte.base.bizdata.CTEBizRuleException {
      String value;
      byte[] tmp = new byte[0];
      // The data source must be a String; its bytes are taken in the default charset.
      String dataString = (String) dataSource;
      tmp = dataString.getBytes();
      if (type == 0) {
         int begIdx = 0;
         int endIdx = tmp.length;
         byte pad = (byte) padChar;
         // Right alignment strips leading pad bytes and left alignment strips trailing ones. For
         // example "00042" right aligned gives "42". Other alignments strip nothing.
         if (alignment.equals("right")) {
            while (endIdx > begIdx) {
               if (tmp[begIdx] != pad) {
                  break;
               }
               begIdx++;
            }
         } else if (alignment.equals("left")) {
            while (begIdx < endIdx) {
               if ( (tmp[endIdx - 1]) != pad) {
                  break;
               }
               endIdx--;
            }
         }
         // A field made only of pad bytes becomes an empty string.
         if (endIdx - begIdx > 0) {
            value = "";
            try {
               // Decoding tries the configured charset, then the system encoding, then the
               // platform default.
               value = new String(tmp, begIdx, endIdx - begIdx,
                                  CTEConstance.getCharSet(false));
            } catch (Exception e) {
               try {
                  value = new String(tmp, begIdx, endIdx - begIdx, sysCoding);
               } catch (Exception tempE) {
                  value = new String(tmp, begIdx, endIdx - begIdx);
               }
            }
            dataElement.setValue(value);
         } else {
            dataElement.setValue("");
         }
      }

      // Pushes the decoded text as the repeat count of the named indexed collection format. The
      // parent must be a KeyedCollectionFormat, or the cast fails.
      if (getTimesOfIColl() != null) {
         FormatElement element = ( (KeyedCollectionFormat) getParentElement()).
             getFormatElement(getTimesOfIColl());
         if (element != null && element instanceof IndexedCollectionFormat) {
            IndexedCollectionFormat iElement = (IndexedCollectionFormat) element;
            iElement.setTimes( (String) dataElement.getValue());
         }
      }

      return dataElement;
   }


   public String format(long aValue) {
      return format(aValue, fieldLen, byteOrdering);
   }


   /**
    * Builds fieldLen chars for the value, then reverses their order when byteOrdering is 1 so the
    * stored order is flipped.
    */
   public static String format(long aValue, int fieldLen, int byteOrdering) {
      String aString = null;
      try {
         aString = new String(JavaExtensions.longAsCharArray(fieldLen, aValue));
      } catch (CTEInvalidRequestException ex) {
         ;
      }
      if (byteOrdering == 1) {
         aString = new StringBuffer(aString).reverse().toString();
      }
      return aString;
   }


   public long parse(String aString) {
      return parse(aString, fieldLen, byteOrdering, signRule);
   }


   public static long parse(String aString, int fieldLen, int byteOrdering,
                            boolean signRule) {
      long value = 0;
      // The input must be exactly fieldLen chars. The error message cuts inputs longer than 15
      // chars to their first 15 plus "...".
      if (aString.length() != fieldLen) {
         String tempString = aString;
         if (aString.length() > 15) {
            tempString = aString.substring(0, 15) + "...";
         }
         throw new IllegalArgumentException(aString +
                                            "Invalid Argument. Length is not valid" +
                                            ", Process: parse" +
                                            ", String: " + tempString);
      }
      // A zero-length field always parses to 0.
      if (fieldLen == 0) {
         return value;
      }
      char[] charArray = aString.toCharArray();
      byte[] byteArray = aString.getBytes();
      // Reversal here undoes the reversal done by format, so format and parse with the same
      // settings round-trip.
      if (byteOrdering == 1) {
         charArray = new StringBuffer(aString).reverse().toString().toCharArray();
         byteArray = new StringBuffer(aString).reverse().toString().getBytes();
      }
      // The sign rule chooses between the signed and unsigned char-array conversions in
      // JavaExtensions.
      if (signRule) {
         value = JavaExtensions.signedCharArrayToLong(charArray);
      } else {
         value = JavaExtensions.charArrayToLong(charArray);
      }

      return value;
   } //parse

   /**
    * Maps each byte to its unsigned value as a char, so byte -1 becomes char 255. getRealBytes
    * does the reverse by keeping the low 8 bits of each char.
    */
   private static String getRealStr(byte[] bs) {
      char[] tmp = new char[bs.length];
      for (int i = 0; i < bs.length; i++) {
         tmp[i] = (char) JavaExtensions.unsignedValue(bs[i]);
      }
      return new String(tmp);
   }

   public static void main(String[] args) throws CTEInvalidRequestException, IOException {

   }

   public static byte[] getRealBytes(String value) {
      byte[] result = (byte[]) null;
      char[] valuec = value.toCharArray();
      result = new byte[valuec.length];
      for (int i = 0; i < valuec.length; i++) {
         result[i] = (byte) valuec[i];
      }
      return result;
   }

   public String getTimesOfIColl() {
      return timesOfIColl;
   }

   public void setTimesOfIColl(String timesOfIColl) {
      this.timesOfIColl = timesOfIColl;
   }

   /**
    * Binary encode: a null value is treated as "0". Non-numeric text makes Long.parseLong throw
    * NumberFormatException. The bytes are copied at offset, and the offset just past them is
    * returned.
    */
   public int format(DataElement element, byte[] content, int offset) throws
       CTEObjectNotFoundException {
      String value = (String) ( (DataElement) element).getValue();
      if (value == null)value = "0";
      long lvalue = Long.parseLong(value.toString());
      byte[] tmp = getRealBytes(format(lvalue));
      System.arraycopy(tmp, 0, content, offset, tmp.length);
      offset += tmp.length;
      return offset;
   }

   public int unformat(byte[] content, int offset, DataElement dataElement) throws
       CTEObjectNotFoundException, CTEInvalidRequestException,
       CTEBizRuleException {
      // Copies exactly fieldLen bytes starting at offset; content shorter than that makes
      // System.arraycopy throw.
      byte[] tmp = new byte[fieldLen];
      System.arraycopy(content, offset, tmp, 0, fieldLen);
      long value = parse(getRealStr(tmp));

      // Every branch stores the decimal string of the parsed value, so the result does not depend
      // on fieldLen.
      if (fieldLen == 3||fieldLen==4) {
          dataElement.setValue(String.valueOf(value));
      } else if (fieldLen == 1) {
         dataElement.setValue(String.valueOf(value));
      } else if (fieldLen == 2) {
         dataElement.setValue(String.valueOf(value));
      } else if(fieldLen > 4&&fieldLen < 9){
          dataElement.setValue(String.valueOf(value));
      }else {
         dataElement.setValue(String.valueOf(value));
      }

      if (getTimesOfIColl() != null) {
         FormatElement element = ( (KeyedCollectionFormat) getParentElement()).
             getFormatElement(getTimesOfIColl());
         if (element != null && element instanceof IndexedCollectionFormat) {
            IndexedCollectionFormat iElement = (IndexedCollectionFormat) element;
            iElement.setTimes( (String) dataElement.getValue());
         }
      }
      // Returns the offset of the next field so callers can chain decoding.
      return offset + fieldLen;
   }

   /**
    * Writes the current settings as a tag line, adding timesOfIColl only when it is set, followed
    * by the decorator string.
    */
   public String toString() {
      String tmpStr = "";
      for (int i = 0; i < tabCount; i++) {
         tmpStr = tmpStr + "\t";
      }
      tmpStr = tmpStr + "<" + tagName +
          " dataName = \"" + getDataName() +
          " alignment = \"" + alignment +
          "\" fieldLen = \"" + fieldLen +
          "\" type = \"" + type +
          "\" signRule = \"" + signRule +
          "\" byteOrdering = \"" + byteOrdering +
          (timesOfIColl == null ? "" : "\" timesOfIColl = \"" + timesOfIColl) +
          "\">\n" + getDecoratorString();
      return tmpStr;
   }

   /**
    * Reads only the count ahead of full decoding so the repeating group knows its size. No data
    * element is set, and the offset advances by fieldLen even when timesOfIColl is null.
    */
   public int preUndecoration(byte[] data, int offset, int contentOff) throws CTEInvalidRequestException, com.obmerex.cte.base.bizdata.CTEBizRuleException {
      int len = this.fieldLen;
      byte[] fieldBytes = new byte[len];
      System.arraycopy(data, offset, fieldBytes, 0, len);
      if (getTimesOfIColl() != null) {
         FormatElement element = ( (KeyedCollectionFormat) getParentElement()).
             getFormatElement(getTimesOfIColl());
         if (element != null && element instanceof IndexedCollectionFormat) {
            IndexedCollectionFormat iElement = (IndexedCollectionFormat) element;
            iElement.setTimes(String.valueOf(parse(getRealStr(fieldBytes))));
         }
      }
      return offset + len;
   }

   /**
    * Same as the byte version but decodes through the text unformat on a throwaway DataElement.
    * substring throws if data ends before offset + fieldLen.
    */
   public int preUndecoration(String data, int offset, int contentOff) throws CTEInvalidRequestException, com.obmerex.cte.base.bizdata.CTEBizRuleException {
      int len = this.fieldLen;
      String fieldStr = data.substring(offset, offset + len);
      if (getTimesOfIColl() != null) {
         FormatElement element = ( (KeyedCollectionFormat) getParentElement()).
             getFormatElement(getTimesOfIColl());
         if (element != null && element instanceof IndexedCollectionFormat) {
            IndexedCollectionFormat iElement = (IndexedCollectionFormat) element;
            iElement.setTimes( (String) unformat(fieldStr, new DataElement()).getValue());
         }
      }
      return offset + len;
   }
}
