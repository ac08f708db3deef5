/*
 * Abstract base for state-aware cross validation: subclasses supply the three-argument xValidate,
 * while the context-only form always returns null.
 */
package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.ActionFlowXValidate;
import com.obmerex.cte.base.Context;

/**
 * This class is abstract
 **/

public abstract class StateMachineXValidate implements ActionFlowXValidate
{
	abstract public String[] xValidate(Context context,String stateName,String actionId) throws Exception;
	
	public String[] xValidate(Context context)
	{
		return null;
	}
}
