package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.BizDataState;
import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A leaf data item: name, value, optional rule definition and extra XML attributes as parameters.
 */
public class DataElement extends PersistentObject implements Serializable,BizData
{
    public String tagName = "field";
    String name;
    Object value;

    private static XMLReader dataReader = null;

    private BizRuleDefinition typeDescription;
    private String errorInfo;
    protected BizDataState state;

    private Hashtable hParameters = null;
    public boolean isIcollFirstElement = false;
    private String origName = null;

    /** Creates a DataElement with no name.
     **/
    public DataElement() {
    }

    /** Creates a DataElement with name "aName".
     * @param aName the name of this dataelement
     **/

    public DataElement(String aName)
    {
        this.name = aName;
    }

    /** Creates a DataElement with name "aName" and value "aValue".
     * @param aName the name of this dataelement
     * @param aValue the value of the dataelement
     * @exception BizRuleException If the value is not valid
     **/

    public DataElement(String aName,Object aValue) throws CTEBizRuleException
    {
        this.name = aName;
        setValue(aValue);
    }

    /** Add element can not be allowed for dataElement instance.
     * @param e PersistentObject
     **/

    public void addElement(PersistentObject e) throws CTEObjectExistException,CTEInvalidParameterException
    {
        // Leaf element; child elements are ignored rather than rejected.
        return;
    }

    public String getErrorInfo()
    {
        return errorInfo;
    }

    /** Gets the dataelment's name.
     * @return the name of this dataelement
     **/
    public String getName()
    {
        return name;
    }

    public String getNodeAttributeValue( Node aNode, String aName)
    {
        try  {
            return aNode.getAttributes().getNamedItem(aName).getNodeValue();
        }
        catch( Exception e) {
            return null;
        }
    }

    /** get the ext parameters.
     * @return the parameters' hashtable for this dataelment..
     **/
     public Hashtable getParameters()
     {
     	return hParameters;
     }

    /** Gets the dataelment's typeDescription.
     * @return the typeDescription of this dataelement
     **/

    public BizRuleDefinition getBizRuleDefinition()
    {
        return typeDescription;
    }

    /** Gets the dataelment's value.
     * @return the value of this dataelement
     **/
    public Object getValue()
    {
        return value;
    }

    /** Gets the dataelment's XML reader.
     * @return XMLReader the data xmlReader
     **/
    public static XMLReader getXMLReader() throws IOException
    {
        // setXMLReader must have been called before any readObject.
        if( dataReader == null )
            throw new IOException("CTE Not initialized!");
        return dataReader;
    }

    /**
     * "id" becomes the name, "value" the value and every other attribute a parameter. Always
     * returns null, so readers never walk this element's children.
     */
    public Object persistentFrom(Node aNode) throws CTEException
    {
	  NamedNodeMap nodeMap = aNode.getAttributes();

          // attributes other than id and value are kept as parameters.
          Hashtable hParams = new Hashtable(2);

	  for(int i=0; i<nodeMap.getLength(); i++)
	  {
	      Node aAttributeNode = nodeMap.item(i);
	      String attrName = aAttributeNode.getNodeName();
	      String attrValue = aAttributeNode.getNodeValue();

	      if((attrName != null) && attrName.equals("id"))
	          setName(attrValue);
	      else if((attrName != null) && attrName.equals("value"))
	      {
	    	   // Runs inside the loop, before the new parameter table is stored, so any validation
	    	   // here sees the previous parameters.
	    	   setValue(attrValue);
	      }
	      else if(attrName != null)
	    	 hParams.put(attrName,attrValue);
	  }
	  
	  // An element with only id and value keeps its existing parameter table.
	  if(hParams.isEmpty() == false)
		 setParameters(hParams);
	    
	  return null;
    }

    /**Reads a DataElement object by name with the data xml reader.
     * @param obj the name of the data.
     * @return a DataElement instance.
     **/
    public static DataElement readObject(String obj) throws CTEException,IOException, Exception
    {
        return (DataElement)getXMLReader().readObject(obj);
    }

    /** Sets the dataelment's name.
     * @param Name of the dataelement
     **/
    public void setName(String aName)
    {
        name=aName;
    }

    /** Sets the dataelment's parameters.
     * @param hParams
     **/
    public void setParameters(Hashtable hParams)
    {
    	this.hParameters = hParams;
    }
    
    /** Sets the dataelment's typeDescription.
     * @param aTypeDescription the typedescription of the dataelement's dataclass.
     **/

    public void setBizRuleDefinition(BizRuleDefinition aTypeDescription)
    {
        this.typeDescription = aTypeDescription;
    }

    /** Sets the dataelment's value;
     *  if a typedescription is set, the value is validated by it first.
     * @param aValue -the value of the dataelment
     * @exception BizRuleException if can not set a valid value
     **/
    public void setValue(Object aValue) throws CTEBizRuleException
    {
    	// With a rule definition the stored value is whatever validate returns, which may differ
    	// from aValue.
    	if(getBizRuleDefinition() == null)
    	   this.value = aValue;
    	else
           this.value=getBizRuleDefinition().validate(aValue,"default",true, getParameters());
    }

    /** Sets the dataelment's XML reader.
     * @param aReader the xml reader.
     **/
    public static void setXMLReader(XMLReader aReader)
    {
        dataReader = aReader;
    }

    /** To code this  DataElement's description.
     * @return XML format string
     **/
    public String toString()
    {
       return toString(0);
    }

    /**  Validate the value by the pre-set dataedescription for this dataelement.
     * @param aValue the value of the dataelment which will be validated.
     * @param hmParamTable the parameter table which storages other values(including input and output) for the current pagecode.
     *                     if need validate by some set type,this value is useful.
     * @exception BizRuleException if can not validate a valid value
     */
    public Object validate(Object aValue,Hashtable hmParamTable) throws CTEBizRuleException
    {
    	return validate(aValue,"default",hmParamTable);
    }

    /**  Validate the value by the pre-set dataedescription for this dataelement.
     * @param aValue the value of the dataelment which will be validated.
     * @param aType the type category for the dataedescription's value which will be validated.
     * @param hmParamTable the parameter table which storages other values(including input and output) for the current pagecode.
     *                     if need validate by some set type,this value is useful.
     * @exception BizRuleException if can not validate a valid value
     */
    public Object validate(Object aValue,String aType,Hashtable hmParamTable) throws CTEBizRuleException
    {
        try {
            BizRuleDefinition	typeDescriptionTmp = getBizRuleDefinition();

            if (typeDescriptionTmp  != null)  {
                // errorInfo is cleared only on success and set to the rule's message before the
                // failure is rethrown.
                Object tmp = typeDescriptionTmp.validate(aValue,aType,true,hmParamTable);
                errorInfo = null;
                return tmp;
            }
            else
                return aValue;
        }
        catch (CTEBizRuleException e) {
              errorInfo = e.getMessage();
              throw e;
        }
    }

    public BizDataState getState()
    {
        return state;
    }

    public void setState(BizDataState s)
    {
        state = s;
    }

    public void setErrorInfo(String s)
    {
        errorInfo = s;
    }

    /**
     * Always builds a plain DataElement; tagName, isIcollFirstElement and origName are not copied.
     */
    public Object clone() throws CloneNotSupportedException
    {
        DataElement ret = null;
        try {
            ret = new DataElement();
            ret.setName(getName());
            // The rule and parameters are set before the value, so the cloned value passes through
            // the same validation in setValue.
            ret.setBizRuleDefinition(getBizRuleDefinition());
            ret.setErrorInfo(getErrorInfo());
            if(getParameters()!= null)
            {
            	ret.setParameters(CTEConstance.cloneHashtable(getParameters()));
            }
            if(getState()!= null)
            {
            	ret.setState((BizDataState)getState().clone());
            }
            Object obj = getValue();
            if(obj != null)
            {
            	if(getBizRuleDefinition() != null )
            		ret.setValue(getBizRuleDefinition().cloneFromObject(obj));
            	else
            		ret.setValue(CTEConstance.cloneObject(obj));
            }

            return ret;
        } catch (Exception ee) {
            // Any failure, including validation of the cloned value, surfaces as
            // CloneNotSupportedException.
            throw new CloneNotSupportedException("in data " + getName()+", clone Dataelement failure,exception:"+ee.getMessage());
        }
    }

    /**  encoding this  DataElement to XML formatted string
     * @param aLevel  - parent level count.
     * @return XMLformat string.
     **/
    public String toString(int aLevel)
    {
      // One tab per level. Level 2, name "amt", value 5 gives two tabs, then <field id="amt"
      // value="5"/> and a newline. Returns the text "null" on any exception.
      try{
        String tmp = "";
        for(int i=0;i<aLevel;i++)
        {
           tmp = tmp +"\t";
        }

        tmp = tmp +"<"+tagName+" id=\""+getName()+"\"";

        if( getValue()!=null )
        {                
           tmp = tmp+" value="+"\""+formatXML(getValue().toString())+"\"";
        }
        tmp = tmp+"/>"+"\n";

        return tmp;
      }
      catch(Exception ex){
        return "null";
      }
    }
    /**
     * 对特殊字符进行格式化处理
     * @param str  String
     * @return String  String
     */
    private   String   formatXML(String   str)   {   
           // "&" is replaced first so the entities added afterwards are not escaped again: a<b&c
           // becomes a&lt;b&amp;c.
           if(str == null || str.length() == 0)
               return str;
                
           String result = str;
                
           result = result.replaceAll("\\&","&amp;");   
           result = result.replaceAll("\\<","&lt;");   
           result = result.replaceAll("\\>","&gt;");   
           // Values are written inside double quotes, so those must be escaped.
           result = result.replaceAll("\"","&quot;");   
             
           return result;   
    }   

    /**  override the equals method.
     * two dataelements are equal if both values are null or the values are equal.
     * @param aobj  DataElement
     * @return boolean  
     **/
   public boolean equals(Object aobj)
   {
    // Only values are compared; names are ignored, and two elements with null values are equal.
    if(aobj != null && aobj instanceof DataElement)
    {
    	DataElement tmpde = (DataElement)aobj;
    	if(getValue() == null && tmpde.getValue() == null)
    		return true;
    	else if(getValue() != null && tmpde.getValue() != null && getValue().equals(tmpde.getValue()))
           return true;
    }
    
    return false;
   }

    /**  
     * set orig field name 
     **/
   public void setOrigName(String aOrigName)
   {
     this.origName = aOrigName;
   }

    /**  
     *get orig field name
     **/
   public String getOrigName()
   {
      return this.origName;
   }

}
