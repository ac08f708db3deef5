/*
 * Contract for a named, cloneable data element that also carries a business rule definition, set
 * and read through paired accessors.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.BizRuleDefinition;

/**
Service framework data's Element interface.
*/
public interface BizData extends CTECloneable {
	public String getName();

	public BizRuleDefinition getBizRuleDefinition();

	public void setName(String pName);

	public void setBizRuleDefinition(BizRuleDefinition def);

	public Object clone() throws CloneNotSupportedException;
}
