/*
 * Holds one channel request: the raw request, response and session objects, the adaptor, the
 * transaction type, the parsed business and protocol data, and the action flow context. The
 * constructor resolves the channel type, makes sure MultiChannelRegistry holds that type's
 * handlers, then calls analyse. In this base form both the channel type and the parsed data are
 * left null.
 */
package com.obmerex.cte.clientserver;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.KeyedCollection;

public class CTEMultiChannelEntity implements ChannelEntity {
	private String channelType;
	private ChannelAdaptor channelAdaptor;
	private Object channelRequest;
	private Object channelResponse;
	private Object channelSession;
	private KeyedCollection channelRequestBizData;
	private KeyedCollection channelRequestProtocolData;
	/**
	 * CTEChannelRequestHandler treats 0 as opening a session and 2 as closing it; other values
	 * only run the flow.
	 */
	private int trxType;
	//keep contexts
	private Context actionFlowContext;



	public CTEMultiChannelEntity(Object channelRequest, Object channelResponse,	ChannelAdaptor channelAdaptor,int trxType)
			throws CTEException {
		this.channelRequest = channelRequest;
		this.channelResponse = channelResponse;
		this.channelAdaptor = channelAdaptor;
		// queryChannelType runs before trxType is assigned, so an override still sees trxType as
		// 0. The base version returns null, and a null type makes the Hashtable lookup in
		// createMultiChannelRegistry throw, which reaches the caller as a CTEException.
		this.channelType = queryChannelType();
		this.trxType = trxType;
		// Has to follow queryChannelType because the registry is keyed by the type just resolved.
		// The handler lookups in CTEChannelRequestHandler depend on this entry.
		MultiChannelRegistry.createMultiChannelRegistry(channelType);
		analyse();
	}
	/**
	 * 返回Adaptor
	 * @return ChannelAdaptor
	 */
	public ChannelAdaptor getChannelAdaptor() {
		return channelAdaptor;
	}
	/**
	 * 返回ChannelEntity中的channelRequest对象
	 * @return Object
	 */
	public Object getChannelRequest() {
		return channelRequest;
	}
	/**
	 * 返回ChannelEntity中的ChannelResponse对象
	 * @return Object
	 */
	public Object getChannelResponse() {
		return channelResponse;
	}
	/**
	 * 返回ChannelEntity中的ChannelSession对象
	 * @return Object
	 */
	public Object getChannelSession() {
		return channelSession;
	}
	/**
	 * 返回ChannelEntity中的channelType
	 * @return String
	 */
	public String getChannnelType() {
		return this.channelType;
	}
	/**
	 * 设置ChannelEntity的ChannelSession
	 * @param channelSession Object
	 */
	public void setChannelSession(Object channelSession) {
		this.channelSession = channelSession;
	}

	/**
	 * 返回ChannelEntity中解析过的业务数据
	 * @return KeyedCollection
	 */
	public KeyedCollection getRequestBizData() {
		return this.channelRequestBizData;
	}

	public Context getActionFlowContext() {
		return this.actionFlowContext;
	}
	public void setActionFlowContext(Context actionFlowContext) {
		this.actionFlowContext  = actionFlowContext;
	}
	/**
	 * 根据名字，返回请求中的数据
	 * @param name String
	 * @return Object
	 */
	public java.lang.Object getRequestValue(String name) {
		// A name that is absent gives null. A null business data collection, as the base analyse
		// leaves it, throws NullPointerException instead.
		try {
			return getRequestBizData().getValueAt(name);
		}catch(CTEObjectNotFoundException e) {
			//这里发生这个异常是正常的
		}
		return null;
	}
	/**
	 * 返回ChannelEntity中解析过的协议数据
	 * @return KeyedCollection
	 */
	public KeyedCollection getRequestProtocolData() {
		return this.channelRequestProtocolData;
	}

	public void analyse() throws CTEException {
		// Both data sets stay null until setChannelRequestBizData or setChannelRequestProtocolData
		// supplies them.
		channelRequestBizData = null;
		channelRequestProtocolData = null;
	}
	/**
	 * 判断ChannelEntity的通道类型
	 * @return String
	 */
	public String queryChannelType()
			throws CTERegisteredChannelTypeException {
		return null;
	}
	public String getChannelType() {
		return channelType;
	}
	public void setChannelRequestBizData(KeyedCollection channelRequestBizData) {
		this.channelRequestBizData = channelRequestBizData;
	}

	public void setChannelRequestProtocolData(KeyedCollection channelRequestProtocolData) {
		this.channelRequestProtocolData = channelRequestProtocolData;
	}

	public int getTrxType() {
		return trxType;
	}
}
