package com.obmerex.cte.base.bizdata;

import java.util.Hashtable;
import java.util.Locale;

/**
 * a bizData converter for KeyedCollection type data.
 */
public class KeyedBizDataConverter extends CTEBizDataConverter {
	/**
	 * Constructor of class KeyedBizDataConverter.
	 */
	public KeyedBizDataConverter() {
	}

	/**
	 * convert the src data to a instance object,,which valid to this type
	 * representation.
	 * 
	 * @param src
	 *            the data to be converted
	 * @param convType
	 *            the representation of data convertted to
	 * @param byReference
	 *            if method invoker is a reference
	 * @param locale
	 *            current input locale
	 * @param dataTable
	 *            where's caller want to present them.
	 * @exception CTEBizRuleException
	 *                if an error occurs,corresponding information maybe go to
	 *                dataTable.
	 */
	public Object convertFrom(Object src, BizRuleDefinition typeDescription,
			String convType, boolean byReference, Locale locale,
			Hashtable dataTable) throws CTEBizRuleException {
		// This is an identity conversion: src is returned as the same object, and null stays null.
		// The type, locale and table are ignored, and this never throws.
		return src;
	}

	/**
	 * convert a instance object to other datatype object with specified
	 * representation.
	 * 
	 * @param src
	 *            data to be converted
	 * @param convType
	 *            the type of data to be converted to
	 * @param byReference
	 *            the fact that method invoker maybe a reference
	 * @param locale
	 *            current input locale
	 * @param dataTable
	 *            the place for container to send information to,especially for
	 *            exception.
	 * @exception CTEBizRuleException
	 *                any exception occurs here .information maybe goes to
	 *                dataTable.
	 */
	public Object convertTo(Object src, BizRuleDefinition typeDescription,
			String convType, boolean byReference, Locale locale,
			Hashtable dataTable) throws CTEBizRuleException {
		// Also returns src itself, so a change made to the result is also made to the source
		// collection.
		return src;
	}
}
