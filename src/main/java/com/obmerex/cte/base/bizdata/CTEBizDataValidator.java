/*
 * Shared base for validators built from XML elements. persistentFrom stores every attribute of the
 * element as a parameter. validate rejects values whose runtime class is not exactly the
 * definition's implClass and hands the rest to the subclass's validateForType. getParamValue
 * resolves parameters from the definition before this validator's own attributes.
 */
package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.PersistentObject;

import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * The implement class of Validator. This class can not be used directly. Will be 
 * extended by the regular Validator.
 * This implement provides the common action which will be used by all sub-classes.
 */
public abstract class CTEBizDataValidator extends PersistentObject implements BizDataValidator,RuleDef{
    protected final Hashtable keyValuePairs = new Hashtable(10);    //存放每个属性名和属性值
    protected String name;
    private String origName = null;    //原始名称

    /**
     * Child elements are accepted and discarded.
     */
    public void addElement(PersistentObject ele)throws CTEException{
        
    }
    public java.lang.String getName(){
        return name;
    }
    public String getNodeAttributeValue(org.w3c.dom.Node aNode,String attrName){
        try{
            return aNode.getAttributes().getNamedItem(attrName).getNodeValue();
        }catch(Exception e){}
        return null;
    }
    
    /**
     * 根据Node初始化CTEBizDataValidator对象。
     */
    public Object persistentFrom(org.w3c.dom.Node aNode)throws CTEException{
  		// If reading attributes throws, the copy stops at that point and the object is still
  		// returned as it stands.
  		try{
    		// 将每个属性名放到keyValuePairs中，属性值为value
    		int len = aNode.getAttributes().getLength();
    		for(int i=0;i<len;i++){
            		Node node = aNode.getAttributes().item(i);
            		setParameter(node.getNodeName(),node.getNodeValue());
            }
            return this;
  		}catch(Exception e){}
        return this;
    }
    /**
     * keyValuePairs中设置每个属性名对应的属性值。
     */
    public void setParameter(String key,String value){
        keyValuePairs.put(key,value);
    }

    /**
     * 校验。检查src的类型后调用子类的 validateForType
     */
    public Object validate(Object src,BizRuleDefinition btDef,boolean isDeep,Hashtable dataTable)throws CTEBizRuleException{
        // A null value skips both the class check and validateForType.
        if(src==null){
            return src;
        }
        String id="";
        
        if(dataTable!=null){
            // The id is used only in the error message; a table without "id" gives null, printed
            // as "null".
            id = (String)dataTable.get("id");
        }
        Class srcClass = src.getClass();
        Class btClass = btDef.getImplClass();
        // The check compares classes by identity, so a subclass of implClass fails just as an
        // unrelated class does.
        if(srcClass!=btClass){
            String eMsg = "in Type data field "+id+",Validation failed since expecting object of class "+btClass.getName();
            eMsg+=" ,but got object of class "+srcClass.getName();
            throw new CTEBizRuleException(eMsg);
        }        
        return validateForType(src,btDef,isDeep,dataTable);
    }
    
    public abstract Object validateForType(Object src,BizRuleDefinition btDef,boolean isDeep,Hashtable dataTable)throws CTEBizRuleException;
    
    public String getParamValue(BizRuleDefinition btDef,String paramName,Hashtable dataTable)throws CTEBizRuleException{
        // The definition's value takes precedence and the validator's attribute is a fallback;
        // null means neither defines the name.
        String value = btDef.getParameterValue(paramName,dataTable);
        if(value==null&&keyValuePairs!=null){
            value = (String)keyValuePairs.get(paramName);
        }
        return value;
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
}
