/*
 * Base for configured actions. persistentFrom reads an XML element into a name, a return-control
 * flag and two collections, actionBizz and params, and toString writes them back as a tag.
 * doAction delegates to execute, which throws by default.
 */
package com.obmerex.mci.base;

import com.obmerex.cte.base.CTPHashtable;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.PersistentObject;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>Description:---定义个Action基类，其所有的动作都继承自该类,<br>
 * 其主要提供ActionFlow管理器可能需要提供的一些方法</p>
 *
 **/
public abstract class MCIAction extends PersistentObject {
/**
 * MCIAction 构造子注解。
 */
public MCIAction() {
	super();
}

public void addElement(PersistentObject anObject) {
}

/**
 * doAction method comment.
 */
public String doAction(Context aContext) throws Exception {
	// The int from execute becomes its decimal string, e.g. 2 gives "2".
	return String.valueOf(execute(aContext));
}
/**
 * execute method comment.
 */
public int execute(Context aContext) throws Exception {
	// A subclass must override execute or doAction; otherwise doAction fails here.
	throw new Exception("This Method is Not define!");
}
/**
 * 是否需要返回控制权
 * @return
 */
public boolean isReturnCTRL(){
    return this.returnCTRL;
}

private String name;//Action的名字
private String tagName;//Action的节点名
/**
 * getName method comment.
 */
public String getName() {
	return name;
}
/**
 * getNodeAttributeValue method comment.
 */
public String getNodeAttributeValue(Node aNode, String attrName) {
       try{
           // A missing attribute makes getNamedItem return null; the resulting exception is
           // caught, so callers test for null.
           return aNode.getAttributes().getNamedItem(attrName).getNodeValue();
       }catch( Exception aEx ){
           return null;
       }
}
/**
 * 获得Action的参数
 * 
 * @return 
 */
public KeyedCollection getParams() {
	return params;
}
/**
 * 提交Action对象数据格式
 * Action的定义格式可配置
 * @param aNode Action对应的Element节点
 */
public Object persistentFrom(Node aNode) {
	try {
		   // Kept so toString can write the same element name back.
		   tagName =aNode.getNodeName();
		   
		   String id = getNodeAttributeValue(aNode, "id");
		   String alias = getNodeAttributeValue(aNode, "alias");//别名配置
		   // A non-blank alias replaces id as the name, e.g. id="a1" alias="pay" gives "pay"; a
		   // blank alias is ignored.
		   if(alias!= null && alias.trim().length()>0){
			  id = alias;
		   }
           setName(id); //必要的，否则Action不能获得
           String ctrl = getNodeAttributeValue(aNode, "returnCtrl");
           if(ctrl != null){ //参数中的returnCtrl不是必要的
                // Only the exact string "true" sets true; "TRUE" or "yes" set false, and a missing
                // attribute keeps the default true.
                returnCTRL = ctrl.equals("true");
           }
           //其他属性获取
           NamedNodeMap np = aNode.getAttributes();
           // Every attribute except id and alias is copied, so returnCtrl also lands in params.
           for(int i=0; i<np.getLength(); i++){
                Node node = np.item(i);
                String name = node.getNodeName();
                String value = node.getNodeValue();
                if(name.equals("id") || name.equals("alias"))
                    continue;
                DataElement param = new DataElement(name,value);
                // Names shaped like onErrorDo go into actionBizz keyed by name; all others are
                // appended to params.
                if(name.startsWith("on") && name.endsWith("Do")){
                	actionBizz.addObject(name, param);
                }else{
                	params.addElement(param);
                }
           }
    } catch (Exception e) {
    }
    // Parsing errors are swallowed, leaving whatever fields were set before the failure; the
    // result is always null.
    return null;
}
/**
 * setName method comment.
 */
public void setName(String newName) {
	name = newName;
}
/**
 * toString method comment.
 */
public String toString() {
	        // The id written is the stored name, so an alias appears in place of the original id;
	        // actionBizz entries come before params.
	        String temp = new StringBuffer("<").append(tagName).append(" id=\"").append(getName()).append("\"").toString();
	        //add Action Biz atrribute  
	        try{
		        for (int i = 0; i < actionBizz.getSize(); i++) {
		             DataElement param = (DataElement) actionBizz.getObject(i);
		             temp = new StringBuffer(temp).append(" ").append(param.getName()).append("=\"").append(param.getValue()).append("\"").toString();
		        }   
		        for (int i = 0; i < params.size(); i++) {
		             DataElement param =  params.getElementAt(i);
		             temp = new StringBuffer(temp).append(" ").append(param.getName()).append("=\"").append(param.getValue()).append("\"").toString();
		        }   
	        }catch(Exception e){}
	        temp = new StringBuffer(temp).append("/>\n").toString();
	        return temp; 
}

private CTPHashtable actionBizz = new CTPHashtable();//Action要执行的Biz
private KeyedCollection params = new  KeyedCollection();//Action的动作参数

private boolean returnCTRL=true;//Action执行完成后是否立刻将控制权交给上层页面


/**
 * getParamater method comment.
 */
public String getParamater(String paramName) {
	try{
		// Null when the parameter is absent or the value cannot be read as a String.
		return (String)getParams().getValueAt(paramName);
	}catch(Exception aEx){
		return null;
	} 
}

/**
 * 设置原始action节点中action的id
 */
public void setOrigName(String name) {
    
}

/**
 * 获取原始action节点中action的id
 * @return String.
 */
public String getOrigName() {
    return null;
}
/**
 * @return Returns the actionBizz.
 */
public CTPHashtable getActionBizz() {
	return actionBizz;
}
/**
 * @param actionBizz The actionBizz to set.
 */
public void setActionBizz(CTPHashtable actionBizz) {
	this.actionBizz = actionBizz;
}
}
