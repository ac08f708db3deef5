/*
 * Executor that keeps one Context and sends data, element, service and value requests to it, while
 * formats live in the inherited format table. persistentFrom builds the flow from an XML node: it
 * reads the id, operationContext and updateSession attributes and, unless caching is on and the
 * flow name is already cached, an xVal validator class and an operationFlow reference whose
 * formats and actions are copied in. Most accessors call getContext() directly, so a context must
 * be set through setContext or operationContext before they are used; close and chainTo do nothing
 * without one.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;
import com.obmerex.mci.base.MCIActionFlow;

import java.util.Enumeration;

import org.w3c.dom.Node;

/**
Service framework executor's base class.
*/
public class CTEActionFlow extends MCIActionFlow implements ActionFlow{
	/**
	 * Running context; null until setContext is called or persistentFrom finds an operationContext
	 * attribute.
	 */
	private Context context = null;
	
	/**
	 * chain the current context to the given context; does nothing without a current context
	 */
	public void chainTo(Context aContext) throws CTEInvalidRequestException {
		if(context == null){
			return ;
		}
		context.chainTo(aContext);
	}
	
	/**
	 * 关闭所有资源的引用，并从父Context/ActionFlow/Service中释放
	 */
	public void close() throws CTEObjectNotFoundException,CTEInvalidRequestException{
		// Without a context there is nothing to release, so close returns; otherwise it unchains
		// the current context.
		if(context == null){
			return ;
		}
		this.unchain();
	}
	
	/**
	 * 使用当前的Context执行
	 */
	public void execute() throws Exception{
		// Runs the inherited executor with this flow's own context, so the context has to be set
		// beforehand.
		super.execute(this.getContext());
	}
	
	/**
	 * get current context
	 */
	public Context getContext(){
		return context;
	}
	
	public DataElement getElementAt(String name) throws CTEObjectNotFoundException{
		return this.getContext().getElementAt(name);
	}
	
	/**
	 * Looks the name up in the inherited format table and casts the entry to FormatElement.
	 */
	public FormatElement getFormat(String formatName){
		return (FormatElement)getFormats().get(formatName);
	}
	
	public KeyedCollection getKeyedCollection(){
		return getContext().getKeyedCollection();
	}
	
	public String getNodeAttributeValue(Node aNode , String attrName){
		try{
			// Any failure, such as a missing attribute (getNamedItem gives null) or a node without
			// attributes, is caught and reported as null.
			return aNode.getAttributes().getNamedItem(attrName).getNodeValue();
		}catch(Exception e){
			return null;
		}
	}
	
	public Context getParent(){
		 return this.getContext().getParent();
	}
	
	public Service getService(String serviceName) throws CTEObjectNotFoundException{
		return this.getContext().getService(serviceName);
	}
	
	/**
	get value by elements full path name
	*/
	public Object getValueAt(String name) throws CTEObjectNotFoundException{
		return this.getContext().getValueAt(name);
	}

	public static XMLReader getXMLReader() throws CTEException{
		// operReader is shared static state; asking for it before it is set raises CTEException
		// instead of returning null.
		if (operReader == null){
			throw new CTEException( "XMLReader is null in CTEActionFlow",
									"CTEActionFlow.getXMLReader()",
									"CTE Not initialized!");
		}
		return operReader;
	}
	
	public Object persistentFrom(Node aNode) throws com.obmerex.cte.base.CTEException{
		try{
			// The superclass reads the node first; this method then adds the tag name, id and the
			// attributes below.
			super.persistentFrom(aNode);
			//set Top Node name , 设置顶层节点对象.
			this.setTagName(aNode.getNodeName());
			//解析对应ID属性
			String id = getNodeAttributeValue(aNode,"id");
			// The id becomes the flow name, which is also the key checked in CTEActionFlowCache
			// below.
			this.setName(id) ;
			String operationContext = getNodeAttributeValue(aNode,"operationContext");
			
			this.setUpdateSession(getNodeAttributeValue(aNode,"updateSession"));
			
			// The context name joins id and operationContext with a hyphen, e.g. id payFlow and
			// operationContext main read payFlow-main.
			if(operationContext != null)
				setContext(Context.readObject(id+"-"+operationContext));
	
			//load validator and referenced flow unless cached
			if(!operReader.isEnableCache() || !CTEActionFlowCache.isActionFlowExist(getName())){
				// This block runs when the reader cache is off or the cache has no entry for this
				// name; the xVal class is created by reflection with its no-argument constructor.
				String xvalclass = getNodeAttributeValue(aNode,"xVal");
				if(xvalclass != null){
					try{
						// Any failure to load, construct or cast the validator is swallowed, so no
						// validator is set by this call.
						this.setXval( (ActionFlowXValidate)Class.forName(xvalclass).newInstance() );
					}catch(Exception e){
					}
				}
				
				//take formats and actions from the referenced operation flow
				String refFlow = getNodeAttributeValue(aNode,"operationFlow");
				if(refFlow != null){
					// The referenced flow is loaded by name and must be a CTEActionFlow for this
					// cast to succeed.
					CTEActionFlow operAct = (CTEActionFlow)readObject(refFlow);
					if(operAct.getFormats() != null){
						if(!operAct.getFormats().isEmpty()){
							Enumeration e = operAct.getFormats().keys();
							while(e.hasMoreElements()){
								Object key = e.nextElement();
								// Each format key of the referenced flow is added to this flow
								// with its element.
								this.addFormatElement((String)key, (FormatElement)operAct.getFormats().get(key));
							}
						}
					}
					// After the formats, the action list is taken from the referenced flow in a
					// single call.
					this.setActions(operAct.getActions());
				}
			}
			return (Object)this;
		}catch(Exception e){
			// Any failure while loading is rethrown as CTEException carrying only the cause's
			// message.
			throw new CTEException("CTEActionFlow catched exception",
								   "CTEActionFlow.persistentFrom(Node)",
								   e.getMessage());
		}
	}
	
	/**
	 * set current cte running context
	 * 需要在这里记录当前服务的上下文环境
	 */
	public void setContext(Context aContext) {
		this.context = aContext;
	}	
	
	/**
	 * set the value for field name
	 */
	public void setValueAt(String name,Object value) throws CTEObjectNotFoundException,CTEBizRuleException{
		this.getContext().setValueAt(name,value);
	}
	
	/**
	 * 回退当前上下文
	 */
	public void unchain() throws CTEObjectNotFoundException,CTEInvalidRequestException{
		this.unchain(this.getContext());
	}
	
	public String[] xValidate(){
		return this.xValidate(this.getContext());
	}
	
	/**
	 * get server received data format
	 */
	public FormatElement getHostReceiveFormat() throws CTEObjectNotFoundException{
		return getFormat("hostReceiveFormat");
	}
	
	/**
	 * get server send data format
	 */
	public FormatElement getHostSendFormat() throws CTEObjectNotFoundException{
		return getFormat("hostSendFormat");
	}
}
