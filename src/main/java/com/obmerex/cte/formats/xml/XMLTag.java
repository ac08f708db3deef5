package com.obmerex.cte.formats.xml;

import com.obmerex.cte.base.DataElement;

/**
 * Implemented by formats bound to an XML tag, named by the config's tagName attribute.
 */
public interface XMLTag
{

	/**
	 * 获取标签的名字
	 * @return String - 标签名字
	 */
	String getXMLTagName();

	/**
	 * 设置XML标签的名字, 也就是配置文件中tagName属性所对应的值; 在persistentFrom里面调用
	 */
	void setXMLTagName(String aXMLTagName);

	/**
	 * 得到对应当前DataElementFormat的值
     * @param dataElement DataElement 要放置值的dataElement
	 * @return String 返回要放置的值
	 */
	String getValue(DataElement dataElement);
}
