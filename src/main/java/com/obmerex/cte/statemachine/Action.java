/*
 * Contract for a step run against a Context, linked to the State and CTEStateMachine it belongs
 * to.
 */
package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.Context;

public interface Action
{
	public void execute(Context context) throws Exception; 
	
	public void setState(State state);
	
	public State getState();
	
	public void setStateMachine(CTEStateMachine machine);
	
	public CTEStateMachine getStateMachine();
}
