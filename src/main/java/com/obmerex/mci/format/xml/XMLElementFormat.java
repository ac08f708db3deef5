/*
 * Writes one data field as a single tab-indented XML element with an escaped value, and reads it
 * back by unescaping the text between the tags. The tag name and a description text come from
 * persistentFrom. getDescXMLStr writes that description inside the same tag, and
 * XMLTagFormat.getDescriptString collects these lines into its description block.
 */
package com.obmerex.mci.format.xml;

import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.StringFormat;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import org.w3c.dom.Node;

public class XMLElementFormat extends StringFormat {
    private String tagName;
    private String dataName;
    /**
     * Text written by getDescXMLStr; stays empty when the definition has no desc attribute.
     */
    private String desc = "";
    
    /**
     * Example with tagName x and value a<b: "\t<x>a&lt;b</x>\n". A null value gives an empty
     * element, which reads back as an empty string rather than null.
     */
    public String formatField(DataField field) {
        StringBuffer buf = new StringBuffer();
        buf.append("\t<");
        buf.append(tagName);
        buf.append(">");
        if (field.getValue() != null) {
            buf.append(escapeXml(field.getValue().toString()));
        }
        buf.append("</");
        buf.append(tagName);
        buf.append(">\n");
        return buf.toString();
    }

    public DataField unformatField(String aString, DataField aField)
            throws CTEBizRuleException {
        // The field receives the unescaped text as a String, whatever type its value had before
        // formatting.
        aField.setValue(unescapeXml(aString));
        return aField;
    }

    // 框架按formatDataElement/unformatDataElement组包解包
    public Object formatDataElement(DataElement field, Object outDataSource) {
        return formatField((DataField) field);
    }

    public DataElement unformatDataElement(Object aString, DataElement aField)
            throws CTEBizRuleException {
        return unformatField((String) aString, (DataField) aField);
    }

    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String unescapeXml(String value) {
        // Text without an ampersand holds no entity to replace and is returned unchanged.
        if (value == null || value.indexOf('&') == -1) {
            return value;
        }
        // &amp; is replaced last so escaped entity text survives: "&amp;lt;" becomes "&lt;",
        // whereas replacing &amp; first would turn it into "<".
        return value.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /**
     * Each attribute is read in its own try block, so a missing one leaves that field unchanged
     * without stopping the others.
     */
    public Object persistentFrom(Node aNode) {
        try {
            dataName = aNode.getAttributes().getNamedItem("dataName")
                    .getNodeValue();
            setDataName(dataName);
        } catch (Exception e) {
        }

        try {
            tagName = aNode.getAttributes().getNamedItem("xmlTag").getNodeValue();
        } catch (Exception e) {
        }
        
        try {
			desc = aNode.getAttributes().getNamedItem("desc").getNodeValue();
		} catch (Exception e) {
		}
        
        return this;
    }
    
    public String getDescXMLStr(){
    	StringBuffer buf = new StringBuffer();
        buf.append("\t<");
        buf.append(tagName);
        buf.append(">");
        buf.append(desc);
        buf.append("</");
        buf.append(tagName);
        buf.append(">\n");
        return buf.toString();
    }
    public String getTagName(){
    	return tagName;
    }
}
