/*
 * Formats and parses a record as a named XML element whose children come from its format elements,
 * in order: nested XMLTagFormat records, XMLCollectionFormat row lists and XMLElementFormat
 * fields. Formatting wraps the children's output in xmlTagName tags. Parsing walks the format
 * elements in the same order, finds each child's begin and end tags with a forward-moving string
 * search, and hands the inner text to that child. The class also serves as the row format for
 * XMLCollectionFormat: getDescriptString, formatStringValue and unformatStringValue turn one keyed
 * row into delimited text and back, using the same five escapes as XMLElementFormat.
 */
package com.obmerex.mci.format.xml;

import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectExistException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.RecordFormat;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.io.StringWriter;

import org.w3c.dom.Node;

public class XMLTagFormat extends RecordFormat {

    /**
     * Tag that wraps this record and that parents search for when parsing; set only by
     * persistentFrom.
     */
    private String xmlTagName;

    /**
     * Produces "<tag>\n", then each child's output in order, then "</tag>\n"; each child's format
     * result is cast to String, so children have to produce text.
     */
    public String formatContext(Context aContext)
            throws CTEObjectNotFoundException, CTEObjectExistException,
            CTEBizRuleException {
        StringWriter stream = new StringWriter();

        stream.write("<");
        stream.write(xmlTagName);
        stream.write(">\n");

        for (int i = 0; i < getFormatElements().size(); i++) {
            FormatElement aFormatElement = (FormatElement) getFormatElements()
                    .elementAt(i);

            // Nested record and collection formats receive the whole context and look up their own
            // data; any other element gets the context entry named by its data name.
            if (aFormatElement instanceof XMLTagFormat) {
                stream.write((String) aFormatElement.format(aContext));
            } else if (aFormatElement instanceof XMLCollectionFormat) {
                stream.write((String) aFormatElement.format(aContext));
            } else {
                Object aDataElement = aContext.getElementAt(aFormatElement
                        .getDataName());
                stream.write((String) aFormatElement.format((DataElement) aDataElement));
            }

        }
        
        stream.write("</");
        stream.write(xmlTagName);
        stream.write(">\n");

        return stream.toString();
    }

    // RecordFormat的format/unformat经由以下两个方法进入
    public Object formatContext(Context aContext, Object outDataSource)
            throws CTEObjectNotFoundException, CTEObjectExistException,
            CTEBizRuleException {
        return formatContext(aContext);
    }

    public DataElement unformatContext(Object aString, Context aContext)
            throws CTEInvalidRequestException, CTEObjectExistException,
            CTEObjectNotFoundException, CTEBizRuleException {
        return unformatContext((String) aString, aContext);
    }

    /**
     * Builds the same wrapper from a keyed collection; this method has no case for nested formats,
     * so every non-constant element, nested ones included, receives the entry named by its data
     * name.
     */
    public String formatKeyedCollection(KeyedCollection aKeyedCollection)
            throws CTEObjectNotFoundException, CTEObjectExistException,
            CTEBizRuleException {
        StringWriter stream = new StringWriter();

        stream.write("<");
        stream.write(xmlTagName);
        stream.write(">\n");

        for (int i = 0; i < getFormatElements().size(); i++) {
            FormatElement aFormatElement = (FormatElement) getFormatElements()
                    .elementAt(i);
            // Constant elements need no data and are formatted with a null element.
            if (aFormatElement.isConstant()) {
                stream.write((String) aFormatElement.format((DataElement) null));
                continue;
            }

            DataElement aDataElement = aKeyedCollection
                    .getElement(aFormatElement.getDataName());
            stream.write((String) aFormatElement.format(aDataElement));
        }

        stream.write("</");
        stream.write(xmlTagName);
        stream.write(">\n");

        return stream.toString();
    }

    /**
     * A missing dataName or xmlTag attribute is skipped by its own empty catch; without xmlTag the
     * tag name stays null.
     */
    public Object persistentFrom(Node aNode) {
        try {
            this.setDataName(aNode.getAttributes().getNamedItem("dataName")
                    .getNodeValue());
        } catch (Exception e) {
        }

        try {
            xmlTagName = aNode.getAttributes().getNamedItem("xmlTag")
                    .getNodeValue();
        } catch (Exception e) {
        }

        return this;
    }

    /**
     * Parses the element's inner text into the context and returns the context's keyed collection.
     * Children are located in format-element order, so their tags must appear in that order in the
     * text; format elements of any other type are skipped.
     */
    public DataElement unformatContext(String aString,
                                       Context aContext)
            throws CTEInvalidRequestException,
            CTEObjectExistException,
            CTEObjectNotFoundException,
            CTEBizRuleException {

        String tempString = aString;

        String tagName;
        String beginTag;
        String endTag;
        String valueStr;
        int offset = 0;
        int idx1, idx2;

        // Example: children n (a field) then dealDetail (a collection) in
        // "<n>A</n><dealDetail>...</dealDetail>". The first pass finds <n> at 0 and </n> at 4,
        // gives "A" to the field and sets offset to 8; the second search starts at 8 and finds the
        // collection block.
        for (int i = 0; i < getFormatElements().size(); i++) {
            FormatElement aFormatElement = (FormatElement) getFormatElements()
                    .elementAt(i);

            if (aFormatElement instanceof XMLTagFormat) {
                XMLTagFormat fmt = (XMLTagFormat) aFormatElement;
                tagName = fmt.getTagName();
                beginTag = new StringBuffer("<").append(tagName)
                                                .append(">")
                                                .toString();
                endTag = new StringBuffer("</").append(tagName)
                                               .append(">")
                                               .toString();
                // The search starts at offset, the end of the previous child, so text already
                // consumed cannot match again; a missing begin tag throws.
                idx1 = aString.indexOf(beginTag, offset);
                if (idx1 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                // The block ends at the first matching end tag after its begin tag; a missing end
                // tag throws.
                idx2 = aString.indexOf(endTag, idx1);
                if (idx2 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                valueStr = aString.substring(idx1 + beginTag.length(), idx2);
                // The inner text goes through the child's unformat into its own unformatContext,
                // so nested records parse recursively.
                fmt.unformat(valueStr, aContext);
                offset = idx2 + endTag.length();
            } else if (aFormatElement instanceof XMLCollectionFormat) {
                XMLCollectionFormat fmt = (XMLCollectionFormat) aFormatElement;
                tagName = fmt.getTagName();
                beginTag = new StringBuffer("<").append(tagName)
                                                .append(">")
                                                .toString();
                endTag = new StringBuffer("</").append(tagName)
                                               .append(">")
                                               .toString();
                idx1 = aString.indexOf(beginTag, offset);
                if (idx1 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                idx2 = aString.indexOf(endTag, idx1);
                if (idx2 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                valueStr = aString.substring(idx1 + beginTag.length(), idx2);
                // The collection receives the whole text between its tags, description block
                // included; its row scan picks out only the row elements.
                fmt.unformat(valueStr, aContext);
                offset = idx2 + endTag.length();
            } else if (aFormatElement instanceof XMLElementFormat) {
                XMLElementFormat fmt = (XMLElementFormat) aFormatElement;
                tagName = fmt.getTagName();
                beginTag = new StringBuffer("<").append(tagName)
                                                .append(">")
                                                .toString();
                endTag = new StringBuffer("</").append(tagName)
                                               .append(">")
                                               .toString();
                idx1 = aString.indexOf(beginTag, offset);
                if (idx1 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                idx2 = aString.indexOf(endTag, idx1);
                if (idx2 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                valueStr = aString.substring(idx1 + beginTag.length(), idx2);
                // A field is parsed into the context entry named by the format's data name, not
                // into the context as a whole.
                Object aDataElement = aContext.getElementAt(aFormatElement
                        .getDataName());
                fmt.unformat(valueStr, (DataElement) aDataElement);
                offset = idx2 + endTag.length();
            }
        }

        return aContext.getKeyedCollection();
    }

    /**
     * Same parsing as unformatContext, writing into the given keyed collection and returning it;
     * field entries are looked up there and cast to DataField.
     */
    public KeyedCollection unformatKeyedCollection(String aString,
                                                   KeyedCollection aKeyedCollection)
            throws CTEInvalidRequestException,
            CTEObjectExistException,
            CTEObjectNotFoundException,
            CTEBizRuleException {

        String tempString = aString;

        String tagName;
        String beginTag;
        String endTag;
        String valueStr;
        int offset = 0;
        int idx1, idx2;

        for (int i = 0; i < getFormatElements().size(); i++) {
            FormatElement aFormatElement = (FormatElement) getFormatElements()
                    .elementAt(i);

            if (aFormatElement instanceof XMLTagFormat) {
                XMLTagFormat fmt = (XMLTagFormat) aFormatElement;
                tagName = fmt.getTagName();
                beginTag = new StringBuffer("<").append(tagName)
                                                .append(">")
                                                .toString();
                endTag = new StringBuffer("</").append(tagName)
                                               .append(">")
                                               .toString();
                idx1 = aString.indexOf(beginTag, offset);
                if (idx1 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                idx2 = aString.indexOf(endTag, idx1);
                if (idx2 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                valueStr = aString.substring(idx1 + beginTag.length(), idx2);
                fmt.unformat(valueStr, aKeyedCollection);
                offset = idx2 + endTag.length();
            } else if (aFormatElement instanceof XMLCollectionFormat) {
                XMLCollectionFormat fmt = (XMLCollectionFormat) aFormatElement;
                tagName = fmt.getTagName();
                beginTag = new StringBuffer("<").append(tagName)
                                                .append(">")
                                                .toString();
                endTag = new StringBuffer("</").append(tagName)
                                               .append(">")
                                               .toString();
                idx1 = aString.indexOf(beginTag, offset);
                if (idx1 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                idx2 = aString.indexOf(endTag, idx1);
                if (idx2 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                valueStr = aString.substring(idx1 + beginTag.length(), idx2);
                fmt.unformat(valueStr, aKeyedCollection);
                offset = idx2 + endTag.length();
            } else if (aFormatElement instanceof XMLElementFormat) {
                XMLElementFormat fmt = (XMLElementFormat) aFormatElement;
                tagName = fmt.getTagName();
                beginTag = new StringBuffer("<").append(tagName)
                                                .append(">")
                                                .toString();
                endTag = new StringBuffer("</").append(tagName)
                                               .append(">")
                                               .toString();
                idx1 = aString.indexOf(beginTag, offset);
                if (idx1 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                idx2 = aString.indexOf(endTag, idx1);
                if (idx2 == -1)
                    throw new CTEInvalidRequestException("", "",
                                                         "Invalid XML package!");
                valueStr = aString.substring(idx1 + beginTag.length(), idx2);
                Object aDataElement = aKeyedCollection.getElementAt(aFormatElement
                        .getDataName());
                fmt.unformat(valueStr, (DataField) aDataElement);
                offset = idx2 + endTag.length();
            }
        }

        return aKeyedCollection;
    }
    
    /**
     * Only direct XMLElementFormat children contribute; nested formats are left out. Example with
     * tag t and fields x (desc X) and y (desc Y): "<t>\n\t<x>X</x>\n\t<y>Y</y>\n</t>\n".
     */
    public String getDescriptString(){
    	StringBuffer buffer = new StringBuffer();
    	
    	buffer.append("<");
        buffer.append(xmlTagName);
        buffer.append(">\n");
       
    	for (int i = 0; i < getFormatElements().size(); i++) {
            FormatElement aFormatElement = (FormatElement) getFormatElements()
                    .elementAt(i);
            if (aFormatElement instanceof XMLElementFormat) {
                XMLElementFormat fmt = (XMLElementFormat) aFormatElement;
                buffer.append(fmt.getDescXMLStr());
            }
    	}
    	buffer.append("</");
        buffer.append(xmlTagName);
        buffer.append(">\n");
    	return buffer.toString();
    }
    
    /**
     * Writes each element's value from the row, looked up by data name, followed by delim. Example
     * with values 1 and A&B and a comma: "1,A&amp;B,". A null value writes nothing, so it reads
     * back as an empty string.
     */
    public String formatStringValue(KeyedCollection kColl,String delim)
    	throws CTEObjectNotFoundException{
    	StringBuffer buffer = new StringBuffer();
    	
    	for (int i = 0; i < getFormatElements().size(); i++) {
            FormatElement aFormatElement = (FormatElement) getFormatElements()
                    .elementAt(i);
            DataElement aDataElement = kColl.getElement(aFormatElement.getDataName());
            if(aDataElement.getValue() != null){
            	buffer.append(escapeXml(aDataElement.getValue().toString()));
            }
            buffer.append(delim);
    	}
    	return buffer.toString();
    }
    
    /**
     * Reads fields in format-element order, each ending at the next delimiter. Example: "a,b,"
     * with two elements gives a (offset 0 to 2) and b (offset 2 to 4); "a,b" throws because the
     * second field has no trailing delimiter, and text after the last expected delimiter is
     * ignored.
     */
    public void unformatStringValue(String src,KeyedCollection kColl,String delim)
    	throws CTEObjectNotFoundException,CTEInvalidRequestException{
    	int idx = 0;
    	int offset = 0;
    	int delimLen = delim.length();
    	String value;
    	for (int i = 0; i < getFormatElements().size(); i++) {
            FormatElement aFormatElement = (FormatElement) getFormatElements()
                    .elementAt(i);
            DataElement aDataElement = kColl.getElement(aFormatElement.getDataName());
            idx = src.indexOf(delim,offset);
            if(idx == -1)
            	throw new CTEInvalidRequestException("","","invalid data package!");
            value = unescapeXml(src.substring(offset,idx));
            offset = idx + delimLen;
            // If setValue throws, the exception is swallowed and parsing goes on with the next
            // field.
            try {
				aDataElement.setValue(value);
			} catch (Exception e) {
			}
            
    	}
    }
    public String getTagName(){
    	return xmlTagName;
    }

    /**
     * Same five-character escaping as XMLElementFormat, so row values and single fields share one
     * encoding.
     */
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
        if (value == null || value.indexOf('&') == -1) {
            return value;
        }
        // &amp; is replaced last, so literal entity text such as "&amp;gt;" decodes to "&gt;" and
        // not to ">".
        return value.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
