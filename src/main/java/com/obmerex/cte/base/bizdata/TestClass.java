/*
 * Loads a rule definition XML file, registers the reader with CTEBizRule, then reads and prints
 * the FundsTransfer element; any exception is printed with its stack trace.
 */
package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.DataElement;

public class TestClass {
	public TestClass() {
	}

	public static void main(String[] args) {

		try {
			BizRuleDefReader xmlReader = new BizRuleDefReader();
			xmlReader.loadXMLFile("c:\\cte\\server\\type.xml");

			CTEBizRule.setXMLReader(xmlReader);

			DataElement element = (DataElement) CTEBizRule
					.readObject("FundsTransfer");

			System.out.println(element);

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

	}
}
