package com.obmerex.mci.base;

import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;

/**
 * ServerFlow：向下的GFLOW接口
 */
public interface ServerFlow {
	/**
	 * 返回向上的应答数据格式
	 */
	public FormatElement getCSReplyFormat();

	/**
	 * 运行在CTP事务中,外部系统可以参与控制事务和获取数据
	 */
	public void runInSession(Context mainCtx) throws Exception;

	/**
	 * 获取对应主机的发送报文格式
	 */
	public FormatElement getHostSendFormat() throws CTEObjectNotFoundException;

	/**
	 * 获取对应主机的接收报文格式
	 */
	public FormatElement getHostReceiveFormat() throws CTEObjectNotFoundException;

	/**
	 * 释放交易，当一用户从渠道平台注销后，所有的资源将被由Manager进行清理
	 * 
	 * @param mainCtx
	 * @throws CTEObjectNotFoundException
	 * @throws CTEInvalidRequestException
	 */
	public void close(Context mainCtx) throws CTEObjectNotFoundException,
			CTEInvalidRequestException;
}
