/*
 * CFormula treats a null or invalid result as a failure of the whole formula.
 */
package com.obmerex.util.formula;

import java.util.Vector;

/**
 * 函数控制器: 按函数名和已求值的参数(FormulaValue)给出函数值, 未知函数返回null
 */
public interface FunctionController {

	public FormulaValue getFunctionValue(String functionName, Vector args);
}
