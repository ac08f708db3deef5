package com.obmerex.cte.formats;

import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.StringFormat;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

/** <font class="en">
 * Constants in packet<br>
 * The constants in CTE message exchange should be processed. The main content or purpose of the message
 * Packets should be able to express<br>
 * For the message body, some packets must be set to fixed values. For example, the message header is "ABC" and the message code is "UVW". (In the message body,
 * Abscissa) these contents are fixed, we call them constants<br>
 * The preparation of the virtual packet refers to the use of the above constant values, and each element has a constant value<br>
 * Value. Each element is surrounded by quotation marks
 * </font><br>
 * <font class="cn">
 * 包中的常量<br>
 * CTE消息交换报文中的常量处理。表达出报文主要的内容或目的。Element
 * 中的内容可以是常量，也可以是变量。<br>
 * 例如：下例虚包中有一个元素定义了一个常量，由value指定，如果应用到实包，则元素内容填充其指定的内容，而变量元素则填充接口报文传来的值。<br>
 * 
 * <pre> 
 * 	虚包定义如下
 * 	<TranPacket name="TestSegment">
 *    	<ElemField name="messageType" length="10" form="ConstantFormat"   value="ABCDEF" desc="测试字段 "/>
 *    	<ElemField name="organID"     length="3" form="ID" desc="机构ID"/>
 *    	<ElemField name="accountID"   length="10" form="ID" desc="账号"/>
 *    	<ElemField name="balance"     length="15" form="CharAmountFormat"/>
 *	</TranPacket>
 * 
 *  实包如下 	
 * 	<Packet name="ConstantFormat" length="31">
 *    <TranPacket name="TestSegment"   />
 *    <Separate    char=" "   />
 *  </Packet>
 * </pre>
 */
public class ConstantFormat extends StringFormat {
	/**
	 * Empty until persistentFrom reads the "value" attribute.
	 */
	String constantValue = "";
	/**
	 * When non-blank, this is the SimpleDateFormat pattern applied when the constant is Time, Date
	 * or DateTime.
	 */
	String format = "";

	
	public ConstantFormat() {
		super();
	}
	
	/**
	 * creates a constant format with the given name
	 * 
	 * @param aName
	 *            name of the format
	 * @exception java.io.IOException
	 *                I/O exception
	 */
	public ConstantFormat(String aName) throws java.io.IOException {
		setName(aName);
	}
	
	/**
	 *根据常量的长度，获得存放常量的空间长度
	 */
	public int preUndecoration(String data, int offset, int contentOff) throws com.obmerex.cte.base.CTEInvalidRequestException,
	com.obmerex.cte.base.bizdata.CTEBizRuleException{
		
		// Returns the end offset of the constant, capped at contentOff: offset 5, a 10-char
		// constant and contentOff 12 give 12, not 15.
		String value = getConstantValue();
		if (offset + value.length() > contentOff)
			return contentOff;
		else
			return offset + value.length();
		
	}

	/**
	 * Formats the field as the constant value
	 * 
	 * @param aField
	 *            element to be formatted
	 * @param outDataSource
	 *            target data in which element are formatted
	 * @return the constant value
	 * @exception com.obmerex.cte.base.CTEObjectNotFoundException
	 *                field referenced is not found
	 */
	public Object formatDataElement(DataElement aField, Object outDataSource)
			throws com.obmerex.cte.base.CTEObjectNotFoundException {
		// The element's own value is ignored; the output comes from getConstantValue.
		return getConstantValue();
	}

	/**
	 * A constant carries no data; the element is returned unchanged
	 */
	public com.obmerex.cte.base.DataElement unformatDataElement(Object dataSource,
			DataElement dataElement) throws CTEBizRuleException {
		return dataElement;
	}

	/**
	 * Returns the constant value, or the current time when one of the
	 * time formats is configured
	 * 
	 * @return the constant value
	 */
	public String getConstantValue() {
		// Without a format pattern the constant is returned as is, even when it reads "Time".
		if (format ==null || format.trim().length()==0)
			return constantValue;
		
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		java.util.Date date = calendar.getTime();
		// A new formatter on every call; an invalid pattern makes this constructor throw
		// IllegalArgumentException.
		java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(format);
		
		// "TimeMillis" ignores the pattern and gives epoch milliseconds; any other value falls
		// through to the constant itself.
		if ("Time".equals(constantValue))
			return formatter.format(date);
		else if ("TimeMillis".equals(constantValue))
			return String.valueOf(System.currentTimeMillis());
		else if ("Date".equals(constantValue))
			return formatter.format(date);
		else if ("DateTime".equals(constantValue))
			return formatter.format(date);
		else
			return constantValue;
	}

	/**
	 * Node analysis, reads the "value" and "format" attributes
	 * 
	 * @param aNode
	 *            node
	 * @return null
	 * @exception com.obmerex.cte.base.CTEException
	 *                non-CTE standard format exception
	 */
	public Object persistentFrom(org.w3c.dom.Node aNode)
			throws com.obmerex.cte.base.CTEException {
		super.persistentFrom(aNode);
		setConstantValue(getNodeAttributeValue(aNode, "value"));
		format = getNodeAttributeValue(aNode, "format");		
		return null;
	}

	public boolean isConstant() {
		return true;
	}
	public void setConstantValue(String aConstantValue) {
		constantValue = aConstantValue;
	}
	/**
	 * Returns XML descriptions of the elements in the virtual packet
	 * 
	 * @return String XML description
	 */
	public String toString() {
		// Writes the current result of getConstantValue, so a time-based constant shows the time
		// of this call, not its configured keyword.
		String s = new StringBuffer("<").append(tagName).append(" ").toString();
		s = new StringBuffer(String.valueOf(s)).append("value=\"").append(
				getConstantValue()).append("\"").toString();
		if (format != null) {
			s = new StringBuffer(String.valueOf(s)).append(" format=\"").append(
					format).append("\"").toString();
		}
		s = new StringBuffer(String.valueOf(s)).append("/>").append(
				getDecoratorString()).toString();
		return s;
	}

}
