package com.obmerex.cte.formats;

import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

/** <font class="cn">
 * 取当前时间的格式<br>
 * 取当前时间的格式，本类继承于ConstantFormat<br>
 * 例：<br>
 * <pre>
 * <ElementType name="getSystemTime" desc="取当前时间" form="GetSystemTimeFormat">
 *    <ElemField name="currenttime" length="8" desc="当前时间" form="GetSystemTimeFormat" format="yyyyMMdd"/>
 *  </ElementType>
 * </pre>
 * </font><br>
 * <font class="en">
 * GetSystemTimeFormat
 * <br>
 * This class is extended from ConstantFormat and is used to get the current time<br>
 * for example:
 * <pre>
 * <ElementType name="getSystemTime" desc="取当前时间" form="GetSystemTimeFormat">
 *    <ElemField name="currenttime" length="8" desc="当前时间" form="GetSystemTimeFormat" format="yyyyMMdd"/>
 *  </ElementType>
 * </pre>
 * </font>
 */
public class GetSystemTimeFormat extends ConstantFormat {
	/**
	 * empty construction method.
	 */
	public GetSystemTimeFormat() {
		super();
	}

	/**
	 * creates a format with the given name
	 * 
	 * @param aName
	 *            name of the format
	 * @exception java.io.IOException
	 *                I/O exception
	 */
	public GetSystemTimeFormat(String aName) throws java.io.IOException {
		super(aName);
	}

	/**
	 * Sets the element's value to the current time in the configured format
	 */
	public com.obmerex.cte.base.DataElement unformatDataElement(Object dataSource,
			DataElement dataElement) throws CTEBizRuleException {
		// dataSource is ignored. The value comes from the clock in the configured pattern, so
		// "yyyyMMdd" gives an 8-character value.
		dataElement.setValue(com.obmerex.cte.base.CTEConstance
				.getCurrentTime(format));
		return dataElement;
	}
	/**
	 * Reports false although the class extends ConstantFormat, because the value changes from call
	 * to call.
	 */
	public boolean isConstant() {
		return false;
	}

}
