/*
 * Shared base for converters built from XML elements. persistentFrom copies every attribute of the
 * element into keyValuePairs through setParameter and splits the required convTypes attribute into
 * the supported-types array. getParamValue then answers parameter lookups from a BizRuleDefinition
 * first and from this converter's own attributes second. Subclasses supply the conversion methods.
 */
package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.PersistentObject;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * The implement class of Converter. This class can not be used directly. Will be 
 * extended by the regular Converter.
 * This implement provides the common action which will be used by all sub-classes.
 */
public abstract class CTEBizDataConverter extends PersistentObject implements BizDataConverter,RuleDef
{
    /**
     * Holds both the element's attributes, convTypes included, and any param values set later by
     * the reader.
     */
    protected final Hashtable keyValuePairs = new Hashtable(10);
    protected String name;
    private String[] suppertedConvTypes;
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
    public String[] getSupportedConversionTypes(){
        return suppertedConvTypes;
    }
 	
    /**
     * 根据Node初始化CTEBizDataConverter对象。
     * 必须定义逗号分隔的convTypes属性。
     */
    public Object persistentFrom(org.w3c.dom.Node aNode)throws CTEException{
    	try{
    		// 将每个属性名放到keyValuePairs中，属性值为value
    		int len = aNode.getAttributes().getLength();
    		// An exception while copying attributes ends the copy silently; the convTypes check
    		// below still runs.
    		for(int i=0;i<len;i++){
            		Node node = aNode.getAttributes().item(i);
            		setParameter(node.getNodeName(),node.getNodeValue());
            }

            
  		}catch(Exception e){}

        String convTypes = getNodeAttributeValue(aNode,"convTypes");
  		if(convTypes!=null){
    		// StringTokenizer drops empty tokens and keeps spaces, so "date, time,,money" gives
    		// three types: "date", " time" and "money".
    		StringTokenizer st= new StringTokenizer(convTypes,",");
            int len = st.countTokens();
            suppertedConvTypes = new String[len];
            int i = 0;
            while(st.hasMoreElements()){
               suppertedConvTypes[i++] = (String)st.nextElement();
            }
            return this;
    	 }else{
    		throw new CTEException("You should define the convTypes attributes for Converter tag: "+aNode);
    	 }
    }
    /**
     * keyValuePairs中设置每个属性名对应的属性值。
     */
    public void setParameter(String key,String value){
        keyValuePairs.put(key,value);
    }
    public void validateParams(BizRuleDefinition btDef)throws CTEBizRuleException{}
    /** 先从btDef取参数值，取不到再从keyValuePairs取 */
    public String getParamValue(BizRuleDefinition btDef,String paramName,Hashtable dataTable)throws CTEBizRuleException{
        // A value on the definition overrides the converter's value of the same name; null comes
        // back only when neither has it.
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
