/*
 * Parses a string as an int and checks it against optional "lowerLimit" and "upperLimit" bounds.
 * When the value fits, the original string is returned. Wrong types and unparsable text both
 * become the same CTEBizRuleException message, labelled with the data table's "id".
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizDataValidator;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Hashtable;

public class IntegerValidator extends CTEBizDataValidator {

  public Object validateForType(
      Object src,
      BizRuleDefinition typeDescription,
      boolean byReference,
      Hashtable dataTable)
      throws CTEBizRuleException {
    String id = "";
    if (dataTable != null) {
      id = (String) dataTable.get("id");
    }
    try {
      if (src == null) {
        // A null value is accepted without any bound check.
        return null;
      }
      // Integer parsing accepts only an optional sign and digits within the int range. "3.0", " 3"
      // and "2147483648" all throw NumberFormatException.
      Integer i = new Integer((String) src);

      String lowerLimit = getParamValue(typeDescription, "lowerLimit", dataTable);
      String upperLimit = getParamValue(typeDescription, "upperLimit", dataTable);
      if (lowerLimit != null) {
        Integer lVal = Integer.valueOf(lowerLimit);
        // The comparison is strict, so a value equal to a limit passes: with lowerLimit "1", "1"
        // is accepted. A limit that does not parse is caught as NumberFormatException too.
        if (i.intValue() < lVal.intValue()) {
          String msg =
              "For data "
                  + id
                  + " ,Integer cannot be less than "
                  + lowerLimit;
          throw new CTEBizRuleException(msg);
        }
      }
      if (upperLimit != null) {
        Integer hVal = Integer.valueOf(upperLimit);
        if (i.intValue() > hVal.intValue()) {

          String msg =
              "For data "
                  + id
                  + " ,Integer cannot be greater than "
                  + upperLimit;
          throw new CTEBizRuleException(msg);
        }
      }
      // The caller gets the original string, not the parsed Integer.
      return src;

    }
    catch (ClassCastException e) {
      String msg =
          "For data " + id + " ,Object " + src + " should be an instance of Integer";
      throw new CTEBizRuleException(msg);
    }
    catch (NumberFormatException e) {
      String msg =
          "For data " + id + " ,Object " + src + " should be an instance of Integer";
      throw new CTEBizRuleException(msg);
    }

  }
}
