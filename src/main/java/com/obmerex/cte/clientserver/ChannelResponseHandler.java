/*
 * Contract for the handler that renders a request's result or its error; MultiChannelRegistry
 * finds it by channel type.
 */
package com.obmerex.cte.clientserver;

public interface ChannelResponseHandler {
public void handleResponseException(ChannelEntity channelEntity,
		Exception error);
	/**
	 *  对ActionFlow处理的结果进行进一步的处理，并发送到客户端。
	 */
public void handleChannelResponse(ChannelEntity channelentity)
		throws Exception;
}
