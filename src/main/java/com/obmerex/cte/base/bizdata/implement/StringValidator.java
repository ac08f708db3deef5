/*
 * Checks that a string's length lies within the minLength and maxLength rule parameters and throws
 * CTEBizRuleException naming the data id when it does not.
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.CTPKey;
import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizDataValidator;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Hashtable;

public class StringValidator extends CTEBizDataValidator {

    /**
     * 检查字符串长度: 参数minLength、maxLength
     */
    public Object validateForType(Object src, BizRuleDefinition typeDescription, boolean byReference, Hashtable dataTable) throws CTEBizRuleException {
	// A null value passes without any check.
	if (src == null)
	    return null;
	String id = "";
	if (dataTable != null) {
		// The id only labels error messages; without a data table it is empty.
		id = (String)dataTable.get("id");
	}
	int len = ((String)src).length();
	String minLength = getParamValue(typeDescription, CTPKey.MinLength, dataTable);
	String maxLength = getParamValue(typeDescription, CTPKey.MaxLength, dataTable);
	// Bounds are inclusive: with minLength 2 and maxLength 5, lengths 2 through 5 pass. An absent
	// parameter skips its check.
	if (minLength != null && len < Integer.parseInt(minLength))
	    throw new CTEBizRuleException("For data " + id + ",String length cannot be less than " + minLength);
	if (maxLength != null && len > Integer.parseInt(maxLength))
	    throw new CTEBizRuleException("For data " + id + ",String length cannot be greater than " + maxLength);
	return src;
    }
}
