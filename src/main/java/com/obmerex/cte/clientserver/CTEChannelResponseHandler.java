/*
 * Response handler whose two methods are empty: with it, neither a result nor an error changes the
 * ChannelEntity or writes to the client response.
 */
package com.obmerex.cte.clientserver;

public class CTEChannelResponseHandler implements ChannelResponseHandler{
	/**
	 * 在发生异常时对ChannelEntity进行进一步的处理。一般是设置一个异常页面
	 */
	public void handleResponseException(ChannelEntity channelentity, Exception e) {

	}
	/**
	 *  对ActionFlow处理的结果进行进一步的处理，并发送到客户端。
	 */
	public void handleChannelResponse(ChannelEntity channelentity)
		throws Exception {

	}
}
