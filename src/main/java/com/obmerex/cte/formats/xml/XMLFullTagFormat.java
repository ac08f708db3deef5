/*
 * Writes and reads a complete XML element whose text is a data element's value; the parent format
 * supplies the opening part and this class appends the value and the closing tag.
 */
package com.obmerex.cte.formats.xml;

import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;


/**
 * 完整标签: &lt;tagName 属性&gt;值&lt;/tagName&gt;, 值取自dataName指定的数据
 */
public class XMLFullTagFormat extends XMLTagFormat
{

	public Object format(DataElement dataElement, Object outDataSource)
	{
		String head = (String) super.format(dataElement, outDataSource);
		return head + getValue(dataElement) + "</" + getXMLTagName() + ">";
	}

	public boolean isConstant()
	{
		return false;
	}

	public String getValue(DataElement dataElement)
	{
		// A missing element or value yields an empty body, so the element is still written, with
		// no text.
		if (dataElement == null || dataElement.getValue() == null)
		{
			return "";
		}
		return dataElement.getValue().toString();
	}

	/**
	 * 取开始标签与结束标签之间的内容
	 */
	public DataElement unformat(Object dataSource, DataElement element) throws CTEInvalidRequestException, CTEBizRuleException
	{
		String text = (String) dataSource;
		// Takes the text between the first '>' and the last closing tag, so nested elements of the
		// same name stay inside the value.
		int beginIndex = text.indexOf(">");
		int endIndex = text.lastIndexOf("</" + getXMLTagName());
		// Fails when there is no '>' or the closing tag comes before it.
		if (beginIndex == -1 || endIndex < beginIndex)
		{
			throw new CTEInvalidRequestException("", "",
				"Failed to unformat data!\nTagname=" + getXMLTagName() + "\nInput=" + text);
		}
		element.setValue(text.substring(beginIndex + 1, endIndex));
		return element;
	}

	public int preUndecoration(String data, int offset, int contentOff) throws CTEInvalidRequestException, CTEBizRuleException
	{
		if (this.getDecorators().size() > 0)
		{
			return super.preUndecoration(data, offset, contentOff);
		}//有decorator,父类已经处理
		String endTag = "</" + getXMLTagName() + ">";
		// Without decorators the element ends just after the first closing tag found from offset;
		// if none is found, everything up to contentOff is taken.
		int index = data.indexOf(endTag, offset);
		if (index == -1)
			return contentOff;
		return index + endTag.length();
	}
}
