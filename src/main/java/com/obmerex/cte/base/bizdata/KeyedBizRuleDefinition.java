/*
 * Builds a copy of a keyed compounded element as a new KeyedCollection, copying its header fields,
 * a cloned parameter table and a clone of each child element in index order; any clone failure is
 * rethrown as CTEBizRuleException.
 */
package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.KeyedCompoundedElement;

/**
 * type definition for keyedCollections.
 */
public class KeyedBizRuleDefinition extends CTEBizRuleDefinition {

	/**
	 * The clone method for the KeyedCollection.
	 * 
	 * @param srcObj
	 *            is the KeyedCollection Object which will be cloned.
	 */
	public Object cloneFromObject(Object srcObj) throws CTEBizRuleException {
		KeyedCompoundedElement fromClone = (KeyedCompoundedElement) srcObj;
		KeyedCompoundedElement toClone = null;
		// A null source skips all copying and the method returns null.
		if (fromClone != null) {
			toClone = new KeyedCollection();
			toClone.setName(fromClone.getName());

			toClone.setBizRuleDefinition(fromClone.getBizRuleDefinition());

			toClone.setDynamic(fromClone.isDynamic());
			// firstly , check if the state is a null
			if (fromClone.getState() != null) {
				// The source's state object is handed over as the same reference, not cloned, so
				// both collections share it.
				toClone.setState(fromClone.getState());
			}
			toClone.setErrorInfo(fromClone.getErrorInfo());

			if (fromClone.getParameters() != null) {
				try {
					toClone.setParameters(CTEConstance
							.cloneHashtable(fromClone.getParameters()));
				} catch (CloneNotSupportedException ee) {
					throw new CTEBizRuleException(
							"clone keyed collection failure ,exception:"
									+ ee.getMessage());
				}
			}

			// Elements are cloned one by one; a failure midway throws, so the partly filled copy
			// is never returned.
			for (int i = 0; i < fromClone.size(); i++) {
				try {
					toClone.addElement((DataElement) fromClone.getElementAt(i)
							.clone());
				} catch (CTEException e) {
					throw new CTEBizRuleException(
							"clone keyed collection failure .exception:"
									+ e.getMessage());
				} catch (CloneNotSupportedException e) {
					throw new CTEBizRuleException(
							"clone keyed collection failure ,element not surport clone operation.exception:"
									+ e.getMessage());
				}
			}
		}
		return toClone;

	}

}
