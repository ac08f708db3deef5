/*
 * Builds an XML declaration from the attributes configured on this format, and skips past it when
 * parsing. The data element plays no part: format just returns getValue, which is built from the
 * attribute map stored by persistentFrom.
 */
package com.obmerex.cte.formats.xml;

import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import org.w3c.dom.Node;

public class XMLHeadTagFormat extends XMLTagFormat
{

	public Object format(DataElement dataElement, Object outDataSource)
	{
		return getValue(dataElement);
	}

	public String getValue(DataElement dataElement)
	{
		StringBuffer retStr = new StringBuffer(64);
		int len = attrList.getLength();
		for (int i = 0; i < len; i++)
		{
			Node attrNode = attrList.item(i);
			String nodeName = attrNode.getNodeName();
			String nodeValue = attrNode.getNodeValue();
			if (!nodeName.equals("tagName") && !nodeName.equals("dataName"))
			{
                                // The version attribute, matched ignoring case, is moved to the
                                // front together with the <?xml opener, so it comes before any
                                // attribute already appended. For example, encoding followed by
                                // version gives <?xml version="1.0" encoding="UTF-8" ?>.
                                if(nodeName.equalsIgnoreCase("version"))
                                { // 表示version属性
                                    retStr = new StringBuffer("<?xml " + nodeName +"=\""+ nodeValue + "\"").append(retStr.toString());
                                }
                                else
				    retStr.append(" ").append(nodeName).append("=\"").append(nodeValue).append("\"");
			}
		}
		return retStr.append(" ?>").toString();
	}

	public String toString()
	{
		String tmpStr = "";
		for (int i = 0; i < tabCount; i++)
		{
			tmpStr += "\t";
		}
		tmpStr += "<xmlHead ";
		int len = attrList.getLength();
		for (int i = 0; i < len; i++)
		{
			Node attrNode = attrList.item(i);
			String nodeName = attrNode.getNodeName();
			String nodeValue = attrNode.getNodeValue();
			// Unlike getValue, this debug text lists every attribute, tagName and dataName
			// included.
			tmpStr += " " + nodeName + "=\"" + nodeValue + "\"";
		}
		tmpStr += "/>\n" + getDecoratorString();
		return tmpStr;
	}

    public int preUndecoration(String data, int offset, int contentOff) throws CTEInvalidRequestException,
        CTEBizRuleException
    {
        if (this.getDecorators().size() > 0)
        {
            contentOff = super.preUndecoration(data, offset, contentOff);
        }//有decorator,父类已经处理
        else		{

            if(contentOff - offset <= getXMLTagName().length() + 2)
                return contentOff;
            // The declaration is taken to end two characters past the first ?> anywhere in data,
            // whatever the offset.
            int beginIndex = data.indexOf("?>");
            if (beginIndex == -1)
                return contentOff;
            contentOff = beginIndex + 2;
        }
        return contentOff;
    }
}
