/*
 * Contract for a channel's request handler, which MultiChannelRegistry builds from settings. In
 * CTEChannelRequestHandler, handleChannelRequest calls the other methods in order.
 */
package com.obmerex.cte.clientserver;

import com.obmerex.cte.base.CTEException;
import com.obmerex.mci.base.MCIActionFlow;

public interface ChannelRequestHandler{

public void handleChannelRequest(ChannelEntity channelentity) throws CTEException;

public void creatChannelSession(ChannelEntity channelentity) throws CTEException;

public void pruneChannelSession(ChannelEntity channelentity) throws CTEException;

public MCIActionFlow runActionFlow(ChannelEntity channelentity) throws CTEException;

public void clear(ChannelEntity channelentity) throws CTEException;

public void preHandlerChannleRequest(ChannelEntity channelEntity) throws CTEException;
}
