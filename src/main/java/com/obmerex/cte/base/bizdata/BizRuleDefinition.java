package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.BizData;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * It contains a type and a set of properties which  describe the type.
 */
public interface BizRuleDefinition
{
	
	/**
	 * Sets the type of this BizRuleDefinition.
	 * @param bizRule - The associated type descriptor object
	 */
	public void setType(Rule bizRule);
	/**
	 * return the associated rule with the BizRuleDefinition
	 */

	public Rule getType();
	/**
	 * Returns the name of this BizRuleDefinition
	 */
	public String getName();
	/**
	 * Produces a value of this definition's type from src.
	 */
	public Object cloneFromObject(Object src)throws CTEBizRuleException;
	
	/**
	 * initialize the typedData
	 * @param	typedData	- the data instance to initialize
	 */
	public BizData initializeInstance(BizData typedData)throws CTEBizRuleException;
	/**
	 * Formats src for output; outputBizDataPropertyName selects the converter.
	 */
	public Object convertTo(Object src,String outputBizDataPropertyName,boolean isDeep, Locale aLocale, Hashtable dataTable) throws CTEBizRuleException;
	/**
	 * Parses src back into the type's value; the reverse of convertTo.
	 */
	public Object convertFrom(Object src,String inputBizDataPropertyName,boolean parsingDataPassed,Locale aLocale,Hashtable dataTable)throws CTEBizRuleException;
	public BizDataConverter getConverter(String inputBizDataPropertyName)throws CTEBizRuleException;
	public Enumeration getConverters();
	public Object validate(Object src,String validationType,boolean isDeep,Hashtable dataTable)throws CTEBizRuleException;
	public BizDataValidator getValidator();
	
	
	
	/**
	 * Returns the class of the object for which this  BizRuleDefinition describes.
	 * @see Rule
	 */
	public Class getImplClass()throws CTEBizRuleException;
	
	/**
	 * Returns null when the parameter is not defined; CTEBizRule treats null "size" as 1.
	 */
	public String getParameterValue(String paramName,Hashtable dataTable);
	
	
} // end interface
