/*
 * Base format for XML markup that is written around data rather than holding it. persistentFrom
 * keeps the configuration node's attribute map, and format replays every attribute except tagName
 * and dataName into an opening tag; subclasses that emit other shapes read the same map.
 * isConstant returns true and both unformat methods hand back the element or field untouched, so
 * on input this format only moves the parse offset, through preUndecoration. Whenever decorators
 * are attached, that offset work passes to DataElementFormat, both here and in the subclasses that
 * call up to it.
 */
package com.obmerex.cte.formats.xml;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.DataElementFormat;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.Decorator;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLTagFormat extends DataElementFormat
	implements XMLTag
{

	/**
	 * Element name from the tagName attribute; reset to an empty string on each persistentFrom.
	 */
	String xmlTagName;

	/**
	 * Raw attributes of the configuration node, kept for format and for subclass output; null
	 * until persistentFrom runs.
	 */
	NamedNodeMap attrList;

	public Object format(DataElement dataElement, Object outDataSource)
	{
		StringBuffer retStr = new StringBuffer(
			new StringBuffer("<").append(getXMLTagName()).toString());
		int len = attrList.getLength();
		for (int i = 0; i < len; i++)
		{
			Node attrNode = attrList.item(i);
			String nodeName = attrNode.getNodeName();
			String nodeValue = attrNode.getNodeValue();
			if (!nodeName.equals("tagName") && !nodeName.equals("dataName"))
			{
				// For tagName=acct with type="x" configured, this builds <acct type="x">.
				retStr.append(" ").append(nodeName).append("=\"").append(nodeValue).append("\"");
			}
		}
		return retStr.append(">").toString();
	}

	public Object formatField(DataField dataField, Object outDataSource)
	{
		// A field is formatted exactly like any other element.
		return format(dataField, outDataSource);
	}

	public String getDecoratorString()
	{
		StringBuffer tmp = new StringBuffer();
		Vector decorators = getDecorators();
		Decorator decorator;
		if (decorators.size() > 0)
		{
			for (int k = 0; k < decorators.size(); k++)
			{
				decorator = (Decorator) decorators.elementAt(k);
				tmp.append(decorator.toString());
			}
		}
		return tmp.toString();
	}

	public Object persistentFrom(Node aNode) throws CTEException
	{
		super.persistentFrom(aNode);
		// Clearing the name first means a node without tagName gives an empty name rather than one
		// left over from an earlier call.
		xmlTagName = "";
		attrList = aNode.getAttributes();
		int len = attrList.getLength();
		for (int i = 0; i < len; i++)
		{
			Node attrNode = attrList.item(i);
			if (attrNode.getNodeName().equals("tagName"))
			{
				setXMLTagName(attrNode.getNodeValue());
			}
			else if (attrNode.getNodeName().equals("dataName"))
			{
				setDataName(attrNode.getNodeValue());
			}
		}
		return this;
	}

	public boolean isConstant()
	{
		return true;
	}

	public String toString()
	{
		String tmp = "";
		for (int i = 0; i < tabCount; i++)
		{
			tmp += "\t";
		}
		tabCount++;
		tmp += "<XMLTagFormat tagName= " + this.xmlTagName + ">\n"
			+ getDecoratorString();
		return tmp;
	}

	public DataElement unformat(Object dataSource, DataElement element) throws
		CTEInvalidRequestException, CTEBizRuleException
	{
		// Nothing is read back, since the tag carries no data.
		return element;
	}

	public DataField unformatField(Object dataSource, DataField dataField)
	{
		return dataField;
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
		// null signals that a plain tag has no value of its own.
		return null;
	}

    /**
     * @param data String
     * @param offset int
     * @param contentOff int
     * @return int
     * @throws CTEInvalidRequestException
     * @throws CTEBizRuleException
     */
    public int preUndecoration(String data, int offset, int contentOff) throws
        CTEInvalidRequestException, CTEBizRuleException
    {

        // With decorators attached, DataElementFormat decides where the content ends.
        if (this.getDecorators().size() > 0)
        {
            contentOff = super.preUndecoration(data, offset, contentOff);
        }//有decorator,父类已经处理
		else		{          if(contentOff - offset < getXMLTagName().length() + 2)
                return contentOff;
            int index = data.indexOf(">",offset);
            if (index == -1)
                return contentOff;
            // The content ends just past the first > after offset, e.g. at 5 when > sits at 4.
            contentOff = index + 1;
        }
        return contentOff;
    }

}
