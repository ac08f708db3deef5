package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.BizDataState;
import com.obmerex.cte.base.bizdata.BizRuleDefinition;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

/**
 * <code>IndexedCollection</code> is a collection of data elements accessed by index.
 */
public class IndexedCollection extends IndexedDataCollection {

	/**
	 * Constructs a new empty IndexedCollection.
	 */
	public IndexedCollection() {
		super();
	}

	/**
	 * Constructs a new IndexedCollection with the specified name using 
	 * indices for order
	 * @param name String required. Name of IndexedCollection.
	 */
	public IndexedCollection(String name) {
		super(name);
	}

	/**
	 * Clone the IndexedCollection
	 */
	public Object clone() throws CloneNotSupportedException {
		try{
			IndexedCollection cloned;
			BizRuleDefinition descriptor = getBizRuleDefinition();
			if (descriptor != null) {
				// Let the descriptor duplicate the correct class of
				// indexed collection
				try {
					cloned = (IndexedCollection) descriptor.cloneFromObject(this);
					return cloned;
				} catch (CTEBizRuleException e) {
					throw new CloneNotSupportedException("CTEBizRuleException trying to clone indexed collection");
				}
			} else {
				cloned = new IndexedCollection();
				cloned.setName(getName());
				cloned.setBizRuleDefinition(getBizRuleDefinition());
	
				if (getState() != null) {
					cloned.setState((BizDataState) getState().clone());
				}
				if (getParameters() != null) {
					cloned.setParameters(CTEConstance.cloneHashtable(getParameters()));
				}
								
				// Each element is cloned rather than shared with the copy.
				for (int i = 0; i < getSize(); i++) {
					cloned.addElement((DataElement) getElementAt(i).clone());
				}
				return cloned;
			}
		}catch(Exception e){
			// Any failure, including a failed element clone, surfaces as
			// CloneNotSupportedException carrying only the original message.
			throw new CloneNotSupportedException(e.getMessage());
		}
	}
	
}
