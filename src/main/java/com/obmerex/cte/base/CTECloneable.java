package com.obmerex.cte.base;

/**
Service framework super interface.
*/

public interface CTECloneable extends Cloneable {

	/**
	 * public clone method
	 */
	public Object clone() throws CloneNotSupportedException;
}
