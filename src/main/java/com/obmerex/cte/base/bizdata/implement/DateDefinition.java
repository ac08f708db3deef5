/*
 * Declares java.util.Date as the value class of this rule type and makes copies of its values. A
 * caller therefore gets its own Date instance instead of sharing a mutable one with the source.
 * Strings and null pass through as they are.
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.bizdata.CTEBizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Date;

public class DateDefinition extends CTEBizRuleDefinition {

    public Class getImplClass() throws CTEBizRuleException {

        Class c;

        try {
            // The class lookup names a core JDK class, so the catch branch only matters if the
            // name string is changed.
            c = Class.forName("java.util.Date");

            return c;

        } catch (ClassNotFoundException e) {
            throw new CTEBizRuleException(
                "getImplClass failed: ClassNotFoundException trying to get implementation class :"
                    + e);
        }

    }

    public Object cloneFromObject(Object obj) throws CTEBizRuleException {
        // A String here is text that has not yet been converted to a Date, so it is passed on
        // unchanged.
        if (obj == null || (obj instanceof java.lang.String)) {
            return obj;
        }
        Date d = null;
        try {
            if (obj != null) {
                Date dateObj = (Date) obj;
                // Copying through getTime gives an independent Date, so later changes to either
                // object do not affect the other. Any other non-Date type fails the cast and is
                // reported as CTEBizRuleException.
                d = new Date(dateObj.getTime());
            }
        }
        catch (ClassCastException e) {
            throw new CTEBizRuleException(
                "Date_clone_failed,exception:" + e.getMessage());
        }
        return d;
    }

}
