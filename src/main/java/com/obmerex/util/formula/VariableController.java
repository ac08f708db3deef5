/*
 * CFormula treats a null or invalid result, or a thrown exception, as a failure of the whole
 * formula.
 */
package com.obmerex.util.formula;

/**
 * 变量控制器: 按变量名(含前缀$)给出变量值
 */
public interface VariableController {

	public FormulaValue getVariableValue(String variableName) throws Exception;
}
