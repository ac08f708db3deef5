package com.obmerex.cte.clientserver;

import com.obmerex.cte.base.session.CTESessionEstablishedException;

/**
 * <p>
 * 所有通道的Adaptor必须要实现的接口。
 * </p>
 */
public interface ChannelAdaptor {
	/**
	 * 生成ChannelEntity对象。
	 * @param requestObj 通道依赖的请求对象,由各通道自行解释
	 * @param respObj 通道依赖的响应对象。
	 * @return 新生成的ChannleEntity对象。
	 */
public ChannelEntity createChannelEntity(Object requestObj, Object respObj,int trxType)	throws Exception;
/**
 * Receives an entity built by createChannelEntity; a session problem is reported as
 * CTESessionEstablishedException.
 */
void preProcessChannelRequest(ChannelEntity channelentity)
	throws CTESessionEstablishedException, Exception;
}
