/*
 * Copies an IndexedCollection into a new IndexedCollection: name, rule definition, a cloned state,
 * error info and a cloned parameter table are set first, then each child element is cloned and
 * added in index order. Clone or lookup failures surface as CTEBizRuleException.
 */
package com.obmerex.cte.base.bizdata;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.IndexedCollection;

/**
 * type definition for indexed collections.
 */
public class ListedBizRuleDefinition extends CTEBizRuleDefinition {
	/**
	 * Constructor of class ListedBizRuleDefinition.
	 */
	public ListedBizRuleDefinition() {

	}

	/**
	 * The clone method for the IndexedCollection.
	 * 
	 * @param srcObj
	 *            is the IndexedCollection Object which will be cloned.
	 */
	public Object cloneFromObject(Object srcObj) throws CTEBizRuleException {

		IndexedCollection cloneObject = (IndexedCollection) srcObj;
		IndexedCollection copyObject = null;

		if (srcObj != null) {
			BizRuleDefinition desc = cloneObject.getBizRuleDefinition();

			copyObject = new IndexedCollection();
			copyObject.setName(cloneObject.getName());
			copyObject.setBizRuleDefinition(desc);

			if (cloneObject.getState() != null) {
				// The state goes through clone() here rather than being passed as the same
				// reference, as the keyed definition does.
				copyObject.setState((BizDataState) cloneObject.getState()
						.clone());
			}

			copyObject.setErrorInfo(cloneObject.getErrorInfo());
			if (cloneObject.getParameters() != null) {
				try {
					copyObject.setParameters(CTEConstance
							.cloneHashtable(cloneObject.getParameters()));
				} catch (CloneNotSupportedException ee) {
					throw new CTEBizRuleException(
							"clone IndexedCollection failure,exception:"
									+ ee.getMessage());
				}
			}
		}

		// A null source returns null before the loop, which would otherwise call size() on a null
		// collection.
		if (srcObj == null) {
			return null;
		}
		for (int i = 0; i < cloneObject.size(); i++) {
			try {
				DataElement element = null;
				try {
					element = (DataElement) cloneObject.getElementAt(i);
				} catch (Exception ex) {
					element = null;
				}
				if (element != null) {
					copyObject.addElement((DataElement) element.clone());
				} else {
					throw new CTEBizRuleException(
							"clone IndexedCollection failure,element is null.");
				}
			} catch (CloneNotSupportedException e) {
				throw new CTEBizRuleException(
						"clone IndexedCollection failure,element not surport clone operation.exception msg:"
								+ e.getMessage());
			}
		}
		return copyObject;

	}

}
