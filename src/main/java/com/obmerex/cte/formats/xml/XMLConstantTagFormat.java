/*
 * Emits an XML element whose text is fixed by configuration rather than taken from the data
 * element. That text is either the configured value, used as it stands, or the current time for a
 * few keywords. persistentFrom must run first: it loads the tag name through the parent, then the
 * value and format attributes that getValue reads. When parsing, preUndecoration skips past the
 * closing tag, so the fixed text is consumed without being stored.
 */
package com.obmerex.cte.formats.xml;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Node;

public class XMLConstantTagFormat extends XMLTagFormat
{
	/**
	 * Literal text, or one of the keywords Time, Date, DateTime or TimeMillis; set from the value
	 * attribute.
	 */
	private String value = null;
	/**
	 * SimpleDateFormat pattern used by the time keywords; null when no format attribute was
	 * configured.
	 */
	private String format = null;

	public Object format(DataElement dataElement, Object outDataSource)
	{
		// The element is ignored because the constant never depends on it, which is why getValue
		// gets null; the result is a StringBuffer, not a String.
		return new StringBuffer("<").append(getXMLTagName()).append(">").append(
			getValue(null)).append("</").append(getXMLTagName()).append(">");
	}

	public String getValue(DataElement dataElement)
	{
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		// 仅在配置了format时才需要日期格式化器
		SimpleDateFormat formatter = format != null ? new SimpleDateFormat(format) : null;
		// Without a pattern, every value except TimeMillis is returned as it stands, so Time, Date
		// and DateTime only become timestamps when format is set.
		if (formatter == null && !value.equals("TimeMillis"))
			return value;
		if (value.equals("Time"))
		{
			return formatter.format(date); // 返回以format指定格式的当前时间
		}
		else if (value.equals("TimeMillis"))
		{
			// TimeMillis needs no pattern and ignores one if it is given.
			return String.valueOf(System.currentTimeMillis());
		}
		else if (value.equals("Date"))
		{
			return formatter.format(date);
		}
		else if (value.equals("DateTime"))
		{
			return formatter.format(date);
		}
		else return value;
	}

	public Object persistentFrom(Node aNode) throws CTEException
	{
		super.persistentFrom(aNode);
		attrList = aNode.getAttributes();
		int len = attrList.getLength();
		for (int i = 0; i < len; i++)
		{
			Node attrNode = attrList.item(i);
			String attrName = attrNode.getNodeName();
			String attrValue = attrNode.getNodeValue();
			if (attrName.equals("value"))
			{
				value = attrValue;
			}
			else if (attrName.equals("format"))
			{
				format = attrValue;
			}
		}
		return this;
	}

	public String toString()
	{
		String ret = "";
		for (int i = 0; i < tabCount; i++)
		{
			ret += "\t";
		}
		ret += "<XMLConstantTagFormat tagName= " + getXMLTagName();
		if (value != null) ret += " value= \"" + value + "\"";
		if (format != null) ret += " format= \"" + format + "\"";
		ret += ">\n" + getDecoratorString();
		return ret;
	}

    public int preUndecoration(String data, int offset, int contentOff) throws
        CTEInvalidRequestException, CTEBizRuleException
    {
        if (this.getDecorators().size() > 0)
        {
            contentOff = super.preUndecoration(data, offset, contentOff);
        }//有decorator,父类已经处理
		else
		{
            // A window no longer than the tag name plus two, e.g. 4 for tag id, can hold no more
            // than the opening tag, so nothing is consumed.
            if(contentOff - offset <= getXMLTagName().length() + 2)
                return contentOff;
            int index = data.indexOf("</" + getXMLTagName() + ">", offset);
            if (index == -1)
                return contentOff;
            int len = ("</" + this.getXMLTagName() + ">").length();
            // For tag id whose closing tag is found at index 10, the content ends at 15, just past
            // </id>.
            contentOff = index + len;
        }
        return contentOff;
    }

}
