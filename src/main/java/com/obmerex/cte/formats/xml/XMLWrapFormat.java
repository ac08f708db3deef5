package com.obmerex.cte.formats.xml;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectExistException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.DataElementFormat;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.IndexedCollectionFormat;
import com.obmerex.cte.base.IndexedCompoundedElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.KeyedCollectionFormat;
import com.obmerex.cte.base.KeyedCompoundedElement;
import com.obmerex.cte.base.RecordFormat;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** 
* This class extends RecordFormat class. It is the key class of supporting XML 
* standard in CTE. This class allows to exchange all possible complex data, which 
* are typically represented from complex collections or a complicated collection, 
* to the universal standard XML format. So this class can be used not only to 
* wrap simple XML-like strings of a recore, but also to wrap parts or sections 
* from data templates designed.
*/
public class XMLWrapFormat extends RecordFormat implements XMLTag {
	//Define the element type as a Constant or Field or KeyedColltion or IndexedCollection ...
	private static final String FIELD = "field";
	private static final String KEYEDCOLLECTION = "kColl";
	private static final String INDEXEDCOLLECTION = "iColl";
	private static final String CONST = "const";
	//Define the character string as the starting string of any dataType attribute of any XML-like tags
	private static final String TYPE = " dataType=";
	private static final String DEFAULTNAME = "UnNamed";

	
	//if it is true, then the opening tags of formatted elements carry a dataType attribute
	//and tags are searched with a following space when unformatting. Otherwise, the
	//dataType attribute is not written.
	protected String includeDataType = "false";

	//If it is true, then elements without tagName and dataName are wrapped in an "UnNamed" tag.
	//Otherwise, such elements are written without a wrapping tag.
	protected String unNamed = "true";

	//xmlTagName represents an XML tag (element) that will be wrapped out.
	private String xmlTagName;
	
	//if false, unformatting stops without touching the data when the wrapped content is blank
	protected boolean blankEmptyData = false;
	/**
	 * @return	unNamed value, "true" means elements without tagName and dataName are wrapped
	 * in an "UnNamed" tag, otherwise they are written without a wrapping tag
	 */
	public String getUnNamed() {
		return unNamed;
	}
	
	/**
	 * @return	includeDataType value, "true" means DataType of the tag (element) will be included while
	 * formatting; Otherwise, DataType will not be included int the formatting result.
	 */
	public boolean isIncludeDataType() {
		if(getIncludeDataType().equals("true"))	return true;
		return false;
	}

	/**
	 * @return	true if elements without tagName and dataName are wrapped in an "UnNamed" tag,
	 * otherwise false
	 */
	public boolean isUnNamed() {
		if(getUnNamed().equals("true"))	return true;
		return false;
	}	
	
	/** 
	* Get the includeDataType value
	* @return	DataType of the tag (element), can be "true" or "false". The default value of includeDataType 
	* is "false".
	*/
	public String getIncludeDataType() {
		return includeDataType;
	}	

	/** 
	* Setmethod for the attribute includeDataType
	* @param aString DataType of the tag (element), "true" or "yes" switch it on; others 
	* are all translated to "false". 
	*/
	public void setIncludeDataType(String aString) {
		if (aString.equals("true") || aString.equals("yes"))
			this.includeDataType="true";
		else
			this.includeDataType="false";		
	}

	/**
	 * Set method for "unNamed" attribute,
	 * if set it to true or yes (ignoring case), elements without tagName and dataName are
	 * wrapped in an "UnNamed" tag, otherwise they are written without a wrapping tag
	 * @param newUnNamed
	 */
	public void setUnNamed(String newUnNamed) {
		
		if (newUnNamed.equalsIgnoreCase("true") || newUnNamed.equalsIgnoreCase("yes"))
			this.unNamed= "true";
		else
			this.unNamed= "false";					
	}
	
	public XMLWrapFormat() {
		unNamed = "false";
	}	

	public XMLWrapFormat(String aName) throws IOException {
		super(aName);
		unNamed = "false";
	}	
	
	//post tag in XML style
	private String getPostTag(String name){
		return new StringBuffer("</").append(name).append(">").toString();
	}
	
	//pre tag in XML style with DataType
	private String getPreTag(String name,String type){
		return new StringBuffer("<").append(name).append(TYPE).append(type).append(">").toString();
	}

	//pre tag in XML style 
	private String getPreTag(String name){
		return new StringBuffer("<").append(name).append(">").toString();
	}

	private void setBlankEmptyData(String nodeValue) {
        if (nodeValue.equalsIgnoreCase("true") || nodeValue.equalsIgnoreCase("yes")){
      	  blankEmptyData = true;
        }else{
      	  blankEmptyData = false;
        }
	}
	
	private boolean isBlankEmptyData() {
	      return this.blankEmptyData;
	}		
	//This method applies a formatting process of the various data in the Data structure,
	//which is represented through a KeyedCollection to the XML format strings. That is
	//this method converts the Data elements embodied in the aDataelement to XML format 
	//strings within the buffer, through the aDataelement, aFormatelement, and buffer objects.
	//Exceptions raised while formatting the content are ignored.
	public void formatAsXML(DataElement aDataelement, FormatElement aFormatelement, StringBuffer buffer){
		if((aDataelement==null||aDataelement.getValue()==null||((String)aDataelement.getValue()).length()==0)&&!(aFormatelement instanceof KeyedCollectionFormat)&&!(aFormatelement instanceof IndexedCollectionFormat))
			return;
		StringBuffer stringbuffer = buffer;
		String aName = null;
		boolean wrapTag = false;
		try {
			aName = ((XMLTag)aFormatelement).getXMLTagName();
			if (aName == null || aName.equals("*")) {
				aName = aDataelement.getName();
			}
		}
		catch (Exception e) {
			aName = aDataelement.getName();
		}
		if ((aName != null) && (aName != "")) {
			wrapTag = true;
		}
		else {
			aName = DEFAULTNAME;
			if (isUnNamed())	wrapTag = true;
		}

		if (wrapTag) {
			if (isIncludeDataType()) {
				stringbuffer.append(getPreTag(aName, getType(aFormatelement)));
			}
			else {
				stringbuffer.append(getPreTag(aName));
			}
		}
		try {
			if (aFormatelement instanceof XMLTagFormat)
				stringbuffer.append(aFormatelement.addDecoration(((XMLTagFormat)aFormatelement).getValue(aDataelement)));
			else if (aDataelement instanceof DataField)
				stringbuffer.append(aFormatelement.format(aDataelement));
			else if (aDataelement instanceof KeyedCompoundedElement) {
				for (int i = 0; i < ((KeyedCollectionFormat)aFormatelement).getFormatElements().size(); i++) {
					FormatElement formatelement = (FormatElement)((KeyedCollectionFormat)aFormatelement).getFormatElements().elementAt(i);
					DataElement dataelement = ((KeyedCollection)aDataelement).getElementAt(formatelement.getDataName());
					formatAsXML(dataelement, formatelement, stringbuffer);
				}
			}
			else if (aDataelement instanceof IndexedCompoundedElement) {
				FormatElement formatelement = ((IndexedCollectionFormat)aFormatelement).getFormatElement();
				int i = ((IndexedCollectionFormat)aFormatelement).getTimes((IndexedCompoundedElement)aDataelement);
				if (i == -1)
					i = ((IndexedCollection)aDataelement).getElements().size();
				for (int j = 0; j < i; j++) {
					DataElement dataelement = ((IndexedCollection)aDataelement).getElementAt(j);
					formatAsXML(dataelement, formatelement, stringbuffer);
				}
			}
		}
		catch (Exception e) {}

		if (wrapTag) {
			stringbuffer.append(getPostTag(aName));
		}			
	}
	//get the string content of TYPE, allowing KeyedCollectionFormat,
	//IndexedCollectionFormat, and DataElementFormat
	private String getType(FormatElement aFormatElement) {
		if (aFormatElement instanceof KeyedCollectionFormat)
			return KEYEDCOLLECTION;
		else if (aFormatElement instanceof IndexedCollectionFormat)
			return INDEXEDCOLLECTION;
		else if (aFormatElement instanceof DataElementFormat)
			return FIELD;
		return null;
	}
	//Extract the sub XML text of elements out of the whole XML text (following the 
	//order of their sub-formats)
	public void unformatXML(String aString, DataElement aDataElement, FormatElement aFormatElement) throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException{

		String tempString = aString;
		if (aFormatElement instanceof KeyedCollectionFormat) {
			KeyedCollectionFormat kCollFormat = (KeyedCollectionFormat)aFormatElement;
			for (int i = 0; i < kCollFormat.getFormatElements().size(); i++) {
				FormatElement aInnerFormatElement  = (FormatElement)kCollFormat.getFormatElements().elementAt(i);
				DataElement aInnerDataElement = aInnerFormatElement.getDataElement(aDataElement);
				String aName = null;
				try {
					aName = ((XMLTag)aInnerFormatElement).getXMLTagName();
					if (aName == null)	aName = aInnerDataElement.getName();
				}
				catch (Exception ee) {
					aName = aInnerDataElement.getName();
				}
				if ((aName == null) || (aName == ""))	aName = DEFAULTNAME;
				String[] extractedArray = extractElementEx(aName, tempString, aInnerDataElement);
				unformatXML(extractedArray[0], aInnerDataElement, aInnerFormatElement);
				tempString = extractedArray[1].trim();
			}
		} 
		else if (aFormatElement instanceof IndexedCollectionFormat) {
			IndexedCollectionFormat iCollFormat = (IndexedCollectionFormat)aFormatElement;
			IndexedCompoundedElement iColl = (IndexedCollection)aDataElement;
			if (iCollFormat.getTimes(iColl) != -1) {
				for (int i = 0; i < iCollFormat.getTimes(iColl); i++) {
					FormatElement aInnerFormatElement  = iCollFormat.getFormatElement();
					DataElement aInnerDataElement = iColl.getElementAt(i);
					String aName = null;
					try {
						aName = ((XMLTag)aInnerFormatElement).getXMLTagName();
						if (aName == null)	
							aName = aInnerDataElement.getName();
					}
					catch (Exception ee) {
						aName = aInnerDataElement.getName();
					}
					if ((aName == null) || (aName == ""))	aName = DEFAULTNAME;
					
					String[] extractedArray = extractElementEx(aName, tempString, aInnerDataElement);
					unformatXML(extractedArray[0], aInnerDataElement, aInnerFormatElement);
					tempString = extractedArray[1].trim();
				}
			}
			else {
				int i = 0;
				if (!iCollFormat.isAppend())		iColl.removeAll();
				while (tempString.length() != 0) {
					FormatElement aInnerFormatElement  = iCollFormat.getFormatElement();
					DataElement aInnerDataElement = null;
					if(!iCollFormat.isAppend() && iColl.size()  > i + 1){
						aInnerDataElement = iColl.getElementAt(i);
					}
					else if(aInnerFormatElement instanceof XMLWrapFormat){
						if(aInnerFormatElement.getDataName()!=null&&aInnerFormatElement.getDataName().length()>0){
							aInnerDataElement = aInnerFormatElement.getDataElement(iColl);	
						}else{
							aInnerDataElement = new KeyedCollection();
							iColl.addElement(aInnerDataElement);
						}
					}
					else{
						aInnerDataElement = aInnerFormatElement.getDataElement(iColl);	
					}

					
					String aName = null;
					try {		
						aName = ((XMLTag)aInnerFormatElement).getXMLTagName();
						if (aName == null)	aName = aInnerDataElement.getName();
					}
					catch (Exception ee) {
						aName = aInnerDataElement.getName();
					}
					if ((aName == null) || (aName == ""))	aName = DEFAULTNAME;

					String[] extractedArray = extractElementEx(aName, tempString, aInnerDataElement);
					if (extractedArray[0].trim().length() != 0){
						unformatXML(extractedArray[0], aInnerDataElement, aInnerFormatElement);
						tempString = extractedArray[1].trim();
					}
					else
						tempString = "";
					
					i++;
				}
			
				for(int j = iColl.size()-1; !iCollFormat.isAppend() && j > i; j--){
					iColl.removeElementAt(j);
				}
			}
		} 
		else if (aFormatElement instanceof XMLTagFormat) {
			aDataElement.setValue(tempString);
		} 
		else if (aFormatElement instanceof DataElementFormat) {
			aFormatElement.unformat(tempString, aDataElement);
		}
	}

	/**
	 * Extract xml element's content by the XML element name, and the aString should 
	 * be in the form of XML
	 * format&#58;&#60;elementName&#62;Content&#60;/elementName&#62;. 
	 * Note&#58; if element name is <b>*</b>, then extracts the first XML element, and its 
	 * dataElement will be set
	 * as the element name.
	 * @param elementName Specified element name. It cannot be null or empty.
	 * @param aString Xml format string
	 * @param dataElement The data element, which will be set to the element name if 
	 * element name is <b>*</b>
	 * @return An String array with two elements: the first element is the extracted XML content 
	 * except its name; the 
	 * second element is the remaining string with the extracted element removed.
	 */
	public String[] extractElementEx(String elementName, String aString, DataElement dataElement) {
		String[] blocks = new String[2];
		boolean dataNameAsTagName = false;
		String tempString = null;
		
		if (aString == null)
			tempString = "";
		else
			tempString = aString;
		
		int indexBeginBeginTag = -1;
		int indexEndBeginTag = -1;
		int indexBeginEndTag = -1;
		int indexEndEndTag = -1;
		int indexMediumTag = -1;

		//if elementName is *, then find the first tag name.
		if (elementName.equals("*")) {
			dataNameAsTagName = true;
			//begin of begin tag.
			indexBeginBeginTag = tempString.indexOf("<");
			//if beginBeginTag contains white space, get element name: 
			if(indexBeginBeginTag != -1){
				//if contains dataType?
				int elementNameEndBeging = -1;
				if(isIncludeDataType()){
					elementNameEndBeging = tempString.indexOf(" ",indexBeginBeginTag);
				}else{
					elementNameEndBeging = tempString.indexOf(">",indexBeginBeginTag);
				}
				elementName = tempString.substring(indexBeginBeginTag + 1,elementNameEndBeging);		
			}
		}

		//If not include data type, then tag=new StringBuffer("<").append(elementName).append(">");
		//else include data type, tag = new StringBuffer("<").append(elementName).append(" ");
		//in this case, we didn't re-make sure, we think it is XML format.
		if(isIncludeDataType()){
			indexBeginBeginTag = tempString.indexOf(new StringBuffer("<").append(elementName).append(" ").toString());
		}else{
			indexBeginBeginTag = tempString.indexOf(new StringBuffer("<").append(elementName).append(">").toString());
		}		
		
		//find close begin tag
		if (indexBeginBeginTag != -1)
			indexEndBeginTag = tempString.indexOf(">", indexBeginBeginTag);
		//find one yet begin tag between indexEndBeginTag and begin end tag
		if (indexEndBeginTag != -1)
			indexMediumTag = tempString.indexOf(new StringBuffer("<").append(elementName).append(">").toString(), indexEndBeginTag);
		//find next end tag after indexEndBeginTag
		if (indexEndBeginTag != -1)
			indexBeginEndTag = tempString.indexOf(new StringBuffer("</").append(elementName).append(">").toString(), indexEndBeginTag);
		//find end tag next of indexBeginEndTag
		if (indexBeginEndTag != -1)
			indexEndEndTag = tempString.indexOf(">", indexBeginEndTag);
		//if found, then construct StringBuffer blocks
		if (indexEndEndTag != -1) {
			blocks[0] = tempString.substring(indexEndBeginTag + 1, indexBeginEndTag);
			blocks[1] = new StringBuffer(String.valueOf(tempString.substring(0, indexBeginBeginTag))).append(tempString.substring(indexEndEndTag + 1)).toString();
			//If unfind one more pair begin and end tags, then invalid.
			if((indexMediumTag ==-1) || !(indexEndEndTag > indexMediumTag)){				
				if (dataNameAsTagName == true && dataElement != null)
					dataElement.setName(elementName);
			}else{
				throw new IllegalArgumentException("Invalid data detail: TagName [" + elementName + "] substring [" + tempString + "]");
			}
		}
		else {
			//yet not find a pair end tag
			blocks[0] = "";
			blocks[1] = tempString;
			if ((indexBeginBeginTag != -1) && (indexBeginEndTag == -1))
				throw new IllegalArgumentException("Invalid data detail: TagName [" + elementName + "] substring [" + tempString + "]");
		}
		
		return blocks;
	}

	/** 
	* This method implements the persistentFrom interface and specifies that
	* the specific persistent XMLWrapFormat will be read from the aNode object
	* in the parameter list. The attributes tagName, dataName, includeDataType,
	* unNamed and blankEmptyData of aNode are assigned to the corresponding
	* local fields; other attributes are ignored.
	*/
	public Object persistentFrom(Node aNode) throws CTEException {
		super.persistentFrom(aNode);
		setDataName(null);
		NamedNodeMap attrList = aNode.getAttributes();
		for (int i = 0; i < attrList.getLength(); i++) {
		  Node attrNode = attrList.item(i);
		  String nodeName = attrNode.getNodeName();
		  String nodeValue = attrNode.getNodeValue();
		  if (nodeName.equals("tagName")) {
			  this.setXMLTagName(nodeValue);
		  }
		  else if (nodeName.equals("dataName")) {
				setDataName(nodeValue);
		  }
		  else if (nodeName.equals("includeDataType")) {
				setIncludeDataType(nodeValue);
		  }				  
		  else if (nodeName.equals("unNamed")) {
			  this.setUnNamed(nodeValue);
		  }		  
		  else if (nodeName.equals("blankEmptyData")) {			  	  
			  setBlankEmptyData(nodeValue);
		  }	
		}
		return this;
	}
	
	public String toString() {
		
		String tmp="";
		for(int j = 0; j < tabCount; j++) 
				tmp += "\t";
		tmp += "<" + tagName + " tagName = \"" +getXMLTagName() + "\" dataName = " + "\"" + getDataName() + "\""+" includeDataType = " + "\"" + getIncludeDataType() + "\"" +" unNamed = " + "\"" + getUnNamed() + "\"" + ">"+"\n";
		tabCount++;

		for (int i=0; i< formatElements.size(); i++) {
			FormatElement	element = (FormatElement) formatElements.elementAt(i);
			tmp += element.toString();
		}
		
		tabCount--;
		for(int j = 0; j < tabCount; j++) 
				tmp += "\t"; 
		tmp += "</" + tagName + ">\n";
		tmp += getDecoratorString();
		return tmp;
		
	}	

// Methods related to XMLTag Format
    public String getXMLTagName() {
        return xmlTagName;
    }
    
    public void setXMLTagName(String aTagName) {
        xmlTagName = aTagName;
    }
	
	public int format(DataElement dataElement, StringBuffer content, int offset) throws CTEObjectExistException, CTEObjectNotFoundException, CTEBizRuleException {

		StringBuffer buffer = new StringBuffer();
		if(content != null && content instanceof StringBuffer)
			buffer = content;
		
		String aName = null;
		boolean wrapTag = false;
		aName = getXMLTagName();
		if (aName == null)	aName = getDataName();
		if ((aName != null) && (aName != "")) {
			wrapTag = true;
		}
		else {
			aName = DEFAULTNAME;
			if (isUnNamed())	wrapTag = true;
		}

		if (wrapTag) {
			buffer.append(getPreTag(aName));
		}
		for (int i = 0; i < this.getFormatElements().size(); i++) {
			FormatElement formatelement = (FormatElement)this.getFormatElements().elementAt(i);
			if(formatelement.isConstant()) {
				boolean wrapTag1 = false;
				String aName1 = null;
				try {
					aName1 = ((XMLTag)formatelement).getXMLTagName();
					if ((aName1 != null) && (aName1 != ""))		wrapTag1 = true;
				}
				catch (Exception e) {
					aName1 = DEFAULTNAME;
					if (isUnNamed())		wrapTag1 = true;
				}
				if (wrapTag1) {
					if (isIncludeDataType())
						buffer.append(getPreTag(aName1, CONST));
					else
						buffer.append(getPreTag(aName1));
				}
				if (formatelement instanceof XMLTag)
					buffer.append(((XMLTag)formatelement).getValue(null));
				else
					buffer.append(formatelement.format((DataElement)null));
				if (wrapTag1) {
					buffer.append(getPostTag(aName1));
				}
			}
			else if (formatelement instanceof XMLWrapFormat) {
				KeyedCompoundedElement kColl = (KeyedCompoundedElement)dataElement; 
				if(formatelement.getDataName()!=null && formatelement.getDataName().length()>0) 
					kColl = (KeyedCompoundedElement)formatelement.getDataElement(dataElement);
				((XMLWrapFormat)formatelement).format(kColl, buffer, buffer.length());
			} else {
				DataElement dataelement = formatelement.getDataElement(dataElement);	
				this.formatAsXML(dataelement, formatelement, buffer);
			}
		}		
			
		if (wrapTag) {
			buffer.append(getPostTag(aName));
		}

		return buffer.length();
	}	
	
	public int format(Context aContext, StringBuffer content, int offset) throws CTEObjectExistException, CTEObjectNotFoundException, CTEBizRuleException {
		StringBuffer buffer = new StringBuffer();
                if(content != null && content instanceof StringBuffer)
		        buffer = content;
		        
		String aName = null;
		boolean wrapTag = false;
		aName = getXMLTagName();
		if (aName == null)	aName = getDataName();
		if ((aName != null) && (aName != "")) {
			wrapTag = true;
		}
		else {
			aName = DEFAULTNAME;
			if (isUnNamed())	wrapTag = true;
		}

		if (wrapTag) {
			buffer.append(getPreTag(aName));
		}
		for (int i = 0; i < this.getFormatElements().size(); i++) {
			FormatElement formatelement = (FormatElement)this.getFormatElements().elementAt(i);
			if(formatelement.isConstant()) {
				boolean wrapTag1 = false;
				String aName1 = null;
				try {
					aName1 = ((XMLTag)formatelement).getXMLTagName();
					if ((aName1 != null) && (aName1 != ""))		wrapTag1 = true;
				}
				catch (Exception e) {
					aName1 = DEFAULTNAME;
					if (isUnNamed())		wrapTag1 = true;
				}
				if (wrapTag1) {
					if (isIncludeDataType())
						buffer.append(getPreTag(aName1, CONST));
					else
						buffer.append(getPreTag(aName1));
				}
				if (formatelement instanceof XMLTag)
					buffer.append(((XMLTag)formatelement).getValue(null));
				else
					buffer.append(formatelement.format((DataElement)null));
				if (wrapTag1) {
					buffer.append(getPostTag(aName1));
				}
			}
			else if (formatelement instanceof XMLWrapFormat) {
				if(formatelement.getDataName()!=null && formatelement.getDataName().length()>0) {
					((XMLWrapFormat)formatelement).format(aContext.getElementAt(formatelement.getDataName()),buffer, buffer.length());
				} else {
					((XMLWrapFormat)formatelement).format(aContext, buffer,buffer.length());
				}
			} else {
				DataElement dataelement = getDataElement(aContext, formatelement);
				this.formatAsXML(dataelement, formatelement, buffer);
			}
		}		
			
		if (wrapTag) {
			buffer.append(getPostTag(aName));
		}

		return buffer.length();		
	}

	public int unformat(String content, int offset, DataElement dataElement) throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
		
		String tempString = content.substring(offset);
		boolean wrapTag = false;
		String aName = getXMLTagName();
		if (aName == null)	aName = getDataName();
		if ((aName != null) && (aName != "")) {
			wrapTag = true;
		}
		else {
			aName = DEFAULTNAME;
			if (isUnNamed())	wrapTag = true;
		}
		if (wrapTag) {
			String[] extractedArray = extractElementEx(aName, tempString, null);
			tempString = extractedArray[0];
		}
		offset += tempString.length();
		
		//Create content of record so need return if content is blank
		if (!isBlankEmptyData() && tempString.trim().length() == 0)
			return offset;
		
		for (int i = 0; i < this.getFormatElements().size(); i++) {
			FormatElement formatelement = (FormatElement)this.getFormatElements().elementAt(i);
			if (!formatelement.isConstant()) {
				if (formatelement instanceof XMLWrapFormat) {
					//extract the nested wrapped element
					String nestedName = ((XMLTag)formatelement).getXMLTagName();
					if (nestedName == null)	nestedName = formatelement.getDataName();
					String[] extractedArray = extractElementEx (nestedName, tempString, null);
					KeyedCompoundedElement kColl = (KeyedCompoundedElement)dataElement; 
					if(formatelement.getDataName()!=null && formatelement.getDataName().length()>0) 
   						kColl = (KeyedCompoundedElement)formatelement.getDataElement(dataElement);
					String nestedPreTag = ((XMLWrapFormat)formatelement).isIncludeDataType() ? getPreTag(nestedName, KEYEDCOLLECTION) : getPreTag(nestedName);
					formatelement.unformat(nestedPreTag + extractedArray[0] + getPostTag(nestedName), 0, kColl);
					tempString = extractedArray[1];
				}
				else {
					DataElement dataelement = formatelement.getDataElement(dataElement);
					String aName1 = null;
					try {		
						aName1 = ((XMLTag)formatelement).getXMLTagName();
						if (aName1 == null)	aName1 = dataelement.getName();
					}
					catch (Exception ee) {
						aName1 = dataelement.getName();
					}
					if ((aName1 == null) || (aName1 == ""))	aName1 = DEFAULTNAME;

					String[] extractedArray = extractElementEx(aName1, tempString, dataelement);
					unformatXML(extractedArray[0], dataelement, formatelement);
					tempString = extractedArray[1];
				}
			}
		}
		return offset;		
	}
	
	public int unformat(String content, int offset, Context aContext) throws CTEObjectNotFoundException, CTEObjectExistException, CTEInvalidRequestException, CTEBizRuleException {
		
		String tempString = content.substring(offset);
		boolean wrapTag = false;
		String aName = getXMLTagName();
		if (aName == null)	aName = getDataName();
		if ((aName != null) && (aName != "")) {
			wrapTag = true;
		}
		else {
			aName = DEFAULTNAME;
			if (isUnNamed())	wrapTag = true;
		}
		if (wrapTag) {
			String[] extractedArray = extractElementEx(aName, tempString, null);
			tempString = extractedArray[0];
		}
		offset += tempString.length();
		
		//Create content of record so need return if content is blank
		if (!isBlankEmptyData() && tempString.trim().length() == 0)
			return offset;
		
		for (int i = 0; i < this.getFormatElements().size(); i++) {
			FormatElement formatelement = (FormatElement)this.getFormatElements().elementAt(i);
			if (!formatelement.isConstant()) {
				if (formatelement instanceof XMLWrapFormat) {
					//extract the nested wrapped element
					String nestedName = ((XMLTag)formatelement).getXMLTagName();
					if (nestedName == null)	nestedName = formatelement.getDataName();
					String[] extractedArray = extractElementEx (nestedName, tempString, null);
					String nestedPreTag = ((XMLWrapFormat)formatelement).isIncludeDataType() ? getPreTag(nestedName, KEYEDCOLLECTION) : getPreTag(nestedName);
					if(formatelement.getDataName()!=null && formatelement.getDataName().length()>0) 
   						formatelement.unformat(nestedPreTag + extractedArray[0] + getPostTag(nestedName), 0, aContext.getElementAt(formatelement.getDataName()));
					else
						formatelement.unformat(nestedPreTag + extractedArray[0] + getPostTag(nestedName), 0, aContext);
					tempString = extractedArray[1];
				}
				else {
					DataElement dataelement = getDataElement(aContext, formatelement);
					String aName1 = null;
					try {		
						aName1 = ((XMLTag)formatelement).getXMLTagName();
						if (aName1 == null)	aName1 = dataelement.getName();
					}
					catch (Exception ee) {
						aName1 = dataelement.getName();
					}
					if ((aName1 == null) || (aName1 == ""))	aName1 = DEFAULTNAME;

					String[] extractedArray = extractElementEx(aName1, tempString, dataelement);
					unformatXML(extractedArray[0], dataelement, formatelement);
					tempString = extractedArray[1];
				}
			}
		}
		return offset;		
	}	
	
	public String getValue(DataElement dataElement) {
		return null;
	}
	
	/**
	 * Returns the DataElement object referred by the format element's dataName
	 * @param context the Context to look the data element up in
	 * @param aFormat the FormatElement object
	 * @return the DataElement object referred by the format element
	 */
	public DataElement getDataElement(Context context, FormatElement aFormat) throws CTEObjectExistException {
		
		String dataElementName = aFormat.getDataName();
		if(dataElementName == null)
			throw new IllegalArgumentException("format Element [" + getName() + "]'s dataName paramater not set!");
		DataElement dataElement = null;
		try{
			dataElement = context.getElementExt(dataElementName);
		}catch(CTEObjectNotFoundException e){
			throw new IllegalArgumentException("In XMLWrapFormat,"
										   +"format Element [" + getName() + "],"
										   +"Exception:" + e.toString());
		}
		return dataElement;
	}
}
