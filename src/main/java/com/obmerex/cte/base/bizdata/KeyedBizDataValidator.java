package com.obmerex.cte.base.bizdata;

import java.util.Hashtable;

/**
 * a bizData validator for KeyedCollection type data.
 */
public class KeyedBizDataValidator extends CTEBizDataValidator {
	/**
	 * Constructor of class KeyedBizDataValidator.
	 */
	public KeyedBizDataValidator() {
	}

	/**
	 * type specific validation; no checks are done for keyed collections.
	 * 
	 * @param src
	 *            the input data .
	 * @param typeDescription
	 *            type description defined in type module.
	 * @param byReference
	 *            indicate the method invoker is reference view
	 * @param dataTable
	 *            parameter and user defined datas
	 * @return always null
	 * @exception CTEBizRuleException
	 *                if some exception occurs
	 */
	public Object validateForType(Object src,
			BizRuleDefinition typeDescription, boolean byReference,
			Hashtable dataTable) throws CTEBizRuleException {
		// Returns null for every input and never throws, so no keyed collection fails the
		// type-specific step.
		return null;
	}
}
