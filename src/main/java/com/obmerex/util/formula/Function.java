/*
 * Base for formula functions: callers pass the argument list with setArgs, then getValue computes
 * a result from args. functionController is a public field left for callers to set.
 */
package com.obmerex.util.formula;

import java.util.Vector;

/**
 * 自定义函数: 由FormulaController按配置的类名创建, 设置参数后求值
 */
public abstract class Function {

	public FunctionController functionController;

	protected Vector args;

	public Function() {
	}

	public void setArgs(Vector args) {
		this.args = args;
	}

	public abstract FormulaValue getValue() throws Exception;
}
