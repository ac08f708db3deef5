package com.obmerex.cte.base.bizdata;

import java.util.Hashtable;

/**
 * a bizData validator for ListedCollection type data.
 */

public class ListedBizDataValidator extends CTEBizDataValidator {
	/**
	 * Constructor of class ListedBizDataValidator.
	 */
	public ListedBizDataValidator() {
	}

	/**
	 * type specific validation for collection data type; no checks are done
	 * for listed collections.
	 * 
	 * @param src
	 *            Object src data object need checked
	 * @param typeDescription
	 *            type description defined in type module
	 * @param byReference
	 *            indicate the method invoker is reference view
	 * @param dataTable
	 *            a hashtable which includes the relevant messages maybe by
	 *            arrested at this context
	 * @return always null
	 */
	public Object validateForType(Object src,
			BizRuleDefinition typeDescription, boolean byReference,
			Hashtable dataTable) throws CTEBizRuleException {
		// Returns null for every input and never throws, so no listed collection fails the
		// type-specific step.
		return null;
	}
}
