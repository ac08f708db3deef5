/*
 * Evaluates arithmetic by recursive descent over one shared cursor. expression handles + and -,
 * term handles * and /, and factor handles unary minus, parentheses and numbers. As a result,
 * multiplication binds tighter than addition, and operators of one level group left to right.
 * compute rejects any text left over after the top-level expression.
 */
package com.obmerex.util.algorithm;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * 四则运算表达式求值: 数字(可带小数点), + - * /, 括号, 负号;
 * 按十进制精确计算, 结果以普通数字串返回
 */
public class Arithmetic {

	private String exp;

	private int pos;

	private Arithmetic(String exp) {
		this.exp = exp;
	}

	/**
	 * 计算表达式的值, 表达式有误或除数为零时抛出ArithmeticException
	 */
	public static String compute(String exp) {
		Arithmetic a = new Arithmetic(exp);
		BigDecimal value = a.expression();
		a.skipSpace();
		if (a.pos < exp.length())
			throw new ArithmeticException("unexpected '" + exp.charAt(a.pos) + "' at " + a.pos + " in " + exp);
		return value.toPlainString();
	}

	public static boolean isNumber(char c) {
		return (c >= '0' && c <= '9') || c == '.';
	}

	public static boolean isOperator(char c) {
		return c == '+' || c == '-' || c == '*' || c == '/' || c == '(' || c == ')';
	}

	private BigDecimal expression() {
		BigDecimal value = term();
		while (true) {
			char c = next();
			if (c == '+') {
				pos++;
				value = value.add(term());
			} else if (c == '-') {
				pos++;
				value = value.subtract(term());
			} else {
				return value;
			}
		}
	}

	private BigDecimal term() {
		BigDecimal value = factor();
		while (true) {
			char c = next();
			if (c == '*') {
				pos++;
				value = value.multiply(factor());
			} else if (c == '/') {
				pos++;
				// Division rounds to 16 significant digits, so 1/3 gives 0.3333333333333333. It
				// then strips trailing zeros, so 6/3 gives 2; a zero divisor makes BigDecimal
				// throw ArithmeticException.
				value = value.divide(factor(), MathContext.DECIMAL64).stripTrailingZeros();
			} else {
				return value;
			}
		}
	}

	private BigDecimal factor() {
		char c = next();
		if (c == '-') {
			pos++;
			// Recursing lets minus signs stack, so --5 gives 5.
			return factor().negate();
		}
		if (c == '(') {
			pos++;
			BigDecimal value = expression();
			if (next() != ')')
				throw new ArithmeticException("missing ')' in " + exp);
			pos++;
			return value;
		}
		int start = pos;
		// Digits and dots are collected without checking their form, so '1.2.3' reaches the
		// BigDecimal constructor and is reported as a bad number.
		while (pos < exp.length() && isNumber(exp.charAt(pos)))
			pos++;
		if (start == pos)
			throw new ArithmeticException("number expected at " + start + " in " + exp);
		try {
			return new BigDecimal(exp.substring(start, pos));
		} catch (NumberFormatException e) {
			throw new ArithmeticException("bad number " + exp.substring(start, pos) + " in " + exp);
		}
	}

	/** 跳过空格, 返回下一个字符, 已到末尾时返回0 */
	private char next() {
		skipSpace();
		return pos < exp.length() ? exp.charAt(pos) : 0;
	}

	private void skipSpace() {
		while (pos < exp.length() && exp.charAt(pos) == ' ')
			pos++;
	}
}
