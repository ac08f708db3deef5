package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.io.StringWriter;

/**
 * The format iterates a data record's components and formats them individually. <br>
 * Pay attention to the optimized format's binding with data record. A merge of all
 * referenced elements' formats should be specified to optimize transmission
 * throughput. 
 * RecordFormat in CTE indicates parts of the actionflow formatted stream.<br>
 *
 */
public class RecordFormat extends KeyedCollectionFormat {

	public RecordFormat() {
		super();
	}
/**
 * RecordFormat constructor comment.
 */
public RecordFormat(String name) {
	super();
	setName(name);
}
public Object format(Context context, Object outDataSource) 
	throws CTEObjectNotFoundException, CTEObjectExistException, CTEBizRuleException {
		return formatContext(context, outDataSource);
}
/**
 * Basis for "format" function family, iterate through the context to format each element.<br>
 * necessary exception might be raised when process of get/set value are executed.
 * @param context to be iterated and formatted
 * @return Object to be written to outgoing stream, with a certain class cast
 */
public Object formatContext(Context context, Object outDataSource) 
	throws CTEObjectNotFoundException, CTEObjectExistException, CTEBizRuleException {
	// When serialized, children write into outDataSource and that same object is returned.
	// Otherwise a string is built and returned.
	boolean isNS = !isSerialized();	
	//if byte stream is NOT serialized
	StringWriter writer = null;
	if (isNS) {		
		//initialize the string writer
		writer = new StringWriter();
	}

	for (int i = 0; i < formatElements.size(); i++) {
		//format its children one by one
		FormatElement formatElement;
		formatElement = (FormatElement) formatElements.elementAt(i);
		DataElement element = null;
		//if the assigned datafield exists in context, get it out
		String dataName = formatElement.getDataName();
		if (dataName != null) {	
			element = context.getElementAt(dataName);
		}
		// Collection formats receive the named element, or the whole keyed collection when no data
		// name is set. Other formats receive null in that case.
		if (formatElement instanceof KeyedCollectionFormat || formatElement instanceof IndexedCollectionFormat) {
			//format the compounded elements			
			Object tmp = formatElement.format(dataName != null ? element : context.getKeyedDataCollection(), outDataSource);
			//if byte stream is NOT serialized
			if (isNS) {	
				// Collection results are written as returned. Only non-collection results get
				// addDecoration in this loop.
				writer.write((String)tmp);
			}
		} else {			
			//format the content of data_element and convert it to a string buffer
			Object tmp = formatElement.format(element, outDataSource);
			//if byte stream is NOT serialized
			if (isNS) {		
				//decorate the format string & write to outgoing stream
				writer.write(formatElement.addDecoration((String)tmp));
			}	
		}
	}
	
	//if byte stream is NOT serialized
	if (isNS) {		
		// The joined string gets this record's own decoration once more, outside its children's.
		String tmp = writer.toString();
		//addDecoration for the underneath elements and other decorations, also 
		//constants might be added at this instance. Pay attention!
		return addDecoration(tmp);
	} else {
		return outDataSource;
	}
}
/**
 * Delegates to unformatContext.
 */
public DataElement unformat(Object dataSource, Context context) 
	throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
	return unformatContext(dataSource, context);
}
/**
 * Extract data from input byte-stream to context
 * @param dataSourceObject byte stream from which needed data are to be extracted
 * @param context in which formatted data should be set
 */
public DataElement unformatContext(Object dataSourceObject, Context context) 
	throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
	if (isSerialized()) {
		return unformatCtxObjectSerial(dataSourceObject, context);
	}		
	// Unless serialized, the source must be a String, or the cast throws ClassCastException.
	String dataSource = (String)dataSourceObject;
	String tmpString = dataSource;
	int offset = 0;
	
	DataElement dataElement = context.getKeyedDataCollection();
	for (int i = 0; i < formatElements.size(); i++) {
		FormatElement formatElement;
		formatElement = (FormatElement) formatElements.elementAt(i);
		String dataName = formatElement.getDataName();
		
		// Returns where this element's content ends, searching from offset, or -1 when it has no
		// end marker.
		int fmtContentOff = formatElement.preUndecoration(tmpString, offset, tmpString.length());

		String extractedData;
		if (fmtContentOff == -1) {
			// -1 gives this element the rest of the string. Offset then moves to the end, so later
			// elements see an empty range.
			fmtContentOff = tmpString.length();
			extractedData = tmpString.substring(offset);
		} else {
			//extract the content
			extractedData = formatElement.undecoration(tmpString, offset, fmtContentOff);
		}
		if (formatElement instanceof KeyedCollectionFormat)  {
			if (dataName != null) {
				DataElement element = null;
				// Any lookup exception is treated as not found and reported by the null check
				// below.
				try {
					element = context.getElementAt(dataName);
				} catch (Exception e) { ; }
				if (element == null) {
					throw new CTEObjectNotFoundException("Data Element [" + dataName + "] not found in context[" + context.getName() + "]!");
				}
				formatElement.unformat(extractedData, element);
			}
			else formatElement.unformat(extractedData, dataElement);	
		} else if (formatElement instanceof IndexedCollectionFormat)  {
			if (dataName != null) {//proceed one by one
				DataElement element = null;
				try {
					element = context.getElementAt(dataName);
				} catch (Exception e) { ; }				
				if (element == null) {
					throw new CTEObjectNotFoundException("Data Element [" + dataName + "] not found in context[" + context.getName() + "]!");
				}
				// If a times field is set for this collection, its current context value is copied
				// into the element before unformatting. The field must therefore already hold its
				// value, for example from an element earlier in this list.
				String instr = getICollTimesField(element.getName());
				if (instr != null) {
					element.setValue(context.getValueAt(instr));
				}
				formatElement.unformat(extractedData, element);
			}
			else formatElement.unformat(extractedData, dataElement);	
		} else {		
			DataElement element = null;
			//if the assigned datafield exists in context, get it out
			if (dataName != null) {
				try {
					element = context.getElementAt(dataName);
				} catch (Exception e) { ; }
				if (element == null)
					throw new CTEObjectNotFoundException("Data Element [" + dataName + "] not found in context[" + context.getName() + "]!");
			}
			//each Element has its own unformatDataElment method, place the data into formatElement
			formatElement.unformat(extractedData, element);
		}
		// The next element starts where this one's content ended. For example, content ending at 8
		// means the next element scans from 8.
		offset = fmtContentOff;
	}
	// Returns the context's keyed collection, not the individual elements filled in.
	return dataElement;
}

/**
 * Unformats a serialized object source into the context.
 */
private DataElement unformatCtxObjectSerial(Object dataSourceObject, Context context) 
	throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
	// Serialized path: every element gets the whole source object, and no offsets are tracked
	// here.
	DataElement dataElement = context.getKeyedDataCollection();
	for (int i = 0; i < formatElements.size(); i++) {
		FormatElement formatElement;
		formatElement = (FormatElement) formatElements.elementAt(i);
		String dataName = formatElement.getDataName();
		
		if (formatElement instanceof KeyedCollectionFormat)  {
			if (dataName != null) {
				DataElement element = null;
				try {
					element = context.getElementAt(dataName);
				} catch (Exception e) { ; }
				if (element == null) {
					throw new CTEObjectNotFoundException("Data Element [" + dataName + "] not found in context[" + context.getName() + "]!");
				}
				formatElement.unformat(dataSourceObject, element);
			}
			else formatElement.unformat(dataSourceObject, dataElement);	
		} else if (formatElement instanceof IndexedCollectionFormat)  {
			if (dataName != null) {//proceed one by one
				DataElement element = null;
				try {
					element = context.getElementAt(dataName);
				} catch (Exception e) { ; }				
				if (element == null) {
					throw new CTEObjectNotFoundException("Data Element [" + dataName + "] not found in context[" + context.getName() + "]!");
				}
				formatElement.unformat(dataSourceObject, element);
			}
			else formatElement.unformat(dataSourceObject, dataElement);	
		} else {		
			DataElement element = null;
			//if the assigned datafield exists in context, get it out
			if (dataName != null) {
				try {
					element = context.getElementAt(dataName);
				} catch (Exception e) { ; }
				if (element == null)
					throw new CTEObjectNotFoundException("Data Element [" + dataName + "] not found in context[" + context.getName() + "]!");
			}
			//each Element has its own unformatDataElment method, place the data into formatElement
			formatElement.unformat(dataSourceObject, element);
		}
	}
	return dataElement;
}
}
