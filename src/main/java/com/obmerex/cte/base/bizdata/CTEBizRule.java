/*
 * Represents one rule read from a type-definition file and builds data instances from it. The
 * reader feeds it through persistentFrom (id and implClass) and through addElement. addElement
 * files each child definition either as the typeDefault or into an ordered list plus a name table.
 * createInstance then instantiates implClass and fills it according to that class. A keyed
 * collection gets one child per definition, an indexed collection gets repeated copies of the
 * first definition, and plain data gets none. The static reader set through setXMLReader serves
 * the readObject and readTypeObject lookups.
 */
package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.BizData;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidParameterException;
import com.obmerex.cte.base.CTEObjectExistException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.IndexedCollection;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.PersistentObject;
import com.obmerex.cte.base.XMLReader;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The implement class of Rule. 
 * It holds a default BizRuleDefinition and several named BizRuleDefinition instances.
 */
public class CTEBizRule extends PersistentObject implements Rule{
	private String name;
	/**
	 * Shared by all rules; setXMLReader must be called before any of the static read methods,
	 * which dereference it.
	 */
	private static BizRuleDefReader typeReader = null;
	/**
	 * Kept in insertion order and in step with typeDescriptionTable; the typeDefault definition is
	 * in neither.
	 */
	private Vector typeDescriptions = new Vector(10);
	private BizRuleDefinition defaultBizRuleDefinition = null;
	private Hashtable typeDescriptionTable = new Hashtable(10);
	private Class implClass = null ;
	private String origName = null;    //原始名称

	/**
	 * Add a element into the Type
	 */
	public void addElement(PersistentObject ele)throws CTEBizRuleException,CTEException{
		addBizRuleDefinition((BizRuleDefinition) ele);
	}

	/**
	 * Add a typeDescription into the Type
	 */
	public void addBizRuleDefinition(BizRuleDefinition typeDescription)throws CTEBizRuleException{
		String name = typeDescription.getName();
		// The name "typeDefault" replaces any earlier default.
		if(name.equals("typeDefault"))
		{
			defaultBizRuleDefinition = typeDescription;
		}else
		{
			// A second definition with an existing name is appended to the vector again, while the
			// table keeps only the latest one.
			typeDescriptions.addElement(typeDescription);
			typeDescriptionTable.put(name,typeDescription);
		}
		// The back-link to this rule is set only when the definition has none, so a definition
		// already tied to another rule keeps that link.
		if(typeDescription.getType()==null)typeDescription.setType(this);
	}
	
	public Object createInstance(org.w3c.dom.Node aNode) throws CTEObjectExistException,CTEBizRuleException,CTEInvalidParameterException{
		return createInstance(getDefaultBizRuleDefinition(),aNode);
	} 
	
	/**
	 * 根据btDef创建implClass的实例，并按implClass的种类建立子元素（iColl、kColl或data）。
	 */
	public Object createInstance(BizRuleDefinition btDef,org.w3c.dom.Node aNode)
		throws CTEObjectExistException,CTEBizRuleException,CTEInvalidParameterException{
		
		if(btDef==null){
			throw new CTEBizRuleException("Can not create an instance for a type whose default descriptor is null!");
		}
		BizData typedData = null;
		String id = "";
		Hashtable dataTable=null;
		{
			try{
				// With no id attribute, or with a null node, the lookup throws and id stays empty.
				id = aNode.getAttributes().getNamedItem("id").getNodeValue();
			}catch(Exception e){}
			try{
				typedData = (BizData)implClass.newInstance();
				// Without a node no attributes are read and dataTable stays null, so the size
				// parameter below comes from the definition alone.
				if(aNode!=null){
					((DataElement)typedData).persistentFrom(aNode);//读入bizData的config的属性
					dataTable = ((DataElement)typedData).getParameters();
				}
			}catch(ClassCastException e){
				String msg="Type: '"+getName()+"' has an implClass: '"+implClass+"' that does not ";
				msg+="implement the BizData interface.";
				throw new CTEBizRuleException(msg);
			}catch(InstantiationException e){
				String msg="Type: '"+getName()+"' has an implClass: '"+implClass+"' that does not exist";
				throw new CTEBizRuleException(msg);
			}catch(IllegalAccessException e){
				String msg="Type: '"+getName()+"' has an implClass: '"+implClass+"' whose no args constructor is not visible.";
				throw new CTEBizRuleException(msg);
			}catch(CTEException ee){
				throw new CTEBizRuleException("call data "+ id+" persistentFrom(aNode) fail!");
			}
			// The IndexedCollection class is loaded once and cached in a static field shared by
			// all rules.
			Class c=indexedCollectionClass;
			if(c==null)
			{
				try	{
					c=Class.forName("com.obmerex.cte.base.IndexedCollection");
				}catch(ClassNotFoundException e)
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				indexedCollectionClass=c;
			}

			// an IndexedCollection gets "size" copies of the first definition
			if(c.isAssignableFrom(implClass)){
				((DataElement)typedData).tagName="iColl";
				IndexedCollection iColl = (IndexedCollection)typedData;

				// Only the first non-default definition is used as the element template. For
				// example, size="3" creates three children, a missing size creates one, and a
				// non-numeric size throws NumberFormatException.
				BizRuleDefinition btSub = (BizRuleDefinition)typeDescriptions.elementAt(0);
				String tmpStr = btDef.getParameterValue("size", dataTable);
				int nd = 1; // default as 1
				if(tmpStr==null){
					nd = 1;
				}else{
					nd = Integer.parseInt(tmpStr);
				}
				for(int i=0;i<nd;i++){
					// Each child is built through its definition's own rule with no node,
					// recursing through nested rules.
					Object child = btSub.getType().createInstance(btSub,null);
					iColl.addElement((DataElement)child);
				}
			}else{
				// a compounded data type (one with definitions other than the
				// typeDefault) is built as a KeyedCollection
				if(getBizRuleDefinitions().size()>0){	
					((DataElement)typedData).tagName="kColl";

					KeyedCollection kColl = null;
					try	{
						kColl = (KeyedCollection)typedData;
					}catch(ClassCastException e){
						String msg="Type: '"+getName()+"' is a compound type (ie. it has property descriptors other ";
						msg+="than the typeDefault) and therefore its implClass must be KeyedCollection or ";
						msg+="IndexedCollection (or a subclass of one of these)";
						throw new CTEBizRuleException(msg);
					}

					// One child per definition, in the order they were added.
					Vector elements = getBizRuleDefinitions();
					for (int i=0;i<elements.size();i++)	{
						BizRuleDefinition btSub = (BizRuleDefinition)elements.elementAt(i);
						Object child = btSub.getType().createInstance(btSub,null);
						kColl.addElement((DataElement)child);
					}
				}else{
					((DataElement)typedData).tagName="data";
				}
			}
		}
		
		// The definition is attached before initializeInstance runs, and its return value is what
		// the caller receives.
		typedData.setBizRuleDefinition(btDef);
		return btDef.initializeInstance(typedData);
	}

	/**
	 * 指向默认实例BizRuleDefinition
	 */
	public BizRuleDefinition getDefaultBizRuleDefinition(){
		return defaultBizRuleDefinition;
	}
	public Class getImplClass(){
		return implClass;
	}
	public String getName(){
		return name;
	}
	public String getNodeAttributeValue(org.w3c.dom.Node aNode,String attrName){
		try{
			return aNode.getAttributes().getNamedItem(attrName).getNodeValue();
		}catch(Exception e){}
		return null;
	}

	public BizRuleDefinition getBizRuleDefinition(int index){
		return (BizRuleDefinition)typeDescriptions.elementAt(index);
	}

	public BizRuleDefinition getBizRuleDefinition(String name){
		return (BizRuleDefinition)typeDescriptionTable.get(name);
	}

	public Vector getBizRuleDefinitions(){
		return typeDescriptions;
	}

	public Object persistentFrom(org.w3c.dom.Node aNode)throws CTEException{
		// Reads only id and implClass; child definitions arrive separately through addElement.
		// Without implClass the field keeps its current value.
		name = getNodeAttributeValue(aNode, "id");
		String classType = getNodeAttributeValue(aNode,"implClass");
		if(classType!=null){
			try{
				implClass = Class.forName(classType);  // 如果该Rule有implClass属性，则用Class加载该类
			}catch(ClassNotFoundException ee){
				throw new CTEException(ee.getMessage());
			}
		}
		return this;
	}
	/**
	 * Builds an instance from the referenced rule's default definition without any XML node.
	 */
	public static Object readObject(String refType) throws Exception{
		Rule aType = (Rule)typeReader.readObject(refType);
		return aType.createInstance(null);
	}
	public static Object readTypeObject(String refType) throws Exception{
		Rule aType = (Rule)typeReader.readObject(refType);
		return aType;
	}
	/**
	 * Param children of the node are written into the referenced rule's default definition, then
	 * an instance is built from the node itself; other child elements are ignored here.
	 */
	public static Object readTypeObject(org.w3c.dom.Node aNode) throws Exception{
		String refType = aNode.getAttributes().getNamedItem("refType").getNodeValue();
		Rule aType = (Rule)readTypeObject(refType);
		CTEBizRuleDefinition typeDescription = (CTEBizRuleDefinition)aType.getDefaultBizRuleDefinition();
		NodeList children = aNode.getChildNodes();
            
		for(int i = 0; i < children.getLength(); i++){
			Node child = children.item(i);
			
			switch(child.getNodeType()){
			case Node.ELEMENT_NODE:{	
				if(child.getNodeName().equals("param")){ // parameter
					String paramName =((CTEBizRule)aType).getNodeAttributeValue(child,"id"); //id
					String value = ((CTEBizRule)aType).getNodeAttributeValue(child,"value"); //value
					if(paramName!=null&&value!=null){
						typeDescription.setParameter(paramName,value);
					}else{
						throw new CTEException("Type define file error in tag"+ aNode+" subTag "+child);
					}
				}
				}  //   end case
				break;
			} // end switch
		} // for
		return aType.createInstance(aNode);
	}
	
	/**
	 * Clears every definition while keeping the name and implClass.
	 */
	public void reset(){
		typeDescriptions = new Vector(10);
		defaultBizRuleDefinition = null;
		typeDescriptionTable = new Hashtable(10);
	}
	/**
	 * Sets the name of this rule. 
	 */
	public void setName(String name){
		this.name = name;
	}
	
	public static void setXMLReader(XMLReader reader){
		typeReader = (BizRuleDefReader)reader;
	}
	
	public static XMLReader getXMLReader(){
		return typeReader;
	}
   
    /**
     * 设置 originalName
     */
    public void setOrigName(String theOrigName){
    	 this.origName = theOrigName;  
    }
    
    /**
     * 获取 originalName
     */
    public String getOrigName(){
    	return this.origName;
    }
	
	
	static Class indexedCollectionClass;
}
