/*
 * Formats Date values as text and parses text back into Date values. Both directions use a
 * SimpleDateFormat pattern read from the "mask" parameter of the rule definition, with the data
 * table passed to the lookup. A null locale falls back to the JVM default, so one mask can give
 * different month or day names from machine to machine. A new formatter is built on each call, so
 * no formatter state is shared between calls or threads.
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizDataConverter;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class DateConverter extends CTEBizDataConverter {

  public Object convertTo(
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

    // The locale only affects locale-dependent pattern letters, such as month and weekday names.
    if (locale == null) {
      locale = Locale.getDefault();
    }

    String mask = getParamValue(typeDescription, "mask", dataTable);

    SimpleDateFormat formatter = new SimpleDateFormat(mask, locale);

    // SimpleDateFormat.format accepts a Date or a Number taken as epoch milliseconds. Any other
    // type throws IllegalArgumentException, which is not caught here.
    return formatter.format(src);
  }

  public Object convertFrom(
      Object src,
      BizRuleDefinition typeDescription,
      String convType,
      boolean byReference,
      Locale locale,
      Hashtable dataTable)
      throws CTEBizRuleException {
    Date date = null;
    try {
      if (src == null) {
        return src;
      }
      // Non-string input, such as an already parsed Date, is returned unchanged, so converting a
      // value twice gives the same result as converting it once.
      if (!(src instanceof java.lang.String)) {
        return src;
      }

      String str = src.toString();

      if (locale == null) {
        locale = Locale.getDefault();
      }
      String mask = getParamValue(typeDescription, "mask", dataTable);
      SimpleDateFormat formatter = new SimpleDateFormat(mask, locale);

      // parse reads from the start of the string and may stop before its end. ParseException
      // arises only when nothing at the start matches the mask, and it is rethrown below as
      // CTEBizRuleException.
      date = formatter.parse(str);

      return date;

    } catch (ParseException e) {
      String msg = "Exception trying to unformat Date object: " + e;
      throw new CTEBizRuleException(msg);
    }
  }
}
