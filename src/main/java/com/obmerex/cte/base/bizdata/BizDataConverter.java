/*
 * Declares the converter contract. convertTo and convertFrom map a value to and from a named
 * property form under a BizRuleDefinition, given a deep flag, a locale and a data table.
 * Implementers also list their supported conversion types, check definition parameters and resolve
 * parameter values.
 */
package com.obmerex.cte.base.bizdata;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The interface of Converter.
 */
public interface BizDataConverter
{
	public Object convertTo(Object src,BizRuleDefinition typeDescription,String outputBizDataPropertyName,boolean isDeep,Locale locale,Hashtable dataTable)throws CTEBizRuleException;
	public Object convertFrom(Object src,BizRuleDefinition typeDescription,String inputBizDataPropertyName,boolean isDeep,Locale locale,Hashtable dataTable)throws CTEBizRuleException;
	/**
	 * To get the convert types which are supported by this converter.
	 */
	public String[] getSupportedConversionTypes();
	public void validateParams(BizRuleDefinition typeDescription)throws CTEBizRuleException;
	public String getParamValue(BizRuleDefinition btDef,String paramName,Hashtable dataTable)throws CTEBizRuleException;
}
