/*
 * Adds an XML tag name to an indexed collection format, so it fits the XMLTag contract shared by
 * the other XML formats. The collection behaviour comes from the parent. This class only reads the
 * tagName attribute, renders a nested debug description and supplies an empty value.
 */
package com.obmerex.cte.formats.xml;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.IndexedCollectionFormat;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLICollFormat extends IndexedCollectionFormat implements XMLTag
{
	private String xmlTagName;

	/**
	 * Constructor for XMLICollFormat
	 */
	public XMLICollFormat()
	{
		super();
	}

	/**
	 * Constructor for XMLICollFormat
	 */
	public XMLICollFormat(String aName) throws IOException
	{
		super(aName);
	}

	/**
	 * @see com.obmerex.cte.base.IndexedCollectionFormat#persistentFrom(org.w3c.dom.Node)
	 */
	public Object persistentFrom(Node aNode) throws CTEException
	{
		super.persistentFrom(aNode);
		NamedNodeMap attrList = aNode.getAttributes();
		// Attributes are scanned from last to first; only tagName is used here, and the rest are
		// left to the parent.
		for (int i = attrList.getLength(); --i >= 0;)
		{
			Node attribute = attrList.item(i);
			String name = attribute.getNodeName();
			String value = attribute.getNodeValue();
			if (name.equals("tagName")) setXMLTagName(value);
		}
		return this;
	}

	public String toString()
	{
		String tmp = "";
		String dataName = this.getDataName();
		for (int j = 0; j < tabCount; j++)
		{
			tmp += "\t";
		}
		// The dataName is shown only when it has more than one character.
		if (dataName != null && dataName.length() > 1)
		{
			tmp += "<" + tagName + " tagName = \"" + getXMLTagName()
				+ "\" dataName = \"" + dataName + "\">\n";
		}
		else tmp += "<" + tagName + " tagName = \"" + getXMLTagName() + "\">\n";

		// Raising tabCount around the child's toString indents the nested element format one level
		// deeper; the decrement restores it for the closing line.
		tabCount++;
		tmp += getFormatElement().toString();
		tabCount--;
		for (int j = 0; j < tabCount; j++)
		{
			tmp += "\t";
		}
		tmp += "</" + tagName + ">\n";
		tmp += getDecoratorString();
		return tmp;
	}

	/**
	 * @see com.obmerex.cte.formats.xml.XMLTag#getXMLTagName()
	 */
	public String getXMLTagName()
	{
		return xmlTagName;
	}

	/**
	 * @see com.obmerex.cte.formats.xml.XMLTag#setXMLTagName(java.lang.String)
	 */
	public void setXMLTagName(String aXMLTagName)
	{
		xmlTagName = aXMLTagName;
	}

	/**
	 * @see com.obmerex.cte.formats.xml.XMLTag#getValue(com.obmerex.cte.base.DataElement)
	 */
	public String getValue(DataElement dataElement)
	{
		// A collection has no single value of its own, so an empty string is returned.
		return "";
	}

}
