/*
 * Parses a string as a float and checks it against optional "lowerLimit" and "upperLimit" bounds.
 * When the value fits, the original string is returned. Class and format errors become
 * CTEBizRuleException messages labelled with the data table's "id".
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizDataValidator;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Hashtable;

public class FloatValidator extends CTEBizDataValidator {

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
      // The value must be a String. A wrong type goes to the ClassCastException handler and bad
      // text to the NumberFormatException handler below.
      Float f = new Float((String) src);
      String lowerLimit = getParamValue(typeDescription, "lowerLimit", dataTable);
      String upperLimit = getParamValue(typeDescription, "upperLimit", dataTable);
      if (lowerLimit != null) {
        Float lVal = Float.valueOf(lowerLimit);
        // The comparison is made at float precision. "1.00000001" parses to 1.0f, so it passes an
        // upperLimit of "1". A value equal to a limit also passes.
        if (f.floatValue() < lVal.floatValue()) {

          String msg =
              "For data "
                  + id
                  + " ,Float cannot be less than "
                  + lowerLimit;
          throw new CTEBizRuleException(msg);
        }
      }
      if (upperLimit != null) {
        Float hVal = Float.valueOf(upperLimit);
        if (f.floatValue() > hVal.floatValue()) {

          String msg =
              "For data "
                  + id
                  + " ,Float cannot be greater than "
                  + upperLimit;
          throw new CTEBizRuleException(msg);
        }
      }
      // The original string is returned, not the Float.
      return src;

    }
    catch (ClassCastException e) {
      String msg =
          "For data " + id + " ,Object " + src + " should be an instance of Float";
      throw new CTEBizRuleException(msg);
    }
    catch (NumberFormatException e) {
      String msg =
          "For data " + id + " ,Object " + src + " is not a valid Float";
      throw new CTEBizRuleException(msg);
    }

  }

}
