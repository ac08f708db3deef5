package com.obmerex.cte.clientserver;

import java.util.Hashtable;

public interface ChannelResponseBean {
	/**
	 *  对ActionFlow处理的结果进行进一步的处理，并发送到客户端。
	 */
public void processResponse(ChannelEntity channelentity)
		throws Exception ;
public void processErrorResponse(ChannelEntity channelEntity,
		Exception error) throws Exception ;
/**
* Sets the content type stored for this ChannelEntity, if necessary.
*/
public void setContentType(ChannelEntity channelentity);
/**
 * Called with the setting's parameters when MultiChannelRegistry creates the bean.
 */
public void setParameter(Hashtable parm);
public Hashtable getParameter();
}
