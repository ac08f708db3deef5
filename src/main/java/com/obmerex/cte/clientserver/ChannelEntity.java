/*
 * Contract for one channel request as CTEChannelRequestHandler uses it: the raw request, response
 * and session objects, the transaction type, the parsed business and protocol data, and the action
 * flow context.
 */
package com.obmerex.cte.clientserver;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.KeyedCollection;

public interface ChannelEntity {
public ChannelAdaptor getChannelAdaptor();
public Object getChannelRequest();
public Object getChannelResponse();
public Object getChannelSession();

void setChannelSession(Object channelSession);
Context getActionFlowContext();


Object getRequestValue(String name);
KeyedCollection getRequestBizData();

KeyedCollection getRequestProtocolData();
void setActionFlowContext(Context actionFlowContext);

void analyse() throws CTEException;

String queryChannelType()
throws CTERegisteredChannelTypeException;

String getChannelType();
int getTrxType();
void setChannelRequestBizData(KeyedCollection channelRequestBizData);

void setChannelRequestProtocolData(KeyedCollection channelRequestProtocolData);
}
