/*
 * Declares the validator contract: validate checks a value against a BizRuleDefinition, and
 * getParamValue resolves a named rule parameter.
 */
package com.obmerex.cte.base.bizdata;

import java.util.Hashtable;

/**
 * The interface of Validator.
 */
public interface BizDataValidator
{
	public Object validate(Object src,BizRuleDefinition typeDescription,boolean isDeep,Hashtable dataTable)throws CTEBizRuleException;
	public String getParamValue(BizRuleDefinition btDef,String paramName,Hashtable dataTable)throws CTEBizRuleException;
}
