/*
 * Base element whose lookups all return null and whose setValueAt ignores its input, so a lookup
 * through it yields null rather than throwing CTEObjectNotFoundException.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;


public class CompoundedElement extends DataElement {

	public CompoundedElement() {}

	public CompoundedElement(String name) {
		super(name);
	}

	public DataElement getElementAt(String name) throws CTEObjectNotFoundException {
		return null;
	}
	public Object getValueAt(String dataName) throws CTEObjectNotFoundException {
		return null;
	}

	public void setValueAt(String name, Object value)  throws CTEObjectNotFoundException, CTEBizRuleException {
	}

	public DataElement getElementExt(String name) throws CTEObjectNotFoundException {
		return null;
	}

}
