package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DataElementExt extends DataElement
{
	/** Creates a DataElementExt with no name.
     **/
    public DataElementExt() {
    }

    /** Creates a DataElementExt with name "aName".
     * @param aName the name of this dataelement
     **/
    public DataElementExt(String aName)
    {
      super(aName);
    }

    /** Creates a DataElementExt with name "aName" and value "aValue".
     * @param aName the name of this dataelement
     * @param aValue the value of the dataelement
     * @exception BizRuleException If the value is not valid
     **/
    public DataElementExt(String aName,Object aValue) throws CTEBizRuleException
    {
        super(aName,aValue);
    }

    /**
     * Copies every attribute except id and value into the parameters, then lets DataElement parse
     * the node. It always returns null, so DataDefXMLReader does not read child elements under
     * this node.
     */
    public Object persistentFrom(Node aNode) throws CTEException
    {
      // collect the extended attributes as parameters
      NamedNodeMap nodeMap = aNode.getAttributes();
      
      Hashtable hParams = new Hashtable(5);
      
      for(int i=0; i<nodeMap.getLength(); i++)
      {
      	Node aAttributeNode = nodeMap.item(i);
        String attrName = aAttributeNode.getNodeName();
        String attrValue = aAttributeNode.getNodeValue();

        if(attrName == null || attrName.equals("id") || attrName.equals("value"))
        	continue;
        else
    	    hParams.put(attrName,attrValue);
      }
      setParameters(hParams);
	    
	  super.persistentFrom(aNode);
	  return null;
    }
    
    public Object getParamValue(String aParamName)
    {
    	// A null name gives null. So does a name with no stored parameter.
    	if(aParamName == null )
    		return null;
    	Object obj = getParameters().get(aParamName);
    	return obj;
    }    
}
