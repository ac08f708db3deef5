/*
 * Wraps a DOM element to look up a child element by tag name and to read attributes, returning
 * null when either is absent.
 */
package com.obmerex.ide.editor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML元素节点: 按名称查找子元素, 读取属性
 */
public class XMLNode {

	private Element element;

	public XMLNode(Element element) {
		this.element = element;
	}

	public XMLNode findChildNodeNamed(String name) {
		// Only direct children are checked, and the first match in document order wins.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
				return new XMLNode((Element) child);
		}
		return null;
	}

	public String getAttrValue(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
