/*
 * Holds a channel's ID, route address and status; only the status can be read or changed after
 * construction.
 */
package com.obmerex.mci.base;

/**
 * 渠道描述:渠道号,路由地址,状态
 */
public class ChannelsDescriptor{

	private String channelID;
	private String routeIP;
	private String status;

	public ChannelsDescriptor(String channelID, String routeIP, String status){
		this.channelID = channelID;
		this.routeIP = routeIP;
		this.status = status;
	}
	public String getStatus(){
		return status;
	}
	public void setStatus(String status){
		this.status = status;
	}
}
