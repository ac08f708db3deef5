/*
 * Combines the upward and downward flow contracts and adds execution against a Context plus a
 * settable context name.
 */
package com.obmerex.mci.base;

import com.obmerex.cte.base.Context;

public interface ActionFlow extends ClientFlow , ServerFlow{
	public Object execute(Context ctx) throws Exception;

    /**
     * 获得动作执行流的上下文名字
     * @return
     */
	public String getActionFlowContext();

    /**
     * 设置动作执行流的上下文名字
     * @param actionFlowContext
     */
	public void setActionFlowContext(String actionFlowContext);
}
