/*
 * Adds only constructors to KeyedCompoundedElement; all behaviour is inherited.
 */
package com.obmerex.cte.base;

public class KeyedDataCollection extends KeyedCompoundedElement {

public KeyedDataCollection() {
	super();
}

public KeyedDataCollection(String name) {
	super(name);
}
}
