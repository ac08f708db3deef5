/*
 * Converts an indexed collection of keyed rows to delimited-text XML and back. Formatting looks up
 * the collection named iCollName in a Context or KeyedCollection. It writes a dealDetail wrapper
 * holding the first format element's description block and a Rows list, and that element, an
 * XMLTagFormat, supplies each row's text. Parsing scans for row elements, empties the collection
 * and refills it with clones of its former first row, each filled by the same XMLTagFormat. The
 * tag name, collection name and delimiter are set by persistentFrom, which has to run first for
 * iCollName to have a value.
 */
package com.obmerex.mci.format.xml;

import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.RecordFormat;

import java.io.StringWriter;

import org.w3c.dom.Node;

public class XMLCollectionFormat extends RecordFormat {
    
	/**
	 * Tag name returned by getTagName, which the parent XMLTagFormat uses to locate this block
	 * when parsing; stays dealDetail when the definition has no xmlTag attribute.
	 */
	private String xmlTagName = "dealDetail";
    /**
     * Name of the indexed collection to read or refill; it has no default and stays null unless
     * persistentFrom finds an iCollName attribute.
     */
    private String iCollName;
    /**
     * Written after every field of a row, the last one included; the delim attribute replaces the
     * comma default.
     */
    private String delimStr = ",";
    
    /**
     * Example with two rows holding a,b and c,d: lines <dealDetail>, the description block,
     * \t<Rows>, \t\t<row>a,b,</row>, \t\t<row>c,d,</row>, \t</Rows>, </dealDetail>.
     */
    public String formatContext(Context aContext)
		throws CTEInvalidRequestException {
        StringWriter stream = new StringWriter();

        // Only the first format element is used; it supplies both the description block and each
        // row's text.
        FormatElement aFormatElement =
            (FormatElement) getFormatElements().elementAt(0);

        stream.write("<dealDetail>\n");
        // The description block is written only for an XMLTagFormat; the row loop casts without
        // checking, so another element type fails once there is at least one row.
        if (aFormatElement instanceof XMLTagFormat) {
            XMLTagFormat fmt = (XMLTagFormat) aFormatElement;
            stream.write(fmt.getDescriptString());	
        }
        stream.write("\t<Rows>\n");

        IndexedCollection iColl = null;
        try {
            // Any failure in the lookup or the cast is rethrown as CTEInvalidRequestException
            // carrying only the original message.
            iColl = (IndexedCollection) aContext.getElementAt(iCollName);
        } catch (Exception e) {
            throw new CTEInvalidRequestException("", "", e.getMessage());
        }
        for (int i = 0; i < iColl.size(); i++) {
            KeyedCollection kColl = null;
            stream.write("\t\t<row>");
            try {
                kColl = (KeyedCollection) iColl.getElementAt(i);
                XMLTagFormat fmt = (XMLTagFormat) aFormatElement;
                stream.write(fmt.formatStringValue(kColl,delimStr));
            } catch (Exception e) {
                throw new CTEInvalidRequestException("", "", e.getMessage());
            }
            stream.write("</row>\n");
        }

        stream.write("\t</Rows>\n");
        stream.write("</dealDetail>\n");
        return stream.toString();
    }
    
    // RecordFormat的format/unformat经由以下两个方法进入
    public Object formatContext(Context aContext, Object outDataSource)
            throws CTEObjectNotFoundException {
        // Rewraps the request exception as CTEObjectNotFoundException to fit this overload's
        // throws clause, passing the message as the first argument.
        try {
            return formatContext(aContext);
        } catch (CTEInvalidRequestException e) {
            throw new CTEObjectNotFoundException(e.getMessage(), "", "");
        }
    }

    public DataElement unformatContext(Object aString, Context aContext)
            throws CTEInvalidRequestException, CTEObjectNotFoundException {
        // A non-String input fails with ClassCastException at this cast.
        return unformatContext((String) aString, aContext);
    }

    /**
     * Same output as formatContext, but the indexed collection is read from the given keyed
     * collection.
     */
    public String formatKeyedCollection(KeyedCollection aKeyedCollection)
	    throws CTEInvalidRequestException {
        StringWriter stream = new StringWriter();

        FormatElement aFormatElement =
                (FormatElement) getFormatElements().elementAt(0);

        stream.write("<dealDetail>\n");
        if (aFormatElement instanceof XMLTagFormat) {
            XMLTagFormat fmt = (XMLTagFormat) aFormatElement;
            stream.write(fmt.getDescriptString());	
        }
        stream.write("\t<Rows>\n");

        IndexedCollection iColl = null;
        try {
            iColl =
                (IndexedCollection) aKeyedCollection.getElementAt(iCollName);
        } catch (Exception e) {
            throw new CTEInvalidRequestException("", "", e.getMessage());
        }
        for (int i = 0; i < iColl.size(); i++) {
            KeyedCollection kColl = null;
            stream.write("\t\t<row>");
            try {
                kColl = (KeyedCollection) iColl.getElementAt(i);
                XMLTagFormat fmt = (XMLTagFormat) aFormatElement;
                stream.write(fmt.formatStringValue(kColl,delimStr));
            } catch (Exception e) {
                throw new CTEInvalidRequestException("", "", e.getMessage());
            }
            stream.write("</row>\n");
        }

        stream.write("\t</Rows>\n");
        stream.write("</dealDetail>\n");
        return stream.toString();
    }
    
    /**
     * Each attribute has its own try block: getNamedItem returns null for an absent attribute, the
     * resulting exception is swallowed, the field keeps its current value, and the remaining
     * attributes are still read.
     */
    public Object persistentFrom(Node aNode) {
        try {
            this.setDataName(
                aNode.getAttributes().getNamedItem("dataName").getNodeValue());
        } catch (Exception e) {
        }

        try {
            xmlTagName = aNode.getAttributes().getNamedItem("xmlTag").getNodeValue();
        } catch (Exception e) {
        }
        
        try {
            iCollName = aNode.getAttributes().getNamedItem("iCollName").getNodeValue();
        } catch (Exception e) {
        }
        
        try {
        	delimStr = aNode.getAttributes().getNamedItem("delim").getNodeValue();
        } catch (Exception e) {
        }
        
        return this;
    }
    
    /**
     * Refills the collection named iCollName in the context from the row elements of aString and
     * returns null; parsed data is reachable only through that collection.
     */
    public DataElement unformatContext(String aString, Context aContext)
	    throws CTEInvalidRequestException, CTEObjectNotFoundException {

        IndexedCollection iColl = null;
        KeyedCollection kColl = null;

        try {
            iColl = (IndexedCollection) aContext.getElementAt(iCollName);
        } catch (Exception e) {
            throw new CTEInvalidRequestException("", "", e.getMessage());
        }
        // the first row serves as a template for every parsed row
        try {
        	// The template is taken before removeAll empties the collection, then filled with the
        	// first parsed row and added back, so the collection needs at least one row
        	// beforehand.
        	kColl = (KeyedCollection) iColl.getElementAt(0);
        	iColl.removeAll();
        } catch (Exception e) {
            throw new CTEInvalidRequestException("", "", e.getMessage());
        }

        FormatElement aFormatElement =
            (FormatElement) getFormatElements().elementAt(0);
        XMLTagFormat fmt = (XMLTagFormat) aFormatElement;
        
        String valueStr;
        int offset = 0;
        int idx;
        int offset1;
        String beginTag = "<row>";
        String endTag = "</row>";
        
        // Example: for "<row>a,b,</row><row>c,d,</row>" the first pass finds <row> at 0 and </row>
        // at 9, passes "a,b," to the row format and moves offset to 15, where the second row
        // starts. A start tag without an end tag ends the loop, and any later text is ignored.
        for (;;) {
        	idx = aString.indexOf(beginTag, offset);
            if (idx == -1)
                break;
            offset1 = aString.indexOf(endTag, idx);
            if (offset1 == -1)
                break;
            valueStr = aString.substring(idx + beginTag.length(), offset1);
            offset = offset1 + endTag.length();
            fmt.unformatStringValue(valueStr,kColl,delimStr);
            // The filled row is added before cloning, so the next row is parsed into a fresh copy;
            // fields the row format does not cover carry over from the previous row.
            iColl.addElement(kColl);
            try {
                kColl = (KeyedCollection) kColl.clone();
            } catch (Exception e) {}
        }


        return null;
    }
    
    /**
     * Same parsing as unformatContext, with the indexed collection taken from the given keyed
     * collection; also returns null.
     */
    public KeyedCollection unformatKeyedCollection(String aString,
            KeyedCollection aKeyedCollection)
        throws CTEInvalidRequestException, CTEObjectNotFoundException {

        IndexedCollection iColl = null;
        KeyedCollection kColl = null;

        try {
            iColl =
                (IndexedCollection) aKeyedCollection.getElementAt(iCollName);
        } catch (Exception e) {
            throw new CTEInvalidRequestException("", "", e.getMessage());
        }
        // the first row serves as a template for every parsed row
        try {
            kColl = (KeyedCollection) iColl.getElementAt(0);
            iColl.removeAll();
        } catch (Exception e) {
            throw new CTEInvalidRequestException("", "", e.getMessage());
        }

        FormatElement aFormatElement =
                (FormatElement) getFormatElements().elementAt(0);
        XMLTagFormat fmt = (XMLTagFormat) aFormatElement;

        String valueStr;
        int offset = 0;
        int idx;
        int offset1;
        String beginTag = "<row>";
        String endTag = "</row>";

        for (;;) {
            idx = aString.indexOf(beginTag, offset);
            if (idx == -1)
                break;
            offset1 = aString.indexOf(endTag, idx);
            if (offset1 == -1)
                break;
            valueStr = aString.substring(idx + beginTag.length(), offset1);
            offset = offset1 + endTag.length();
            fmt.unformatStringValue(valueStr, kColl, delimStr);
            iColl.addElement(kColl);
            try {
                kColl = (KeyedCollection) kColl.clone();
            } catch (Exception e) {
            }
        }

        return null;
    }
    public String getTagName(){
    	return xmlTagName;
    }
}
