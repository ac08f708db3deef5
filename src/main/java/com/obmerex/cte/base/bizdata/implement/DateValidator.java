/*
 * Checks that a value is a java.util.Date within optional "lowerLimit" and "upperLimit" bounds,
 * then returns it formatted as text. The bounds are strings parsed through the rule definition's
 * convertFrom, and the result comes from its convertTo. Both calls use the "default" conversion
 * type and the JVM default locale, so the bounds and the output follow the same definition
 * settings. The "id" entry of the data table is used only to label error messages.
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizDataValidator;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class DateValidator extends CTEBizDataValidator {

    public Object validateForType(
        Object src,
        BizRuleDefinition typeDescription,
        boolean byReference,
        Hashtable dataTable)
        throws CTEBizRuleException {
        Date date = null;
        String id = "";
        // Without a data table the id stays empty, and messages read " validate data  ,...".
        if(dataTable!=null  ){
        	Object o=null;
        	o=dataTable.get("id");
        	id = (String)o;
        }
        
        try {
            // The value must already be a Date, not text. A String or any other type lands in the
            // catch and is reported with the id.
            date = (java.util.Date) src;
        } catch (ClassCastException e) {
            String msg =
                " validate data "
                    + id
                    + " ,Exception trying to validate object: "
                    + e;
            throw new CTEBizRuleException(msg);
        }

        String lowerLimit = getParamValue(typeDescription, "lowerLimit", dataTable);

        String upperLimit = getParamValue(typeDescription, "upperLimit", dataTable);

        Date lowerDate;
        Date upperDate;

        // A null or empty limit skips that check, so either bound can be configured alone.
        if (lowerLimit != null) {
            if (lowerLimit.length() != 0) {
                lowerDate =
                    (Date) typeDescription.convertFrom(
                        lowerLimit,
                        "default",
                        byReference,
                        Locale.getDefault(),
                        dataTable);

                // before is strict, so a date equal to the lower limit passes. The upper check
                // below uses after in the same way, which makes both bounds inclusive.
                if (date.before(lowerDate)) {
                    String msg =
                        " validate data "
                            + id
                            + " ,Date cannot be before lower limit of "
                            + lowerLimit;
                    throw new CTEBizRuleException(msg);
                }
            }
        }

        if (upperLimit != null) {
            if (upperLimit.length() != 0) {
                upperDate =
                    (Date) typeDescription.convertFrom(
                        upperLimit,
                        "default",
                        byReference,
                        Locale.getDefault(),
                        dataTable);

                if (date.after(upperDate)) {
                    String msg =
                        " validate data "
                            + id
                            + " ,Date cannot be after upper limit of "
                            + upperLimit;
                    throw new CTEBizRuleException(msg);
                }
            }
        }
        // The method returns the definition's convertTo output for the date, not the Date object
        // itself.
        return typeDescription.convertTo(
            date,
            "default",
            byReference,
            Locale.getDefault(),
            dataTable);
    }
}
