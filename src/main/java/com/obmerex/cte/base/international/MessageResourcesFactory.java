/*
 * Hands out a new factory and a new MessageResources on each call; nothing is cached or shared.
 */
package com.obmerex.cte.base.international;

/**
 * 创建按名称装载的消息资源
 */
public class MessageResourcesFactory {

	public static MessageResourcesFactory createFactory() {
		return new MessageResourcesFactory();
	}

	public MessageResources createResources(String name) {
		return new MessageResources(name);
	}
}
