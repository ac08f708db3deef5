/*
 * Parses a string as a double and checks it against optional "lowerLimit" and "upperLimit" bounds.
 * When the value fits, the original string is returned. Type and format errors are turned into
 * CTEBizRuleException messages labelled with the data table's "id".
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizDataValidator;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Hashtable;

public class DoubleValidator extends CTEBizDataValidator {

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
      // The value must be a String. Any other type raises ClassCastException, and unparsable text
      // raises NumberFormatException, each caught below. Double parsing also accepts surrounding
      // whitespace and forms such as "1e3".
      Double d = new Double((String) src);
      String lowerLimit = getParamValue(typeDescription, "lowerLimit", dataTable);
      String upperLimit = getParamValue(typeDescription, "upperLimit", dataTable);
      if (lowerLimit != null) {
        Double lVal = Double.valueOf(lowerLimit);
        // The comparison is strict, so a value equal to a limit passes: with lowerLimit "0", "0.0"
        // is accepted. A limit that does not parse also raises NumberFormatException and reaches
        // the same catch block.
        if (d.doubleValue() < lVal.doubleValue()) {

          String msg =
              "For data "
                  + id
                  + " ,Double cannot be less than "
                  + lowerLimit;
          throw new CTEBizRuleException(msg);
        }
      }
      if (upperLimit != null) {
        Double hVal = Double.valueOf(upperLimit);
        if (d.doubleValue() > hVal.doubleValue()) {
          String msg =
              "For data "
                  + id
                  + " ,Double cannot be greater than "
                  + upperLimit;

          throw new CTEBizRuleException(msg);
        }
      }
      // The caller gets the string it passed in, not the parsed Double.
      return src;

    }

    catch (ClassCastException e) {
      String msg =
          "For data " + id + " ,Object " + src + " should be an instance of Double";
      throw new CTEBizRuleException(msg);
    }

    catch (NumberFormatException e) {
      String msg =
          "For data " + id + " ,Object " + src + " is not a valid Double";
      throw new CTEBizRuleException(msg);
    }

  }

}
