/*
 * Converts an indexed collection to and from text, bytes or a serialized output object by applying
 * its single row format once per row. The row count comes from a times setting or from the
 * collection's own value, and formatting caps it at the collection's size. Text formatting gathers
 * every row into one buffer and decorates it once; text unformatting strips that decoration first
 * when preUndecoration finds it. Unformatting clears the collection unless append is set, and
 * getDataElement finds the target collection by dataName or creates and attaches an empty
 * IndexedCollection.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import org.w3c.dom.Node;

/**
This class describe the format of an IndexedCollection: its only child
FormatElement is the format of one row, repeated 'times' times
(all rows when times is not set).
 */
public class IndexedCollectionFormat extends FormatElement {

    /**
     * Raw times attribute: a number, '*' or blank. It is parsed on every use so that '*' or blank
     * can defer to the collection's value.
     */
    private String times = null;

    /**
     * When true, unformatting adds rows after the existing ones instead of clearing the collection
     * first.
     */
    private boolean append = false;

    // 解包时IntegerFormat(timesOfIColl)读到的行数,只用于解包
    private String readTimes = null;

    public IndexedCollectionFormat() {
    }

    public IndexedCollectionFormat(String name) {
        super(name);
    }

    public Object persistentFrom(Node aNode) throws CTEException {
        super.persistentFrom(aNode);
        times = getNodeAttributeValue(aNode, "times");
        // Only the text "true", in any case, turns append on; a missing attribute leaves it false.
        append = "true".equalsIgnoreCase(getNodeAttributeValue(aNode, "append"));
        return this;
    }

    /**
     * Writes readTimes, not times, so a count read from the message overrides the attribute for
     * unformatting only; rowCount in the format path still uses times.
     */
    public void setTimes(String times) {
        this.readTimes = times;
    }

    public boolean isAppend() {
        return append;
    }

    /**
     * 行数: times属性(或IntegerFormat的timesOfIColl设置的值),否则iCollTimesField放在iColl值里的行数,-1表示全部行
     * @param iColl com.obmerex.cte.base.IndexedCompoundedElement
     * @return int
     */
    public int getTimes(IndexedCompoundedElement iColl) {
        // readTimes wins once it is set, even to an empty string, and an empty string then defers
        // to the collection's value.
        return getTimes(readTimes != null ? readTimes : times, iColl);
    }

    private int getTimes(String timesValue, IndexedCompoundedElement iColl) {
        // Blank or "*" falls back to the collection's value, e.g. value 3 gives 3 rows; with no
        // value, timesValue is left unchanged.
        if ((timesValue == null || timesValue.trim().length() == 0 || timesValue.equals("*")) && iColl != null && iColl.getValue() != null)
            timesValue = iColl.getValue().toString();
        try {
            // Any parse failure, including a null timesValue, yields -1, which means all rows.
            return Integer.parseInt(timesValue.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private int rowCount(DataElement iColl) {
        int size = ((IndexedCompoundedElement) iColl).size();
        int t = getTimes(times, (IndexedCompoundedElement) iColl);
        // Caps at the collection size: times 5 over 3 rows formats 3, and -1 also formats 3.
        return t == -1 || t > size ? size : t;
    }

    public Object format(DataElement inDataSource, Object outDataSource)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEBizRuleException {
        // In serialized mode each row is formatted straight into the caller's object, which is
        // returned itself, with no decoration.
        if (isSerialized()) {
            for (int i = 0; i < rowCount(inDataSource); i++)
                getFormatElement().format(((IndexedCompoundedElement) inDataSource).getElementAt(i), outDataSource);
            return outDataSource;
        }
        // Otherwise the text is built through the StringBuffer overload and returned as a String.
        StringBuffer sb = new StringBuffer();
        format(inDataSource, sb, 0);
        return sb.toString();
    }

    public int format(DataElement inDataSource, StringBuffer outDataSource, int offset)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEBizRuleException {
        // Rows go into a private buffer first so that addDecoration wraps all rows once rather
        // than each row.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rowCount(inDataSource); i++)
            getFormatElement().format(((IndexedCompoundedElement) inDataSource).getElementAt(i), sb, 0);
        String str = addDecoration(sb.toString());
        outDataSource.append(str);
        // Returns offset plus the decorated length, so a caller chaining fields gets the next
        // write position.
        return offset + str.length();
    }

    public int format(DataElement inDataSource, byte[] outDataSource, int offset)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEBizRuleException {
        // Byte output applies no decoration; each row returns the offset where the next row
        // starts.
        for (int i = 0; i < rowCount(inDataSource); i++)
            offset = getFormatElement().format(((IndexedCompoundedElement) inDataSource).getElementAt(i), outDataSource, offset);
        return offset;
    }

    public int format(Context inDataSource, StringBuffer outDataSource, int offset)
        throws CTEObjectExistException, CTEObjectNotFoundException, CTEBizRuleException {
        return format(getDataElement(inDataSource), outDataSource, offset);
    }

    public int format(Context inDataSource, byte[] outDataSource, int offset)
        throws CTEObjectExistException, CTEObjectNotFoundException, CTEBizRuleException {
        return format(getDataElement(inDataSource), outDataSource, offset);
    }

    public DataElement unformat(Object inDataSource, DataElement outDataSource)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
        if (isSerialized()) {
            // With a count of -1 this loop reads no rows, whereas the text and byte paths read
            // until the input ends.
            int t = getTimes((IndexedCompoundedElement) outDataSource);
            if (!append)
                ((IndexedCompoundedElement) outDataSource).removeAll();
            for (int i = 0; i < t; i++)
                getFormatElement().unformat(inDataSource, getFormatElement().getDataElement(outDataSource));
            return outDataSource;
        }
        // Non-serialized input must be a byte[] or a String; anything else fails the String cast.
        if (inDataSource instanceof byte[])
            unformat((byte[]) inDataSource, 0, outDataSource);
        else
            unformatRows((String) inDataSource, 0, outDataSource);
        return outDataSource;
    }

    /**
     * 逐行解包,直到行数满或数据结束
     */
    private int unformatRows(String content, int offset, DataElement iColl)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
        int t = getTimes((IndexedCompoundedElement) iColl);
        if (!append)
            ((IndexedCompoundedElement) iColl).removeAll();
        // A count of -1 reads until the content is used up; a fixed count stops early if the
        // content ends first, leaving fewer rows.
        for (int i = 0; (t == -1 || i < t) && offset < content.length(); i++)
            offset = getFormatElement().unformat(content, offset, getFormatElement().getDataElement(iColl));
        return offset;
    }

    public int unformat(String content, int offset, DataElement element)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
        // preUndecoration returns the end of the decorated block, or -1 when there is none.
        int end = preUndecoration(content, offset, content.length());
        if (end == -1)
            return unformatRows(content, offset, element);
        // The decoration is stripped and rows are parsed from the start of the inner text; the
        // caller resumes at end, past the whole block.
        unformatRows(undecoration(content, offset, end), 0, element);
        return end;
    }

    public int unformat(byte[] content, int offset, DataElement element)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
        int t = getTimes((IndexedCompoundedElement) element);
        if (!append)
            ((IndexedCompoundedElement) element).removeAll();
        for (int i = 0; (t == -1 || i < t) && offset < content.length; i++)
            offset = getFormatElement().unformat(content, offset, getFormatElement().getDataElement(element));
        return offset;
    }

    public int unformat(String content, int offset, Context ctxt)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
        return unformat(content, offset, getDataElement(ctxt));
    }

    public int unformat(byte[] content, int offset, Context ctxt)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
        return unformat(content, offset, getDataElement(ctxt));
    }

    public DataElement getDataElement(Context context) throws CTEObjectNotFoundException {
        DataElement dataElement = null;
        try {
            // A missing element is treated as null instead of being thrown.
            dataElement = context.getElementAt(getDataName());
        } catch (CTEObjectNotFoundException e) {}
        if (dataElement == null) {
            // Creates an empty collection named by dataName and adds it to the context; errors
            // from the add are ignored.
            dataElement = new IndexedCollection(getDataName());
            try {
                context.addElement(dataElement);
            } catch (CTEException ce) {}
        }
        return dataElement;
    }

    public DataElement getDataElement(DataElement dataElement) {
        DataElement de = null;
        try {
            // Only keyed parents are searched by name; for any other parent a new collection is
            // always created and added.
            if (dataElement instanceof KeyedCompoundedElement)
                de = ((KeyedCompoundedElement) dataElement).getElement(getDataName());
        } catch (CTEObjectNotFoundException e) {}
        if (de == null) {
            de = new IndexedCollection(getDataName());
            try {
                dataElement.addElement(de);
            } catch (Exception e) {}
        }
        return de;
    }

    public String toString() {
        String tmp = "";
        for (int j = 0; j < tabCount; j++)
            tmp += "\t";
        tmp += "<" + tagName + (getDataName() == null ? "" : " dataName = \"" + getDataName() + "\"")
            + (times == null ? "" : " times = \"" + times + "\"") + (append ? " append = \"true\"" : "") + ">\n";
        // tabCount is raised around the row format's output so that it prints one tab deeper, then
        // restored for the closing tag.
        tabCount++;
        if (getFormatElement() != null)
            tmp += getFormatElement().toString();
        tabCount--;
        for (int j = 0; j < tabCount; j++)
            tmp += "\t";
        tmp += "</" + tagName + ">\n";
        tmp += getDecoratorString();
        return tmp;
    }
}
