/*
 * Signals state machine failures, such as an unknown transition or a null target state.
 */
package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.CTEException;

public class CTEStateMachineException extends CTEException
{
	public CTEStateMachineException() {};

	public CTEStateMachineException(String msg){
	    super(msg);
	}

}
