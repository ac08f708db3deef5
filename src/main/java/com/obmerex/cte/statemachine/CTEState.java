/*
 * Represents one state node read from XML. persistentFrom reads its attributes: id, implClass,
 * type, linkContextTo and typeIdInfo. addElement then takes child wrappers by name: a
 * "transitions" wrapper's Transition entries go into a name-keyed map, and an "Actions" wrapper
 * becomes the step runner. activate binds that runner to this state and its machine, runs it
 * against the Context, and wraps any failure. isInteractedState treats a state as waiting for the
 * user only when it has no actions and is neither an operation nor a subFlow. toString writes
 * nested XML-like text with the shared indent counter.
 */
package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.PersistentObject;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Node;

public class CTEState extends PersistentObject implements State 
{
	private String tagName;
	private String implClass;
	private String name;
	private CTEActionWrapper actions = null;
	private CTEStateMachine stateMachine;
	/**
	 * Transitions keyed by name; a later transition with the same name replaces the earlier one.
	 */
	private Hashtable transitions = new Hashtable(10);
	/**
	 * Never null after persistentFrom, which turns a missing type attribute into an empty string.
	 */
	private String type = "";
	private String typeIdInfo=null;
	private boolean chainToMachine=false;

	public CTEState()
	{
		this.type="";
	}

	/**
	 * Does nothing when no Actions wrapper was attached. The wrapper is rebound to this state and
	 * machine before each run because execute reads the machine name while logging. Any failure is
	 * rethrown as CTEStateMachineException carrying the cause's toString text.
	 */
	public void activate(Context context) throws CTEStateMachineException
	{
		if (this.actions != null)
		{
			try
			{
				this.actions.setState(this);
				this.actions.setStateMachine(getStateMachine());
				this.actions.execute(context);
			}catch (Exception e)
			{
				throw new CTEStateMachineException("in StateMachine's activate(Context),Exception:"+e.toString());
			}
		}
	}

	public void addElement(PersistentObject element) throws CTEException
	{
		// Only ObjectsWrapper children are handled, routed by the wrapper's name; any other
		// element or name is ignored.
		if(element instanceof ObjectsWrapper)
		{
			ObjectsWrapper ow = (ObjectsWrapper) element;
			String type = ow.getName();
			if(type.equals("transitions"))
			{
				// Every entry in the transitions wrapper must be a Transition, or the cast throws.
				for (int i = 0; i < ow.objectList.size(); i++)
				{
					Transition transition=(Transition)ow.objectList.elementAt(i);
					this.transitions.put(transition.getName(),transition);
				}
				return;
			}
			if(type.equals("Actions"))
			{
				// An "Actions" wrapper must be a CTEActionWrapper, or the cast throws; a second
				// one replaces the first.
				this.actions = (CTEActionWrapper)element;
			}
		}
	}

	public String getName()
	{
		return this.name;
	}

	public String getNodeAttributeValue(Node aNode,String attrName)
	{
		try
		{
			return 	aNode.getAttributes().getNamedItem(attrName).getNodeValue();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public CTEStateMachine getStateMachine()
	{
		return stateMachine;
	}

	/**
	 * Returns the live map, so a caller's changes affect this state.
	 */
	public Hashtable getTransitions()
	{
		return this.transitions;
	}

	public String getType()
	{
		return this.type;
	}

	public Object persistentFrom(Node aNode) throws CTEException
	{
		this.tagName=aNode.getNodeName();
		this.setName(this.getNodeAttributeValue(aNode,"id"));
		this.implClass=this.getNodeAttributeValue(aNode,"implClass");
		this.type=this.getNodeAttributeValue(aNode,"type");
		// Normalising to empty keeps the getType().equals(...) calls in isInteractedState from
		// failing on a missing attribute.
		if(this.type==null)
			this.type="";
		//如果某个state需要连接到下一个交易场景中，那么可以配置此参数为true
		String chainSM=this.getNodeAttributeValue(aNode,"linkContextTo");
		// Only the exact text "true" enables chaining; any other value leaves the flag unchanged,
		// which is false for a new state.
		if(chainSM!=null && chainSM.equals("true"))
			this.chainToMachine=true;
		this.typeIdInfo=this.getNodeAttributeValue(aNode,"typeIdInfo");
		return this;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setStateMachine(CTEStateMachine stateMachine)
	{
		this.stateMachine=stateMachine;
	}

	/**
	 * Replaces the whole map; later addElement calls add to the new one.
	 */
	public void setTransitions(Hashtable transitions) 
	{
		this.transitions=transitions;
	}

	public void setType(String type)
	{
		this.type=type;
	}

	public String toString()
	{
		StringBuffer buffer=new StringBuffer();
		for(int i=0;i<CTEStateMachine.tabCount;i++)
			{buffer.append("\t");}
		buffer.append("<"+tagName+" id = "+"\""+this.name+"\"");
		// After persistentFrom, type is never null, so a typeless state prints type="".
		if(this.type!=null)
			buffer.append(" type=\""+this.type+"\"");
		if(this.implClass!=null)
			buffer.append(" implClass=\""+this.implClass+"\"");
		buffer.append(">"+"\r\n");
		// The indent rises once for the state body and once more inside transitions, with matching
		// decrements, so the shared counter ends where it started.
		CTEStateMachine.tabCount++;
		if(this.actions!=null)
			buffer.append(actions.toString());
		for(int i=0;i<CTEStateMachine.tabCount;i++)
		{buffer.append("\t");}
		buffer.append("<transitions>"+"\r\n");
		CTEStateMachine.tabCount++;
		// Hashtable enumeration order is unspecified, so transitions may print in a different
		// order from the source.
		Enumeration trans=transitions.elements();
		while(trans.hasMoreElements())
		{
			Transition transition=(Transition)trans.nextElement();
			buffer.append(transition.toString());
		}
		CTEStateMachine.tabCount--;
		for(int i=0;i<CTEStateMachine.tabCount;i++)
		{buffer.append("\t");}
		buffer.append("</transitions>"+"\r\n");
		CTEStateMachine.tabCount--;
		for(int i=0;i<CTEStateMachine.tabCount;i++)
		{buffer.append("\t");}
		buffer.append("</"+tagName+">"+"\r\n");
		return buffer.toString();
	}

	
	public void setOrigName(String origName)
	{
	}
	
	public String getOrigName()
	{
		return null;
	}
	/**
	 * @return Returns the chainToMachine.
	 */
	public boolean isChainToMachine()
	{
		return chainToMachine;
	}
	/**
	 * @param chainToMachine
	 *            The chainToMachine to set.
	 */
	public void setChainToMachine(boolean chainToMachine)
	{
		this.chainToMachine = chainToMachine;
	}
	/**
	 * @return Returns the typeIdInfo.
	 */
	public String getTypeIdInfo() {
		return typeIdInfo;
	}
	/**
	 * @param typeIdInfo The typeIdInfo to set.
	 */
	public void setTypeIdInfo(String typeIdInfo) {
		this.typeIdInfo = typeIdInfo;
	}
	
	/**
	 * 判断该状态是否为‘需要用户交互’状态，若需要用户处理，则返回true，否则false
	 */
	public boolean isInteractedState() {
		// Example: a state of type "operation" or "subFlow", or any state with actions, is not
		// interactive; a state with type "" and no Actions wrapper is.
		if((this.getType().equals("operation")) || 
				(this.getType().equals("subFlow")) ||
				(this.actions != null)
				)
			return false;
		else
			return true;
	}
	

}
