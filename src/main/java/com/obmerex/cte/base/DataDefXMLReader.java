/*
 * Builds data-definition objects from XML DOM nodes. createObject dispatches on the element name.
 * A refData node is resolved by reading another definition by name, and a data node goes to
 * CTEBizRule.readTypeObject. Any other node is instantiated from a class found by getClass, filled
 * through persistentFrom, and then given its element children recursively. getClass resolves a
 * type name and caches the resolved class in ClassesContainer.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRule;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataDefXMLReader extends XMLReader
{
	/**
	 * Creates a new XMLReader protocol class.
	 */
	public DataDefXMLReader()
	{
	}
	/**
	 * Creates a new XMLReader protocol class.
	 */
	public DataDefXMLReader(String fileName) throws Exception
	{
		super(fileName);
	}
	/** Creates a PersistentObject object from a node. 
	  * @param node a DOM node
	  * @exception CTEException If a creation error occurs.
	  */
	 public Object createObject(Node node) throws CTEException
	 {
	  try
	  {
	   Object instance = null;
	   String className = null;
	   String elementName = node.getNodeName();
	   
	   // a refData node refers to another data definition
	   if(elementName.equals("refData"))
	   {
	    // Without a refId attribute, getNamedItem returns null and this throws
	    // NullPointerException, which the outer handler wraps in a CTEException.
	    String refName = node.getAttributes().getNamedItem("refId").getNodeValue();
	    String actionFlowName = getActionFlowName(node);
	    // A non-blank action flow name becomes a hyphenated prefix: flow "flowA" with refId "acct"
	    // reads "flowA-acct", while a null or blank flow reads just "acct".
	    if(actionFlowName==null || actionFlowName.trim().length()==0)
	    {
	     actionFlowName ="";
	    }else
	    {
	     actionFlowName = actionFlowName+"-";
	    }
	    return readObject(actionFlowName+refName);
	   }
	   
	   if(elementName.equals("data"))
	   {
	    instance = CTEBizRule.readTypeObject(node);
	    return instance;
	   }
	    
	   // A missing classType attribute throws here and is swallowed, leaving className null so the
	   // element name is used instead.
	   try
	   {
	    className = node.getAttributes().getNamedItem("classType").getNodeValue();
	   }
	   catch(Exception ne)
	   {
	   }
	   
	   if( className==null )
	   {
	    className = node.getNodeName();
	   }
	   Class nodeClass = getClass(className);
	   if( nodeClass == null )
	   {
	    System.out.println("Exception from XMLReader: class +["+className+"] "+"not found!");
	    return null;
	   }
	   try
	   {
	    instance = nodeClass.newInstance();
	   }catch(Throwable he)
	    {
	     throw new CTEException("Failed to instance class "+nodeClass.toString()+"!");
	    }
	   // Children are visited only when persistentFrom returns non-null;
	   // DataElement.persistentFrom returns null, so its children are skipped.
	   Object po = ((PersistentObject)instance).persistentFrom(node);
	   if (po != null)
	   {
	    if( node.getChildNodes() != null )
	    {
	     NodeList nl = node.getChildNodes();
	     int n = nl.getLength();
	     for(int j=0;j<n; j++)
	     {
	      Node cn= nl.item(j);
	      if (cn == null)
	       continue;
	      switch ( cn.getNodeType() )
	      {
	       // Only element children are built recursively; text and other node types are ignored,
	       // and children yielding null are not added.
	       case Node.ELEMENT_NODE:
	       {
	        Object newElement = createObject(cn);
	        if (newElement != null)
	         ((PersistentObject)instance).addElement((PersistentObject)newElement);
	        break;
	       }
	       default:
	       {
	        break;
	       }
	      }
	     }
	     return instance;
	    }
	   }
	   return instance;
	  }catch(CTEException e){
	   throw e;
	  }catch(Exception e)
	  {
	   throw new CTEException("DataDefXMLReader"
	     ,"DataDefXMLReader.createObject(String)"
	     ,"Failed to create the object "+node.getNodeName()+" exception: "+e);
	  }
	 }
	/**
	 * this method is for loading dataclass specializedly.
	 */
	public Class getClass(String classType) throws CTEException
	{
	  try
	  {
                Class aDataclass=null;
                String aClassname=null;

		// Lookup order is the ClassesContainer cache, then the configured data class table, then
		// the built-in names below; the first match wins.
		aDataclass = ClassesContainer.getDataClass(classType);
		if( aDataclass != null)
		{
		  return aDataclass;
                }

		/********load the class configured in the data class table********/
		aClassname = (String)Configs.getDataClassTable().get(classType);
		if(aClassname != null)
		{
		    aDataclass = Class.forName(aClassname);
		    ClassesContainer.addDataClass(classType,aDataclass);
		    return aDataclass;
		}

		if(classType.equals("kColl"))
		    aDataclass = Class.forName("com.obmerex.cte.base.KeyedCollection");
		else if(classType.equals("field") ||  classType.equals("procDef") ||  classType.equals("operDef"))
		    aDataclass = Class.forName("com.obmerex.cte.base.DataField"); // for load the called service dtels;

		else if(classType.equals("JavaConsoleField"))
                    aDataclass = Class.forName("com.obmerex.cte.base.console.JavaConsoleField");

		else if(classType.equals("DataElementExt"))
		    aDataclass = Class.forName("com.obmerex.cte.base.DataElementExt");
		
		//Cache the result
                if(aDataclass != null)
		{
		   ClassesContainer.addDataClass(classType,aDataclass);
		   return aDataclass;
                }else{
		   // The catch below rewraps this as a new CTEException built from its toString text.
		   throw new CTEException("DataElement ["+classType+"] does not refer to any knowing class!");
                }
	  }
	  catch(Exception e)
	  {
	    throw new CTEException(e.toString());
	  }
	}
}
