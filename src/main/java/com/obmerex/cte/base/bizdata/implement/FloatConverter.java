/*
 * Reshapes a numeric string into a fixed layout in three steps, each working on the output of the
 * step before. First the fraction is padded with zeros or truncated to "decimalLen" digits. Then
 * the integer part is left-padded with zeros or cut to its last "integerLen" digits. Finally, when
 * "delDot" is "true", the decimal point is removed. Because the steps run in that order, the
 * integer step sees the point that the fraction step may have added. The text is never parsed as a
 * float. convertTo returns values unchanged. Any exception while reshaping becomes a single
 * CTEBizRuleException.
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizDataConverter;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Hashtable;
import java.util.Locale;

public class FloatConverter extends CTEBizDataConverter {

  /**
   * Reads the "size" parameter, 8 when it is not set.
   */
  private int getSize(BizRuleDefinition typeDescription, Hashtable dataTable) throws CTEBizRuleException {
    int size = 8;
    String strLength = getParamValue(typeDescription, "size", dataTable);
    // A non-numeric "size" makes Integer.parseInt throw NumberFormatException, which propagates to
    // the caller.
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
    String id = "";
    if (dataTable != null) {
      id = (String) dataTable.get("id");
    }
    try {
      if (src == null) {
        return src;
      }
      // Non-string values are treated as already converted and are returned unchanged.
      if (!(src instanceof java.lang.String)) {
        return src;
      }
      String str = src.toString();
      String tmp;
      String tmp1;
      String tmp2;
      String tmp3;
      int index;
      // pad or cut the fraction part to decimalLen digits
      String dlen = getParamValue(typeDescription, "decimalLen", dataTable);
      if (dlen != null) {
        tmp = "";
        tmp1 = str;
        for (int i = 0, len = Integer.parseInt(dlen); i < len; i++) {
          tmp = tmp + "0";
        }
        index = tmp1.indexOf(".");
        if (index == (-1)) {
          // A value with no point gets a point and decimalLen zeros: "7" with decimalLen 3 becomes
          // "7.000".
          str = tmp1 + "." + tmp;
        }
        else {
          tmp2 = tmp1.substring(index + 1);
          tmp3 = tmp2 + tmp;
          // Extra zeros are appended before cutting, so short fractions are padded and long ones
          // are truncated without rounding. With decimalLen 1, "7.25" gives "7.2", and "7.2" gives
          // "7.2".
          str = tmp1.substring(0, index + 1) + tmp3.substring(0, Integer.parseInt(dlen));
        }
      }
      // pad or cut the integer part to integerLen digits
      String ilen = getParamValue(typeDescription, "integerLen", dataTable);
      if (ilen != null) {
        tmp = "";
        tmp1 = str;
        for (int i = 0, len = Integer.parseInt(ilen); i < len; i++) {
          tmp = tmp + "0";
        }
        index = tmp1.indexOf(".");
        if (index == (-1)) {
          tmp1 = tmp + tmp1;
          // The string is prefixed with integerLen zeros and its last integerLen characters are
          // kept. With integerLen 3, "7" becomes "0007" and then "007".
          str = tmp1.substring(tmp1.length() - Integer.parseInt(ilen));
        }
        else {
          tmp1 = tmp + tmp1.substring(0, index);
          tmp2 = tmp1.substring(tmp1.length() - Integer.parseInt(ilen));
          // The integer part is resized and then joined to the original point and fraction: "7.2"
          // with integerLen 3 becomes "007.2".
          str = tmp2 + str.substring(index);
        }
      }
      // drop the decimal point
      String delDot = getParamValue(typeDescription, "delDot", dataTable);
      if (delDot != null && delDot.equals("true")) {
        index = str.indexOf(".");
        if (index != (-1)) {
          // Only the first point is removed: "007.2" becomes "0072".
          str = str.substring(0, index) + str.substring(index + 1);
        }
      }
      return str;
    }
    catch (Exception e) {
      // Failures such as a non-numeric decimalLen or integerLen all end here with one generic
      // message.
      throw new CTEBizRuleException("For data " + id + "," + "Only number are alowed!");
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
