package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

/**
Service framework executor's super interface.
*/
public interface ActionFlow {

	/**
	 * 关闭所有资源的引用，并从父Context/ActionFlow/Service中释放
	 */
	public void close() throws CTEObjectNotFoundException, CTEInvalidRequestException;

	/**
	 * 执行当前的ActionFlow
	 */
	public void execute() throws Exception;

	/**
	 * get current context
	 */
	public Context getContext();
	
	public FormatElement getFormat(String formatName) throws CTEObjectNotFoundException;

	/**
	 * get keyed collection object , Contex能代表数据集
	 */
	public KeyedCollection getKeyedCollection();
	
	public Service getService(String serviceName) throws CTEObjectNotFoundException;

	/**
	 * Both accessors can also throw CTEBizRuleException, so callers must handle a rule failure
	 * apart from a missing name.
	 */
	public Object getValueAt(String name)  throws CTEObjectNotFoundException,CTEBizRuleException ;

	/**
	 * set current cte running context
	 * 需要在这里记录当前服务的上下文环境
	 */
	public void setContext(Context aContext);
	
	public void setValueAt(String name,Object value) throws CTEObjectNotFoundException,CTEBizRuleException;
}
