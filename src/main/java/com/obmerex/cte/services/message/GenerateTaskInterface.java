package com.obmerex.cte.services.message;

/**
 * 产生待发消息接口
 */
public interface GenerateTaskInterface {
	/**
	 * 产生任务
	 */
	public void generateTask();
}
