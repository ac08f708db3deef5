/*
 * Evaluates the token list by recursive descent over a shared position. or, and, not, compare and
 * primary run from loosest to tightest binding, and each consumes tokens through peek, next and
 * expect. getValue resets the position. It returns the invalid value for any thrown failure, any
 * leftover token or an empty list. A formula that uses variables or functions needs the matching
 * controller set first.
 */
package com.obmerex.util.formula;

import java.util.Vector;

/**
 * 公式求值: 对词法分析得到的单词序列求值。
 * 语法: 或 ||(or), 与 &&(and), 非 !(not), 比较 == = != <> < > <= >=
 * (两边都是数字时按数值比较, 否则按字符串), 括号, 函数 名称(参数,...), $变量, 字符串, 数字, true/false。
 * 任何错误(语法、变量或函数无效)的结果都是无效类型6
 */
public class CFormula {

	private VariableController variableController;

	private FunctionController functionController;

	private Vector tokens;

	private int pos;

	public CFormula() {
	}

	public void setVariableController(VariableController controller) {
		variableController = controller;
	}

	public void setFunctionController(FunctionController controller) {
		functionController = controller;
	}

	public void setContent(LexicalAnalyser lexical) {
		tokens = lexical.tokens;
	}

	public FormulaValue getValue() {
		try {
			if (tokens == null || tokens.isEmpty())
				return invalid();
			pos = 0;
			FormulaValue value = or();
			if (pos < tokens.size())
				return invalid();
			return value;
		} catch (Exception e) {
			return invalid();
		}
	}

	private FormulaValue or() throws Exception {
		FormulaValue left = and();
		// Both operands are always evaluated and checked as booleans, because parsing the right
		// side is what moves the cursor past it. So 'true or 1' is invalid.
		while (next("||") || next("or"))
			left = bool(bool(left) | bool(and()));
		return left;
	}

	private FormulaValue and() throws Exception {
		FormulaValue left = not();
		while (next("&&") || next("and"))
			left = bool(bool(left) & bool(not()));
		return left;
	}

	private FormulaValue not() throws Exception {
		// Recursion lets negations stack, so 'not not true' gives true; the operand must be
		// boolean.
		if (next("!") || next("not"))
			return bool(!bool(not()));
		return compare();
	}

	private FormulaValue compare() throws Exception {
		FormulaValue left = primary();
		String op = peek();
		// Only one comparison is taken, so 'a < b < c' leaves tokens behind and getValue returns
		// invalid.
		if (!"==".equals(op) && !"=".equals(op) && !"!=".equals(op) && !"<>".equals(op)
				&& !"<".equals(op) && !">".equals(op) && !"<=".equals(op) && !">=".equals(op))
			return left;
		pos++;
		FormulaValue right = primary();
		int c;
		// If either side is boolean, both must be, and only equality operators are allowed; c
		// records equal as 0 and different as 1.
		if (left.nDataType == 3 || right.nDataType == 3) {
			c = bool(left) == bool(right) ? 0 : 1;
			if (!"==".equals(op) && !"=".equals(op) && !"!=".equals(op) && !"<>".equals(op))
				throw new Exception("boolean compared by " + op);
		} else {
			String l = left.sStringValue() == null ? "" : left.sStringValue();
			String r = right.sStringValue() == null ? "" : right.sStringValue();
			try {
				// Numeric comparison is tried first, so '10' against '9' gives 10 > 9. If either
				// side does not parse, as with 'abc' against '9', plain string order is used, in
				// which '10' would sort before '9'.
				c = Double.compare(Double.parseDouble(l), Double.parseDouble(r));
			} catch (NumberFormatException e) {
				c = l.compareTo(r);
			}
		}
		if ("==".equals(op) || "=".equals(op))
			return bool(c == 0);
		if ("!=".equals(op) || "<>".equals(op))
			return bool(c != 0);
		if ("<".equals(op))
			return bool(c < 0);
		if (">".equals(op))
			return bool(c > 0);
		if ("<=".equals(op))
			return bool(c <= 0);
		return bool(c >= 0);
	}

	private FormulaValue primary() throws Exception {
		String token = peek();
		if (token == null)
			throw new Exception("formula ends too early");
		pos++;
		FormulaValue value;
		char c = token.charAt(0);
		if (token.equals("(")) {
			value = or();
			expect(")");
		} else if (c == '\'') {
			value = new FormulaValue();
			value.nDataType = 2;
			// The lexer marks string tokens with a leading quote; dropping it leaves the content.
			value.sStringValue(token.substring(1));
		} else if (c == '$') {
			value = variableController.getVariableValue(token);
		} else if (Character.isDigit(c)) {
			// Parsed only to reject malformed numbers such as '1.2.3' or '12abc'; the text itself
			// is kept as the value.
			Double.parseDouble(token);
			value = new FormulaValue();
			value.nDataType = 1;
			value.sStringValue(token);
		} else if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
			value = bool(token.equalsIgnoreCase("true"));
		} else if (Character.isLetter(c) || c == '_') {
			// Any other name is a function call, so it must be followed by '('; a bare name is an
			// error.
			expect("(");
			Vector args = new Vector();
			if (!next(")")) {
				do {
					args.addElement(or());
				} while (next(","));
				expect(")");
			}
			value = functionController.getFunctionValue(token, args);
		} else
			throw new Exception("unexpected " + token);
		// A null or invalid result from a variable or function fails the whole formula.
		if (value == null || value.nDataType == 6)
			throw new Exception("invalid value at " + token);
		return value;
	}

	private String peek() {
		return pos < tokens.size() ? (String) tokens.elementAt(pos) : null;
	}

	private boolean next(String token) {
		if (token.equals(peek())) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String token) throws Exception {
		if (!next(token))
			throw new Exception(token + " expected");
	}

	private static boolean bool(FormulaValue value) throws Exception {
		if (value.nDataType != 3)
			throw new Exception("not a boolean");
		return value.bBooleanValue();
	}

	private static FormulaValue bool(boolean b) {
		FormulaValue value = new FormulaValue();
		value.nDataType = 3;
		value.bBooleanValue(b);
		return value;
	}

	private static FormulaValue invalid() {
		return new FormulaValue();
	}
}
