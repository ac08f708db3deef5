package com.obmerex.cte.base.bizdata;

/**
 * CTEBizRuleDefinition stores each parameter and can flag itself mandatory.
 */
public interface RuleDef {

	/**
	 * add or modify a parameter.
	 * 
	 * @param name
	 *            parameter name
	 * @param value
	 *            parameter value
	 */
	public void setParameter(String name, String value);
}
