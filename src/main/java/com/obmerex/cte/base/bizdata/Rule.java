/*
 * Declares a rule type: it creates instances from an XML node, with or without a given rule
 * definition, holds rule definitions reachable by index or name plus a default, and reports its
 * name and implementation class.
 */
package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.CTEInvalidParameterException;
import com.obmerex.cte.base.CTEObjectExistException;

import org.w3c.dom.Node;

public interface Rule {

	public Object createInstance(BizRuleDefinition typeConfig, Node node)
			throws CTEObjectExistException, CTEBizRuleException,
			CTEInvalidParameterException;

	public Object createInstance(Node node) throws CTEObjectExistException,
			CTEBizRuleException, CTEInvalidParameterException;

	public BizRuleDefinition getDefaultBizRuleDefinition();

	public Class getImplClass();

	public String getName();

	public BizRuleDefinition getBizRuleDefinition(int index);

	public BizRuleDefinition getBizRuleDefinition(String name);

	public void reset();

	public void addBizRuleDefinition(BizRuleDefinition typeDef)
			throws CTEBizRuleException;

}
