/*
 * Describes a state. CTEStateMachine branches on its type string ("operation", "subFlow",
 * "final"), looks up its transitions by the "state.event" key, and runs states automatically until
 * isInteractedState returns true.
 */
package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.Context;

import java.util.Hashtable;

public interface State {

  public void setName(String name);

  public String getName();

  public void setType(String type);

  public String getType();

  public void setTransitions(Hashtable transitions);

  public Hashtable getTransitions();

  public CTEStateMachine getStateMachine();

  public void setStateMachine(CTEStateMachine stateMachine);

  public void activate(Context context) throws CTEStateMachineException;

  public boolean isInteractedState();

}
