package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.BizData;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.PersistentObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import org.w3c.dom.Node;

/**
 * A abstract definition for data type,each of data type repesent a new data
 * type.
 */
public abstract class CTEBizRuleDefinition extends PersistentObject implements
		BizRuleDefinition, RuleDef {
	private String name;
	private Rule type;
	/**
	 * Maps each conversion type name to its converter. One converter may sit under several keys,
	 * and a later put under the same key replaces the earlier one.
	 */
	protected Hashtable converters = new Hashtable(10);
	private String description;
	private BizDataValidator validator;
	private BizDataState initialState;
	/**
	 * Holds parameters from the definition's XML attributes or from setParameter.
	 * getParameterValue falls back to these when the caller's table lacks a key.
	 */
	protected Hashtable keyValuePairs = new Hashtable(10);
	private java.lang.String initialStr;

	private String origName = null;

	/**
	 * add a converter or vaidator to this CTEBizTypeDefinition.
	 * 
	 * @param element
	 *            a converter or a validator
	 */
	public void addElement(PersistentObject element) throws CTEException {
		// A converter is stored under every type it reports, so when two converters share a type
		// the last one added wins. A second validator replaces the first, and any other element is
		// ignored.
		if (element instanceof BizDataConverter) {
			BizDataConverter converter = (BizDataConverter) element;
			String[] suppertedType = converter.getSupportedConversionTypes();
			for (int i = 0; i < suppertedType.length; i++) {
				this.converters.put(suppertedType[i], converter);
			}
		} else if (element instanceof BizDataValidator) {
			this.validator = (BizDataValidator) element;
		}
	}

	/**
	 * convert the src data to a instance object,which valid to this type
	 * description.
	 * 
	 * @param src
	 *            the data to be converted
	 * @param convType
	 *            the representation of data convertted to
	 * @param byReference
	 *            indicate the method invoker is reference view
	 * @param locale
	 *            current input locale
	 * @param dataTable
	 *            where's caller want to present them.
	 * @exception CTEBizRuleException
	 *                if an error occurs,corresponding information maybe go to
	 *                dataTable.
	 */
	public Object convertFrom(Object src, String convType, boolean byReference,
			Locale locale, Hashtable dataTable) throws CTEBizRuleException {
		BizDataConverter converter = this.getConverter(convType);
		return converter.convertFrom(src, this, convType, byReference, locale,
				dataTable);
	}

	/**
	 * convert a instance object to other datatype object.
	 * 
	 * @param src
	 *            a valid instance data
	 * @param convType
	 *            the representation of data convertted to
	 * @param byReference
	 *            indicate the method invoker is reference view
	 * @param locale
	 *            current input locale
	 * @param dataTable
	 *            where's caller want to present them.
	 * @exception CTEBizRuleException
	 *                if an error occurs,corresponding information maybe go to
	 *                dataTable.
	 */
	public Object convertTo(Object src, String convType, boolean byReference,
			Locale locale, Hashtable dataTable) throws CTEBizRuleException {
		BizDataConverter converter = this.getConverter(convType);
		return converter.convertTo(src, this, convType, byReference, locale,
				dataTable);
	}

	/**
	 * get a converter for converting to/from diffenrent representations.
	 * 
	 * @param conversionType
	 *            the representation of data
	 * 
	 * @exception CTEBizRuleException
	 *                if an error occurs
	 */
	public BizDataConverter getConverter(String conversionType)
			throws CTEBizRuleException {
		// Hashtable rejects a null key, so a null conversionType throws NullPointerException here
		// and never reaches the "default" fallback.
		BizDataConverter converter = (BizDataConverter) this.converters
				.get(conversionType);
		// An unknown type falls back to the converter stored under "default". The lookup fails
		// only when that is also absent.
		if (converter == null) {
			converter = (BizDataConverter) this.converters.get("default");
		}
		if (converter == null) {
			throw new CTEBizRuleException("conversion typeed " + conversionType
					+ "not found in " + this.name);
		}
		return converter;
	}

	/**
	 * get all converter defined in this type descript object.
	 */
	public Enumeration getConverters() {
		return this.converters.elements();
	}

	/**
	 * get current data type's implement class information.
	 */
	public Class getImplClass() throws CTEBizRuleException {
		return this.getType().getImplClass();
	}

	/**
	 * return initial state of an instance object.
	 */
	public BizDataState getInitialState() {
		return this.initialState;
	}

	/**
	 * get current data's value,if the parameter "value" is null, the initial
	 * value of current data instance is from initial string of this type.
	 */
	public Object getInitialValue(Hashtable dataTable)
			throws CTEBizRuleException {
		String tmpValue = null;

		// if parameter "value" is not null , init value of this instance
		// is from dataTable object.
		if (dataTable != null) {
			// Only a missing (null) entry falls back to the type's initial string. An empty string
			// from the table is returned as is.
			tmpValue = (String) dataTable.get("value");
		}
		// else init value is from initial string of this type object.
		if (tmpValue == null) {
			tmpValue = this.initialStr;
		}
		return tmpValue;
	}

	/**
	 * get name of current type object.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * get attribute value of xml node.
	 * 
	 * @param aNode
	 *            a xml Node
	 * @param attrName
	 *            attribute name
	 */
	public String getNodeAttributeValue(Node aNode, String attrName) {
		try {
			// Any failure, such as a missing attribute or a node without attributes, yields null
			// instead of an exception.
			return aNode.getAttributes().getNamedItem(attrName).getNodeValue();

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * get value of parameter .
	 * 
	 * @param paramName
	 *            name of parameter
	 * @param dataTable
	 *            user defined parameter table
	 * @return value of the paramter
	 */
	public String getParameterValue(String paramName, Hashtable dataTable) {
		String value = null;
		if (dataTable != null) {
			// The caller's table takes precedence, but only for non-null entries.
			value = (String) dataTable.get(paramName);
		}
		if (value == null) {
			value = (String) this.keyValuePairs.get(paramName);
		}
		return value;

	}

	/**
	 * get type of this type.
	 */
	public Rule getType() {
		return this.type;
	}

	/**
	 * get validator defined in this type object.
	 */
	public BizDataValidator getValidator() {
		return this.validator;
	}

	/**
	 * read type information from a xml node .
	 * 
	 * @param aNode
	 *            xml node of the document
	 * @exception CTEException
	 *                some errors occur in persistent this object .
	 */
	public Object persistentFrom(Node aNode) throws CTEException {
		String id = this.getNodeAttributeValue(aNode, "id");
		// The "id" attribute becomes the name, and a missing one leaves the name null.
		this.name = id;

		this.initialStr = this.getNodeAttributeValue(aNode, "value");

		// A new state is made on every read. It must exist before the loop, because setParameter
		// marks this state mandatory.
		this.initialState = new CTEBizDataState();
		try {
			int i;
			Node node;
			int len = aNode.getAttributes().getLength();
			for (i = 0; i < len; i++) {
				node = aNode.getAttributes().item(i);

				// Every attribute, including id and value, is copied into keyValuePairs. Any
				// exception ends the loop silently, and the attributes read before it stay set.
				this.setParameter(node.getNodeName(), node.getNodeValue());
			}

		} catch (Exception e) {
		}

		// firstly, initialState.mandatory is false.
		String isMandatory = (String) this.keyValuePairs.get("isMandatory");
		// Any value ending in "true" counts. The state is only ever switched to mandatory here,
		// never back.
		if (isMandatory != null && isMandatory.endsWith("true")) {

			this.getInitialState().setMandatory(true);
		}

		return this;
	}

	/**
	 * init & return an instance of this datatype.
	 * 
	 * @param typedData
	 *            the data element to be initialized with the initial value
	 */
	public BizData initializeInstance(BizData typedData)
			throws CTEBizRuleException {

		DataElement dataElement = (DataElement) typedData;
		// typedData must be a DataElement, or the cast throws ClassCastException.
		Object obj = this.getInitialValue(((DataElement) typedData)
				.getParameters());
		// Only a DataField gets the initial value. A null or empty-string value leaves the field's
		// current value untouched.
		if (dataElement instanceof DataField) {
			if (obj != null) {
				if (obj instanceof java.lang.String) {
					java.lang.String tmp = (java.lang.String) obj;
					if (tmp.length() != 0)
						dataElement.setValue(obj);
				} else
					dataElement.setValue(obj);
			}

		}
		return (BizData) dataElement;

	}

	/**
	 * set a parameter's value of a key name.
	 */
	public void setParameter(String name, String value) {
		// Hashtable throws NullPointerException for a null name or value.
		this.keyValuePairs.put(name, value);
		// Requires persistentFrom to have created the initial state first. Only the exact value
		// "true" counts, and the flag is never cleared here.
		if (name.equals("isMandatory") && value.equals("true")) {
			this.getInitialState().setMandatory(true);
		}

	}

	/**
	 * set the type which represent data structure .
	 */
	public void setType(Rule aType) {
		this.type = aType;
	}

	/**
	 * validate a input data for this data type with a specified datatabe.
	 * 
	 * @param src
	 *            src input data .
	 * @param conType
	 *            input data's type with features
	 * @param byReference
	 *            indicate the method invoker is reference view
	 * @param dataTable
	 *            user defined parameter table
	 */
	public Object validate(Object src, String conType, boolean byReference,
			Hashtable dataTable) throws CTEBizRuleException {
		// a mandatory field with a null or empty input fails validation.

		if (byReference) {

			// Used only to label the error messages below.
			String id = "";

			if (dataTable != null) {
				id = (String) dataTable.get("id");
			}

			/*
			 * see if there is an initial statr to specified by a dataTable
			 * object,if not,the statr is from initial states defined in this
			 * type .
			 */
			boolean isMandatory = this.isMandatoryChekc(dataTable);

			// The mandatory checks run only when byReference is true. A null value fails, and so
			// does an empty String; other empty objects pass.
			if (isMandatory) {
				if (src == null) {
					String msg = "in Type data field " + id
							+ ",Validation failed since an"
							+ " null value is not allowed" + " for a "
							+ "mandatory field";
					throw new CTEBizRuleException(msg);
				}
				if (src instanceof String) {
					if (((String) src).length() == 0) {
						String msg = "in Type data field "
								+ id
								+ ",validate failure:the input data is empty,but not permission.";
						throw new CTEBizRuleException(msg);
					}
				}
			}
		}

		// first,convert a src obj to a valid instance object about current
		// type representation.
		BizDataConverter converter = this.getConverter(conType);

		// Conversion always uses the JVM default locale.
		Object bobject = converter.convertFrom(src, this, conType, byReference,
				Locale.getDefault(), dataTable);

		// then,validate the instace object converted from convertFrom()
		// method.
		if (this.validator == null) {
			// Without a validator, the converted value is returned unchecked.
			return bobject;
		}
		return validator.validate(bobject, this, byReference, dataTable);

	}

	/**
	 * An "isMandatory" entry in dataTable overrides the type, so a table value of "false" makes
	 * even a mandatory type optional. Without an entry, the type's initial state decides.
	 */
	public boolean isMandatoryChekc(Hashtable dataTable) {
		String isMandatory = null;
		if (dataTable != null) {
			isMandatory = (String) dataTable.get("isMandatory");
		}
		if (isMandatory != null) {
			return isMandatory.endsWith("true");
		} else {

			return this.getInitialState().isMandatory();
		}
	}

	public void setOrigName(String originalName) {
		origName = originalName;
	}

	public String getOrigName() {
		return origName;
	}

}
