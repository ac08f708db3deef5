/*
 * Forces a string to "fixLength" bytes when asked. With "trunc" set to "true", a longer value is
 * cut to keep its right or left end, depending on "alignment". With "padChar" set, a shorter value
 * is padded on the left for alignment "left" or on the right for alignment "right". Lengths are
 * counted in bytes of the platform default charset. Null input is measured as "", so padding can
 * turn null into a string made only of pad characters. convertTo returns its input unchanged.
 */
package com.obmerex.cte.base.bizdata.implement;

import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizDataConverter;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Hashtable;
import java.util.Locale;

public class StringConverter extends CTEBizDataConverter {
    public Object convertFrom(Object src, BizRuleDefinition typeDescription, String convType, boolean byReference, Locale locale, Hashtable dataTable) throws CTEBizRuleException {
	int len = 0;
	byte[] bytes;
	Object o = null;
	String tmp;
	String sLen = getParamValue(typeDescription, "fixLength", dataTable);
	String padChar = getParamValue(typeDescription, "padChar", dataTable);
	String alignment = getParamValue(typeDescription, "alignment", dataTable);
	tmp = (String)src;
	if(tmp == null){
		tmp = "";
	}
	if (sLen != null) {
	    len = Integer.parseInt(sLen);
	    String trunc = getParamValue(typeDescription, "trunc", dataTable);
	    bytes = tmp.getBytes();
	    // Truncation requires both trunc "true" and an alignment. A longer value that is not
	    // truncated falls through and is returned unchanged, because padding only applies to
	    // shorter values.
	    if ((trunc != null) && trunc.equals("true") && alignment != null) {
		if (bytes.length > len) {
		    if (alignment.equalsIgnoreCase("right")) {
			// Right alignment keeps the last bytes: "abcdefg" with fixLength 3 gives "efg". Left
			// alignment below gives "abc".
			o = new String(bytes, bytes.length - len, len);
			return o;
		    }
		    if (alignment.equalsIgnoreCase("left")) {
			o = new String(bytes, 0, len);
			return o;
		    }
		}
	    }
	    if (padChar != null && alignment != null) {
		if(bytes.length < len){        //短的情况
			String padStr = "";
			// padStr holds fixLength copies of padChar, which is enough to fill any shorter value
			// before the result is cut back to exactly fixLength bytes.
			for (int i =0 ; i < len ; i++)
				padStr += padChar;
			if (alignment.equalsIgnoreCase("left")) {
				tmp = padStr + tmp;
				bytes = tmp.getBytes();
				// With fixLength 5, padChar "0" and "42", "0000042" is cut to its last 5 bytes,
				// giving "00042". Right alignment gives "42000".
				o = new String(bytes, bytes.length-len, len);
			}else if (alignment.equalsIgnoreCase("right")) {
				tmp = tmp + padStr;
				bytes = tmp.getBytes();
				o = new String(bytes, 0, len );
			}else
				o = src;
		}else {
			o = src;
		}
	    } else{
		o = src;
	    }

	} else{
	    o = src;
	}
	return o;
    }
    public Object convertTo(Object src, BizRuleDefinition typeDescription, String convType, boolean byReference, Locale locale, Hashtable dataTable) throws CTEBizRuleException {
	return src;
    }
}
