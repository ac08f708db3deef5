/*
 * Scans the formula once from left to right and picks each token's kind from its first character.
 * The result is kept in the package-visible tokens field, which CFormula.setContent reads.
 */
package com.obmerex.util.formula;

import java.util.Vector;

/**
 * 词法分析: 把公式文本切成单词序列。
 * 单词: 'xxx'/"xxx" 字符串(存为 ' 加内容), $变量, 数字, 名称(函数名、true、false、and、or、not),
 * 运算符 && || ! == = != <> < > <= >= ( ) ,
 * 有不能识别的字符或字符串未结束时单词序列为null
 */
public class LexicalAnalyser {

	Vector tokens;

	public LexicalAnalyser() {
	}

	public Vector string2TokenSequence(String formula) {
		tokens = new Vector();
		int i = 0;
		int len = formula == null ? 0 : formula.length();
		while (i < len) {
			char c = formula.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'' || c == '"') {
				// A string ends at the next quote of the same kind and has no escapes, so 'it''s'
				// gives two string tokens.
				int end = formula.indexOf(c, i + 1);
				if (end < 0) {
					tokens = null;
					return null;
				}
				tokens.addElement("'" + formula.substring(i + 1, end));
				i = end + 1;
			} else if (c == '$' || Character.isLetterOrDigit(c) || c == '_') {
				int start = i++;
				// Names, variables and numbers share one rule that accepts letters, digits,
				// underscores and dots. So '$a.b' and '1.5' are single tokens, and so is '12abc'.
				while (i < len && (Character.isLetterOrDigit(formula.charAt(i))
						|| formula.charAt(i) == '_' || formula.charAt(i) == '.'))
					i++;
				tokens.addElement(formula.substring(start, i));
			} else {
				// Two-character operators are tried first, so '<=' is never split into '<' and
				// '='.
				String two = i + 1 < len ? formula.substring(i, i + 2) : "";
				if (two.equals("&&") || two.equals("||") || two.equals("==") || two.equals("!=")
						|| two.equals("<>") || two.equals("<=") || two.equals(">=")) {
					tokens.addElement(two);
					i += 2;
				} else if ("!=<>(),".indexOf(c) >= 0) {
					tokens.addElement(String.valueOf(c));
					i++;
				} else {
					tokens = null;
					return null;
				}
			}
		}
		return tokens;
	}
}
