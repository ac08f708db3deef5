/*
 * Composes a record format out of an ordered list of child format elements and uses it in both
 * directions. Format walks the children in insertion order, fetches each child's data by its
 * dataName from a keyed input, and joins their text. Unformat walks the same order, cuts the
 * source into a piece for each child, and writes the results into a target element, creating named
 * children that are missing. addElement fills the child list and the lastElement pointer while the
 * configuration is read, so a decorator must come after the element it modifies. When
 * isSerialized() is false, string results are gathered and this format's own decoration is wrapped
 * around the whole; the offset overloads instead thread a running position through byte arrays or
 * StringBuffers.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.io.StringWriter;
import java.util.Vector;

/**
This class describe a format which can compose several FormatElement
object. It can map to a KeyedCollection.
 */
public class KeyedCollectionFormat extends FormatElement {
    /**
     * Children in the order they were added; this order is the field order used by every format
     * and unformat overload below.
     */
    protected Vector formatElements = new Vector(10);

    /**
     * Most recently added FormatElement; decorators added afterwards attach to it rather than to
     * this composite.
     */
    private FormatElement lastElement = null;

    /**
    Construct a Element object.
     */
    public KeyedCollectionFormat() {
    }
    /**
    Construct a Element object.
    @param name The name of the element.
     */
    public KeyedCollectionFormat(String name) {
        super(name);
    }
    /**
     * add Decorator or FormatElement to the KeyedCollectionFormat
     * @param element com.obmerex.cte.base.PersistentObject
     * @exception com.obmerex.cte.base.CTEException
     */
    public void addElement(PersistentObject element)throws CTEException {
        // Decorators modify the element added just before them: adding A, then a decorator, then B
        // attaches the decorator to A, not to B.
        if(element instanceof Decorator){
            if (lastElement != null) {
                // A NullCheckDecorator is not stored as a decorator; it only switches on the null
                // check flag of the previous element and returns.
                if (element instanceof NullCheckDecorator) {
                    lastElement.setNullCheck(true);
                    return;
                }
                else 
                    lastElement.addDecorator((Decorator) element);
            }else 
                Trace.trace("->CORE", "M", "E",null, "Format define error!");
                lastElement.setParentElement(this);
        }else if(element instanceof FormatElement){
            FormatElement formatElement = (FormatElement) element;
            // Each new FormatElement becomes the target for following decorators and is linked
            // back to this composite as its parent.
            lastElement = formatElement;
            formatElements.addElement(formatElement);
            formatElement.setParentElement(this);
        }else
            throw new CTEException("you can't add "+element.getName()+" of class type "+element.getClass()+" to Format "+tagName+"!");
    }
    
    /**
    Format the 'inDataSource' to 'outDataSource' use the format description
    get from config file.
    @param inDataSource The data element to be fromatted.
    @param outDataSource The target objet to put the format result.
    @return The formated result.
     */
    public Object format(DataElement inDataSource, Object outDataSource)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEBizRuleException {
        // isNS (not serialized) means children return strings that are joined here; in serialized
        // mode children write into outDataSource and no text is collected.
        boolean isNS = !isSerialized();
        StringWriter writer = null;
        if (isNS)writer = new StringWriter();
        for (int i = 0; i < formatElements.size(); i++) {
            FormatElement formatElement = (FormatElement) formatElements.elementAt(i);
            String dataName = formatElement.getDataName();

            //try to get internal data element
            DataElement dataElement = null;
            if (dataName != null) {
                // A child with a dataName requires the input to be a KeyedCompoundedElement; any
                // other input type fails this cast with a ClassCastException.
                dataElement = ((KeyedCompoundedElement) inDataSource).getElement(dataName);
            }

            //collection formats decorate their own result
            if (formatElement instanceof KeyedCollectionFormat
                || formatElement instanceof IndexedCollectionFormat) {
                // A collection child receives its named sub-element, or the whole input when it
                // has no dataName, so a nameless nested collection reads its fields from the same
                // level as this one. It already decorated its own text, so the text is written
                // unchanged.
                Object result = formatElement.format(dataName != null ? dataElement : inDataSource, outDataSource);
                if (isNS){
                    writer.write((String) result);
                }
            } else {
                // A plain child with no dataName receives null; its decoration is applied here by
                // the parent, unlike the collection case above.
                Object result = formatElement.format(dataElement, outDataSource);
                if (isNS)writer.write(formatElement.addDecoration((String) result));
            }
        }

        if (isNS) {
            String destStr = writer.toString();
            //process decoration
            destStr = addDecoration(destStr);
            return destStr;
        } else
            return outDataSource;
    }

    /**
     * KeyedCompoundedElement 到 KeyedCollectionFormat的转换
     * KeyedCompoundedElement数据在KeyedCollectionFormat上组装成字节
     * @param inDataSource The data element to be fromatted.
     * @param outDataSource The target objet to put the format result.
     */
    public Object format(KeyedCompoundedElement inDataSource, Object outDataSource)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEBizRuleException {
        // Same algorithm as format(DataElement, Object), but the input is statically keyed, so no
        // cast is needed; Java picks this overload when the argument's declared type is
        // KeyedCompoundedElement.
        boolean isNS = !isSerialized();
        StringWriter writer = null;
        if (isNS)writer = new StringWriter();
        for (int i = 0; i < formatElements.size(); i++) {
            FormatElement formatElement = (FormatElement) formatElements.elementAt(i);
            String dataName = formatElement.getDataName();

            //try to get internal data element
            DataElement dataElement = null;
            if (dataName != null) {
                dataElement = inDataSource.getElement(dataName);
            }

            //collection formats decorate their own result
            if (formatElement instanceof KeyedCollectionFormat
                || formatElement instanceof IndexedCollectionFormat) {
                Object result = formatElement.format(dataName != null ? dataElement : inDataSource, outDataSource);
                if (isNS){
                    writer.write((String) result);
                }
            } else {
                Object result = formatElement.format(dataElement, outDataSource);
                if (isNS)writer.write(formatElement.addDecoration((String) result));
            }
        }

        if (isNS) {
            String destStr = writer.toString();
            //process decoration
            destStr = addDecoration(destStr);
            return destStr;
        } else
            return outDataSource;
    }
    /**
     * get Elements of this KeyCollectionFormat Object.
     * @return java.util.Vector
     */
    public Vector getFormatElements() {
        return formatElements;
    }

    /**
    Builds an (enhanced) XML representation of this format.
    Extend to handle the format elements vector.
    @return The String of the XML expression.
     */
    public String toString() {
        // Builds the XML text recursively; each nested child adds its own indentation from the
        // shared tabCount.
        String tmp = "";
        for (int j = 0; j < tabCount; j++)
            tmp += "\t";
        // The dataName attribute is written only when it is longer than one character: "ab" gives
        // <tag dataName = "ab">, while "a" gives a bare <tag>.
        if (getDataName() != null && getDataName().length() > 1) {
            tmp += "<" + tagName + " dataName = \"" + getDataName() + "\">\n";
        } else
            tmp += "<" + tagName + ">\n";
        FormatElement formatElement;
        // Children are indented one level deeper; tabCount is decremented afterwards so the
        // closing tag lines up with the opening one.
        tabCount++;
        for (int i = 0; i < formatElements.size(); i++) {
            formatElement = (FormatElement) formatElements.elementAt(i);
            tmp += formatElement.toString();
        }
        tabCount--;
        for (int j = 0; j < tabCount; j++)
            tmp += "	";
        tmp += "</" + tagName + ">\n";
        // Decorators are printed after the closing tag, not inside the element.
        tmp += getDecoratorString();
        return tmp;
    }
    /**
    Parses the source into the target data element, creating missing
    child elements on the way.
    @param inDataSource The source to parse.
    @param outDataSource The target object to save the parse result.
    @return The target data element.
     */
    public DataElement unformat(Object inDataSource, DataElement outDataSource)
        throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
        // Serialized input is not sliced; each child receives the whole source object.
        if (isSerialized() == true) {
            return unformatObjectSerial(inDataSource, outDataSource);
        }
        // In text mode the source must be a String; tmpString is never changed, and offset marks
        // where the current child's piece begins.
        String srcString = (String) inDataSource;
        String tmpString = srcString;
        FormatElement formatElement;
        int offset = 0;
        for (int i = 0; i < formatElements.size(); i++) {
            formatElement = (FormatElement) formatElements.elementAt(i);
            String dataName = formatElement.getDataName();
            String fmtContent=null;
            // preUndecoration returns the end position of this child's piece from offset onward,
            // or -1 when no end can be found.
            int fmtContentOff=formatElement.preUndecoration(tmpString,offset,tmpString.length());
            if(fmtContentOff == -1){
            	//表示没有判断结束符真个剩下的均都应放入当前的formatElement去unformat
            	fmtContent=tmpString.substring(offset);
            	// With no end found, the child receives everything from offset on. For example,
            	// with a 10-character source and offset 4 it gets 6 characters, and offset then
            	// moves to 10.
            	fmtContentOff=tmpString.length();
            }else{
            	//去掉所有Decoration，去掉后，可能把多出的内容也去掉了
                fmtContent=formatElement.undecoration(tmpString,offset,fmtContentOff);
            }
            //(1)常规的KeyedCollectionFormat
            if (formatElement instanceof KeyedCollectionFormat){
                if (dataName != null) {
                	DataElement dataElement = null;
                    try{
                        // Lookup failures of any kind are swallowed, so an element that cannot be
                        // found is treated as absent and created below.
                        dataElement = ((KeyedCompoundedElement) outDataSource).getElement(dataName);
                    }catch(Exception e){}
                    //create and add the element if missing
                    if(dataElement==null){
                        // A missing keyed child is created as a KeyedCollection named by dataName
                        // and added to the target. A failed add is ignored, and the new collection
                        // is still used as the parse target.
                        KeyedCollection kc = new KeyedCollection();
                        kc.setName(dataName);
                        try{
                            ((KeyedCompoundedElement) outDataSource).addElement(kc);
                        }catch(CTEInvalidParameterException ce){}
                        dataElement = kc;
                    }             
                    formatElement.unformat(fmtContent, dataElement);
                } else {
                	// A nested keyed format without a dataName writes its fields straight into
                	// this format's target.
                	formatElement.unformat(fmtContent, outDataSource);
                }
            }
            //(2)嵌套的IndexedCollectionFormat
            else if (formatElement instanceof IndexedCollectionFormat){
                	if (dataName != null) {
                    DataElement dataElement = null;
                    try{
                        dataElement = ((KeyedCompoundedElement) outDataSource).getElement(dataName);
                    }catch(Exception e){}

                    //create and add the element if missing
                    if(dataElement==null){
                        IndexedCollection kc = new IndexedCollection();
                        kc.setName(dataName);
                        try{
                            ((KeyedCompoundedElement) outDataSource).addElement(kc);
                        }catch(CTEInvalidParameterException ce){}
                        dataElement = kc;
                    }
                    // When getICollTimesField returns a field name for this collection, that
                    // field's value is copied onto the collection before it is parsed. The value
                    // is read from outDataSource, so the field must already exist there, for
                    // example filled by an earlier child in this loop.
                    String multiField=getICollTimesField(dataElement.getName());
                    if(multiField!=null)
                        dataElement.setValue(((CompoundedElement)outDataSource).getValueAt(multiField));
                    formatElement.unformat(fmtContent, dataElement);
                } else {
                	formatElement.unformat(fmtContent, outDataSource);
                }
            }
            //(3)嵌套的普通FormatElement
            //(4)正常的普通FormatElement
            else{
                //create a new DataElement
                DataElement dataElement=null;
                // Plain children get a created DataElement; with no dataName, dataElement stays
                // null and the child parses into null.
                if (dataName != null) {
                    try{
                        dataElement = ((KeyedCompoundedElement) outDataSource).getElement(dataName);
                    }catch(Exception e){}
                    //create and add the element if missing
                    if(dataElement==null){
                        DataElement de = new DataElement();
                        de.setName(dataName);
                        try{
                            ((KeyedCompoundedElement) outDataSource).addElement(de);
                        }catch(CTEInvalidParameterException ce){}
                        dataElement = de;
                    }
                }
                formatElement.unformat(fmtContent,dataElement);
            }
            // The next child starts where this child's piece ended.
            offset=fmtContentOff;
        }
        return outDataSource;
    }
	/**
	 * Serialized variant with the same find-or-create logic for targets, but with no slicing or
	 * offset tracking: every child is handed the same inDataSource.
	 */
	private DataElement unformatObjectSerial(Object inDataSource, DataElement outDataSource) throws CTEObjectExistException, CTEObjectNotFoundException, CTEInvalidRequestException, CTEBizRuleException {
		 for (int i = 0; i < formatElements.size(); i++){
            FormatElement formatElement = (FormatElement) formatElements.elementAt(i);
            String dataName = formatElement.getDataName();

            //(1)，(2)创建KeyedCollection或是IndexedCollection
            if (formatElement instanceof KeyedCollectionFormat){
                if (dataName != null) {
                	DataElement dataElement = null;
                    try{
                        dataElement = ((KeyedCompoundedElement) outDataSource).getElement(dataName);
                    }catch(Exception e){}
                    if(dataElement==null){
                        KeyedCollection kc = new KeyedCollection();
                        kc.setName(dataName);
                        try{
                            ((KeyedCompoundedElement) outDataSource).addElement(kc);
                        }catch(Exception ce){}
                        dataElement = kc;
                    }             
                    formatElement.unformat(inDataSource, dataElement);
                } else {
                	formatElement.unformat(inDataSource, outDataSource);
                }
            }else if (formatElement instanceof IndexedCollectionFormat){
                    if (dataName != null) {
                    DataElement dataElement = null;
                    try{
                        dataElement = ((KeyedCompoundedElement) outDataSource).getElement(dataName);
                    }catch(Exception e){}
                    if(dataElement==null){
                        IndexedCollection kc = new IndexedCollection();
                        kc.setName(dataName);
                        try{
                            ((KeyedCompoundedElement) outDataSource).addElement(kc);
                        }catch(CTEInvalidParameterException ce){}
                        dataElement = kc;
                    }
                    formatElement.unformat(inDataSource, dataElement);
                } else {
                	formatElement.unformat(inDataSource, outDataSource);
                }
            }
            //(3),(4)创建普通的DataElement
            else{
                DataElement dataElement=null;
                if (dataName != null) {
                    try{
                        dataElement = ((KeyedCompoundedElement) outDataSource).getElement(dataName);
                    }catch(Exception e){}
                    if(dataElement==null){
                        DataElement de = new DataElement();
                        de.setName(dataName);
                        try{
                            ((KeyedCompoundedElement) outDataSource).addElement(de);
                        }catch(CTEInvalidParameterException ce){}
                        dataElement = de;
                    }
                }
                formatElement.unformat(inDataSource,dataElement);
            }
        }
        return outDataSource;
    }
    /**
     * 
     * @param dataName java.lang.String
     * @return FormatElement
     */
    public FormatElement getFormatElement(String dataName){
        // Linear search returning the first child whose dataName equals the argument; children
        // without a dataName never match, and null is returned when none match.
        FormatElement de = null;
        for(int i=0;i<formatElements.size();i++){
            de = (FormatElement)formatElements.get(i);
            if(de.getDataName() != null && de.getDataName().equals(dataName))
                return de;
        }
        return null;
    }

	/**
	 * Each child resolves its own target in the context and returns the offset just past what it
	 * consumed. For example, starting at 0, a child that reads 8 bytes returns 8, and the next
	 * child starts at 8.
	 */
	public int unformat(byte[] inDataSource, int offset, Context outDataSource) throws CTEObjectExistException, CTEObjectNotFoundException, CTEInvalidRequestException, CTEBizRuleException {
         for (int i = 0; i < formatElements.size(); i++){
            FormatElement formatElement = (FormatElement) formatElements.elementAt(i);
            DataElement dataElement=formatElement.getDataElement(outDataSource);
            String multiField=getICollTimesField(dataElement.getName());
            if(multiField!=null)
                dataElement.setValue(((Context)outDataSource).getValueAt(multiField));
               offset=formatElement.unformat(inDataSource,offset,dataElement);
        }
        return offset;
    }
	/**
	 * String counterpart of the byte[] context overload: the same per-child target lookup and
	 * offset threading.
	 */
	public int unformat(String inDataSource, int offset, Context outDataSource) throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
		for (int i = 0; i < formatElements.size(); i++){
			FormatElement formatElement = (FormatElement) formatElements.elementAt(i);
            DataElement dataElement = formatElement.getDataElement(outDataSource);
        	String multiField = getICollTimesField(dataElement.getName());
            if(multiField!=null)
                dataElement.setValue(((Context)outDataSource).getValueAt(multiField));
            offset=formatElement.unformat(inDataSource,offset,dataElement);
        }
        return offset;
	}
	/**
	 * Same as the byte[] context overload, but the field value is read from a CompoundedElement
	 * parent instead of a Context.
	 */
	public int unformat(byte[] inDataSource, int offset, DataElement outDataSource) throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
         for (int i = 0; i < formatElements.size(); i++){
            FormatElement formatElement = (FormatElement) formatElements.elementAt(i);
            DataElement dataElement=formatElement.getDataElement(outDataSource);
            String multiField=getICollTimesField(dataElement.getName());
            if(multiField!=null)
                dataElement.setValue(((CompoundedElement)outDataSource).getValueAt(multiField));
               offset=formatElement.unformat(inDataSource,offset,dataElement);
        }
        return offset;
	}
	public int unformat(String inDataSource, int offset, DataElement outDataSource) throws CTEObjectNotFoundException, CTEInvalidRequestException, CTEObjectExistException, CTEBizRuleException {
        for (int i = 0; i < formatElements.size(); i++){
            FormatElement formatElement = (FormatElement) formatElements.elementAt(i);
            DataElement dataElement=formatElement.getDataElement(outDataSource);
            // Composite children parse themselves from the shared string and return their own end
            // offset; plain children are sliced as in unformat(Object, DataElement).
            if(dataElement instanceof KeyedCompoundedElement || dataElement instanceof IndexedCompoundedElement){
                String multiField=getICollTimesField(dataElement.getName());
                if(multiField!=null)
                    dataElement.setValue(((CompoundedElement)outDataSource).getValueAt(multiField));
                offset=formatElement.unformat(inDataSource,offset,dataElement);
            }else{
                String realSrc=null;
                // With no end found, the plain child receives the rest of the string and the
                // offset jumps to the end of the input.
                int fmtContentOff=formatElement.preUndecoration(inDataSource,offset,inDataSource.length());
                if(fmtContentOff == -1){
              //表示没有判断结束符真个剩下的均都应放入当前的formatElement去unformat
                	fmtContentOff=inDataSource.length();
                    formatElement.unformat(inDataSource.substring(offset), dataElement);
                }else{
                    try{
                    	//去掉所有Decoration，去掉后，可能把多出的内容也去掉了
                        realSrc=formatElement.undecoration(inDataSource,offset,fmtContentOff);
                        formatElement.unformat(realSrc,dataElement);
                    }catch(Throwable e){
                        System.out.println("Content:"+inDataSource+" "+offset+" "+fmtContentOff);
                        System.out.println("fmtElement:"+formatElement.toString());
                        throw e;
                    }
                }
                // The next child resumes where this child's piece ended.
                offset = fmtContentOff;				
            }
        }
        return offset;	
	}
	/**
	 * Writes the children one after another into the byte array, each starting at the offset
	 * returned by the previous one; the final offset is returned.
	 */
	public int format(Context inDataSource, byte[] outDataSource, int offset) throws CTEObjectExistException, CTEObjectNotFoundException, CTEBizRuleException {
        for (int i = 0; i < formatElements.size(); i++) {
            FormatElement formatElement = (FormatElement) formatElements.elementAt(i);
            DataElement dataElement = formatElement.getDataElement(inDataSource);
            offset=formatElement.format(dataElement,outDataSource,offset);
        }
        return offset;
    }
	/**
	 * Same offset chaining as the Context version, with each child resolving its data from a
	 * DataElement parent.
	 */
	public int format(DataElement inDataSource, byte[] outDataSource, int offset) throws CTEObjectNotFoundException, CTEObjectExistException, CTEBizRuleException {
        for (int i = 0; i < formatElements.size(); i++) {
            FormatElement formatElement = (FormatElement) formatElements.elementAt(i);
            DataElement dataElement = formatElement.getDataElement(inDataSource);
            offset=formatElement.format(dataElement,outDataSource,offset);
        }
        return offset;
	}
	/**
	 * StringBuffer counterpart of the byte[] context overload: the same per-child lookup and
	 * offset threading.
	 */
	public int format(Context inDataSource, StringBuffer outDataSource, int offset) throws CTEObjectExistException, CTEObjectNotFoundException, CTEBizRuleException {
        for (int i = 0; i < formatElements.size(); i++) {
            FormatElement formatElement = (FormatElement) formatElements.elementAt(i);
            DataElement dataElement = formatElement.getDataElement(inDataSource);
            offset=formatElement.format(dataElement,outDataSource,offset);
        }
        return offset;
	}
	public int format(DataElement inDataSource, StringBuffer outDataSource, int offset) throws CTEObjectNotFoundException, CTEObjectExistException, CTEBizRuleException {
		// Children write into a local buffer so that this format's decoration can wrap their
		// combined text before anything reaches outDataSource.
		int ofs = 0;
		StringBuffer sb = new StringBuffer();
        for (int i = 0; i < formatElements.size(); i++) {
            FormatElement formatElement = (FormatElement) formatElements.elementAt(i);
            DataElement dataElement = formatElement.getDataElement(inDataSource);
            if(dataElement instanceof KeyedCompoundedElement || dataElement instanceof IndexedCompoundedElement){
                ofs=formatElement.format(dataElement,sb,ofs);
            }else{
                // Plain children are formatted with a null output object, and the cast expects
                // them to return a String; each child's own decoration is then added.
                Object o1=formatElement.format(dataElement,null);
                String str = (String)o1;
                str = formatElement.addDecoration(str);
                sb.append(str);
                ofs += str.length();
            }
        }
        String str = sb.toString();
        // The returned offset grows by the decorated length. For example, with an incoming offset
        // of 5, children giving "AB" and "CDE", and no extra decoration, "ABCDE" is appended and
        // 10 is returned.
        str = addDecoration(str);
        offset += str.length();
        outDataSource.append(str);
        return offset;
	}
	/**
	 * 关于取元素
	 * @param context com.obmerex.cte.base.Context
	 */
	public DataElement getDataElement(Context context)throws CTEObjectNotFoundException {
		// Called by the parent loops above when a child is itself a KeyedCollectionFormat; a
		// missing dataName is a configuration error and raises IllegalArgumentException.
		String dataElementName = getDataName();
		if (dataElementName == null){
        	throw new IllegalArgumentException("format Element ["+getName()+"]'s dataName paramater not set!");
        }   
        DataElement dataElement = null;                
        try{                           
        	dataElement = context.getElementAt(dataElementName);
        }catch(CTEObjectNotFoundException e){}                   
        // If the context has no such element, a new KeyedCollection with that name is added. A
        // failed add is ignored, and the new, possibly unattached, collection is returned anyway.
        if (dataElement == null) {                        
            dataElement = new KeyedCollection();
            dataElement.setName(dataElementName);
            try {
                context.addElement(dataElement);
            } catch(CTEException ce) {}
        }
        return dataElement;
	}

	/**
	 * The parent is searched only when it is a KeyedCollection. For any other parent, de stays
	 * null, and a new KeyedCollection is created and added through addElement, with failures
	 * ignored.
	 */
	public DataElement getDataElement(DataElement dataElement) {
		String dataElementName = getDataName();
		if (dataElementName == null){
        	throw new IllegalArgumentException("format Element ["+getName()+"]'s dataName paramater not set!");
        }   
        DataElement de = null;                
        try{ 
            if(dataElement instanceof KeyedCollection)                          
            	de = ((KeyedCompoundedElement) dataElement).getElement(dataElementName);
        }catch(CTEObjectNotFoundException e){}                   
        if (de == null) {                        
            de = new KeyedCollection();
            de.setName(dataElementName);
            try{
                dataElement.addElement(de);
            }catch(Exception e){}
        }
        return de;		
	}
}
