/*
 * Writes and reads a self-closing XML element that carries the data value in an attribute named
 * after the data name. format copies the configured attributes other than tagName and dataName,
 * then appends the value attribute and closes with />. unformat finds that attribute's quoted text
 * and stores it in the element. When no decorators are attached, preUndecoration marks where the
 * element ends so that parsing can continue after it.
 */
package com.obmerex.cte.formats.xml;

import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import org.w3c.dom.Node;

public class XMLHalfTagFormat extends XMLFullTagFormat
{

	public Object format(DataElement dataElement, Object outDataSource)
	{
		StringBuffer retStr = new StringBuffer("<" + getXMLTagName());
		int len = attrList.getLength();
		for (int i = 0; i < len; i++)
		{
			Node attrNode = attrList.item(i);
			String nodeName = attrNode.getNodeName();
			String nodeValue = attrNode.getNodeValue();
			if (!nodeName.equals("tagName") && !nodeName.equals("dataName"))
			{
				retStr.append(" ").append(nodeName).append("=\"").append(nodeValue).append("\"");
			}
		}
		if (dataElement.getValue() != null)
		{
			// For tag acct, data name no and value 123 this gives <acct no="123"/>, after any
			// other configured attributes; a null value gives an empty attribute.
			retStr.append(" " + getDataName() + "=\"").append(dataElement.getValue() + "\"/>");
		}
		else retStr.append(" " + getDataName() + "=\"\"/>");
		return retStr.toString();
	}

	public Object formatField(DataField dataField, Object outDataSource)
	{
		return format(dataField, outDataSource);
	}

	public String toString()
	{
		String tmpStr = "";
		for (int i = 0; i < tabCount; i++)
		{
			tmpStr += "\t";
		}
		tmpStr += "<XMLHalfTagFormat tagName = " + getXMLTagName() +
			" dataName = " + getDataName() + "/>\n" +
			getDecoratorString();
		return tmpStr;
	}

	public DataElement unformat(Object dataSource, DataElement element) throws CTEInvalidRequestException, CTEBizRuleException
	{
		int beginIndex = 0;
		int endIndex = 0;
		String text = (String) dataSource;
		String dataKey = " " + getDataName() + "=\"";
		int keyIndex = text.indexOf(dataKey);
		// beginIndex lands on the opening quote: in <acct no="123"/>, the key ' no="' of length 5
		// is found at 5, so beginIndex is 9. Without the key, the first quote in the text is used.
		beginIndex = keyIndex != -1 ? keyIndex + dataKey.length() - 1 : text.indexOf("\"");
		endIndex = text.indexOf("\"", beginIndex + 1);
		if (endIndex != -1 && beginIndex != -1)
		{
			// Continuing the example, endIndex is 13 and the value read is 123.
			element.setValue(text.substring(beginIndex + 1, endIndex));
		}
		else throw new CTEInvalidRequestException("", "",
			"Failed to unformat data!\nTagname=" + getXMLTagName() + "\nInput="
			+ text);
		return element;
	}

	public int preUndecoration(String data, int offset, int contentOff) throws CTEInvalidRequestException, CTEBizRuleException
	{
		if (this.getDecorators().size() > 0)
		{
			contentOff = super.preUndecoration(data, offset, contentOff);
		}//有decorator,父类已经处理
		else
		{
			if(contentOff - offset <= getXMLTagName().length() + 2)
				return contentOff;
			int beginIndex = 0;
			int endIndex = 0;
			String endTag = "/>";
			// The element ends just past the first /> after offset, but only if an opening <tag
			// also appears after offset.
			endIndex = data.indexOf(endTag, offset);
			beginIndex = data.indexOf("<" + getXMLTagName(), offset);
			if (endIndex == -1 || beginIndex == -1)
			{
				return contentOff;
			}
			contentOff = endIndex + endTag.length();
		}
		return contentOff;
	}
}
