/*
 * Holds no state or behaviour; its only member is an empty constructor.
 */
package com.obmerex.ide.editor;

/**
 * XML元素对象生成器(FormulaController.intialize只创建它)
 */
public class XMLElementObjectMaker {

	public XMLElementObjectMaker() {
	}
}
