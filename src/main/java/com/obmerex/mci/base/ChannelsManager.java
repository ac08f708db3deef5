package com.obmerex.mci.base;

import java.util.Hashtable;

/**
 * 渠道管理器
 */
public class ChannelsManager{
	public static final String ACTIVE = "0";//激活状态
	public static final String INACTIVE = "1";//取消激活状态
	
	private Hashtable channelsList = new Hashtable();//注册的渠道列表
	
	/**
	 * 渠道注册
	 * @param channelID java.lang.String
	 * @param routeIP java.lang.String
	 */
	public void regist(String channelID, String routeIP,String channelStatus){

		// An ID that is already registered is ignored, so the first route and status are kept and
		// a later call does not overwrite them.
		if(channelsList.get(channelID) == null){
			ChannelsDescriptor cd = new ChannelsDescriptor(channelID,routeIP,channelStatus);
			channelsList.put(channelID,cd);
		}
	}
	/**
	 * 渠道注销
	 * @param channelID java.lang.String
	 */
	public void logout(String channelID){
		channelsList.remove(channelID);
	}
	/**
	 * 设置渠道状态
	 * @param channelID java.lang.String
	 * @param channelStatus java.lang.String
	 */
	public void setChannelStatus(String channelID, String channelStatus){
		// The channel must already be registered, because the lookup yields null for an unknown
		// ID.
		ChannelsDescriptor cd = (ChannelsDescriptor)channelsList.get(channelID);
		cd.setStatus(channelStatus);
	}
	/**
	 * 获得渠道状态
	 * @param channelID java.lang.String
	 * @return java.lang.String
	 */
	public String getChannelStatus(String channelID){
		ChannelsDescriptor cd = (ChannelsDescriptor)channelsList.get(channelID);
		return cd.getStatus();
	}
	/**
	 * 读取渠道注册列表---返回注册渠道注册的Hashtable
	 * 主要为了对渠道的工作状态进行监控
	 * @return java.util.Hashtable
	 */
	public Hashtable getChannelsList(){
		// This returns the live table itself, so changes the caller makes are seen here too.
		return channelsList;
	}
	/**
	 * 设置渠道访问计数
	 * @param channelID java.lang.String
	 */
	public void channelUserPlus(String channelID){
		ChannelsDescriptor cd = null;
		if(channelsList.get(channelID) != null){
			 cd = (ChannelsDescriptor)channelsList.get(channelID);
		}
	}
}
