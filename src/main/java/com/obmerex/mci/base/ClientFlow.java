/*
 * Declares the upward side of a flow: the request data format, the name and parent context of the
 * server action flow it maps to, and a close hook that releases resources for a context.
 */
package com.obmerex.mci.base;

import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;

/**
 * ClientFLOW：向上的GFLOW接口
 */
public interface ClientFlow {

    /**
     * 返回向上的请求数据格式
     */
    public FormatElement getCSRequestFormat();

    /**
     * 获取对应的服务
     */
    public String getServerActionFlowName();

    /**
     * 获取服务上下文
     * @return
     */
    public String getServerActionFlowParentContext();

    /**
     * 释放交易，当一用户从渠道平台注销后，所有的资源将被由Manager进行清理
     * @param mainCtx
     * @throws CTEObjectNotFoundException
     * @throws CTEInvalidRequestException
     */
    public void close(Context mainCtx) throws CTEObjectNotFoundException,CTEInvalidRequestException;
    
    /**
     * An ActionFlow inherits this together with ServerFlow, whose close has the same signature and
     * so shares one implementation.
     */
    public String getName();
}
