/*
 * Builds rule objects from a type-definition XML tree. createObject picks the object for an
 * element: CTEBizRule for "type" elements, the implClass attribute for others, or the default
 * definition of a rule named by refType. It lets that object read its own attributes through
 * persistentFrom, then walks the element's children. "param" children become parameters on the
 * owner, and any other element is built recursively and attached with addElement. Loaded classes
 * are cached in ClassesContainer by name, and failures surface as CTEException.
 */
package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.ClassesContainer;
import com.obmerex.cte.base.PersistentObject;
import com.obmerex.cte.base.XMLReader;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The xml type define file reader. 
 */
public class BizRuleDefReader extends XMLReader{
	public BizRuleDefReader(){
	}
	public BizRuleDefReader(String filename) throws Exception{
		super(filename);
	}
	/**
	 * 创建
	 */
	public Object createObject(Node aNode) throws Exception{		
		try{
		   Object owner =null;
           // 根据Node实例化一个对应的类 PO(PersistentObject)
           // 如果Node名为"type"，使用"com.obmerex.cte.base.bizdata.CTEBizRule"，否则使用"implClass"属性
            owner = instanceClass(aNode);
           	// instanceClass returns null only when the element is not "type" and has no implClass
           	// attribute; such an element must carry refType instead.
           	if(owner==null){
                 // No class to instance: the node refers to another BizRule via "refType"
                 String refType = getNodeAttributeValue(aNode,"refType");
               	if(refType==null){
            				throw new CTEException("File error in type define xml file: "+aNode);
            			}
            			// 获取Rule对象，使用该Rule的默认BizRuleDefinition
            			owner = readObject(refType);
            			Rule aType = (Rule)owner;
            			BizRuleDefinition typeDescription = aType.getDefaultBizRuleDefinition();
              		owner=typeDescription;
           	}
            
            Object obj = ((PersistentObject)owner).persistentFrom(aNode); // 读入attr
            
           	if(obj!=null){
           		//再解析param及子节点
            	NodeList children = aNode.getChildNodes();
            	int childrenSize = children.getLength();
            	//<param id="formatString" value="yyyyMMdd"/>
            	for(int i = 0; i < childrenSize; i++){
            			Node child = children.item(i);
            			switch(child.getNodeType()){
               			case Node.ELEMENT_NODE:{
            					
            				// A param element needs both id and value, otherwise the whole read
            				// fails; the owner must implement RuleDef for the cast below to
            				// succeed.
            				if(child.getNodeName().equals("param")){ // parameter
            						String paramName =getNodeAttributeValue(child,"id"); //formatString
            					String value = getNodeAttributeValue(child,"value");
            					if(paramName!=null&&value!=null){
            						((RuleDef)owner).setParameter(paramName,value);
            							}else{
            							throw new CTEException("Type define file error in tag"+ aNode+" subTag "+child);
            					}
            		  }else{
            					// Any other child element is built by this same method and
            					// attached to the owner; text and comment nodes fall outside the
            					// switch and are skipped.
            					Object mvo =createObject(child);
            				if(mvo !=null){
            					((PersistentObject)owner).addElement((PersistentObject)mvo);                 				
            				}		          
            					}
            					break;
            			}// case
            			}
            		} // end for
            		return owner;		     	
           	} // end if obj
           	return owner;
        	}catch(CTEException e){throw e;
        	}catch(Exception e){
        		throw new CTEException("Failed to create the object "+aNode.getNodeName()+" exception: "+e);
        	}
    		}
    		
	/**
	 * Only the name "type" yields a class, always CTEBizRule, looked up in ClassesContainer under
	 * the key "type" and loaded and stored there on first use; any other name reaches the final
	 * throw.
	 */
	public Class getClass(String objClass) throws CTEException
	{
		try{
			if(objClass.equals("type"))
			{
				Class aClass = ClassesContainer.getTypeClass(objClass);
				if(aClass==null)
                {
                	aClass = Class.forName("com.obmerex.cte.base.bizdata.CTEBizRule");//实例化Type的类CTEBizRule
                    ClassesContainer.addTypeClass(objClass, aClass);
                }
				return aClass;
			}
 		}	catch(Exception e){
			throw new CTEException(e.toString());
		}
	
		throw new CTEException("Internal error or File define error in type define file!");
	}
	// Util function 
	private String getNodeAttributeValue(Node aNode,String attrName){
		try{
			// A missing attribute or a node without attributes raises NullPointerException here,
			// which is swallowed so the caller sees null.
			return aNode.getAttributes().getNamedItem(attrName).getNodeValue();
		}catch(Exception e){}
		return null;
	}
	// Util function 初始化对象
	private Object instanceClass(Node aNode) throws CTEException{	
		
		try{
				String elementName = aNode.getNodeName();
				
				String classType = null;
				if(elementName.equals("type"))
				{
					classType = "com.obmerex.cte.base.bizdata.CTEBizRule";
				}else{
					classType = getNodeAttributeValue(aNode,"implClass");
				}
				
				if(classType==null)return null;
				
				// The class cache is keyed by the full class name, so each implementation class is
				// loaded once; newInstance needs an accessible no-argument constructor.
				Class aClass = ClassesContainer.getTypeClass(classType);
				if(aClass==null)
				{
				   aClass = Class.forName(classType);
				   ClassesContainer.addTypeClass(classType, aClass);
				}	
				return aClass.newInstance();
		}catch (Exception e){
			throw new CTEException("Failed to instance class "+e+"!");
		}catch ( Throwable te ){
			throw new CTEException("Failed to instance class "+te+"!");
		}
}
	
	
} // end class
