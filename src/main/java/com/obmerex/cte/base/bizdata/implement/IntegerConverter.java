/*
 * Left-pads a string with zeros to exactly "length" characters, keeping only its rightmost
 * characters when it is longer. When "length" is unset, the string is returned as is. Non-string
 * and null values pass through, and convertTo returns its input unchanged. The digits themselves
 * are never checked.
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizDataConverter;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Hashtable;
import java.util.Locale;

public class IntegerConverter extends CTEBizDataConverter {

  /**
   * Reads the "size" parameter, 8 when it is not set.
   */
  private int getSize(BizRuleDefinition typeDescription, Hashtable dataTable) throws CTEBizRuleException {
    // Reads an optional "size" parameter and falls back to 8 when it is not set.
    int size = 8;
    String strLength = getParamValue(typeDescription, "size", dataTable);
    if (strLength != null)
      size = Integer.parseInt(strLength);
    return size;
  }

  public Object convertFrom(
      Object src,
      BizRuleDefinition typeDescription,
      String convType,
      boolean byReference,
      Locale locale,
      Hashtable dataTable)
      throws CTEBizRuleException {
    if (src == null) {
      return src;
    }
    if (!(src instanceof java.lang.String)) {
      return src;
    }
    String str = (String) src;
    String tmp;
    String tmp1;
    String tmp2;
    String length = getParamValue(typeDescription, "length", dataTable);
    if (length != null) {
      // left-pad with zeros to the given length
      tmp = "";
      // A non-numeric "length" makes Integer.parseInt throw NumberFormatException, which
      // propagates because this method catches nothing.
      for (int i = 0, len = Integer.parseInt(length); i < len; i++) {
        tmp = tmp + "0";
      }
      tmp1 = tmp + str;
      // With length 5, "42" becomes "0000042" and then "00042", while "1234567" becomes "34567". A
      // longer value loses its leading characters.
      tmp2 = tmp1.substring(tmp1.length() - Integer.parseInt(length));
      str = tmp2;
      return str;
    }
    else {
      return str;
    }
  }

  public Object convertTo(
      Object src,
      BizRuleDefinition typeDescription,
      String convType,
      boolean byReference,
      Locale locale,
      Hashtable dataTable)
      throws CTEBizRuleException {
    return src;
  }
}
