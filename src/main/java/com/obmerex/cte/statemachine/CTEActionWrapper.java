/*
 * Holds the MCIAction steps of one state and runs them as a small branching flow. addElement
 * collects the steps by name, and execute walks them by index. After each step, execute picks the
 * next one from that action's biz table: it looks up "on<result>Do", then "onOtherDo", and
 * otherwise uses "next". Progress and timings go to CTEConstance under the state machine's name,
 * so setStateMachine must be called before execute. toString renders XML-like text using the
 * static indent counter CTEStateMachine.tabCount.
 */
package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTPHashtable;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.PersistentObject;
import com.obmerex.mci.base.MCIAction;

import org.w3c.dom.Node;

public class CTEActionWrapper extends ObjectsWrapper implements Action
{

	private String tagName;

	/**
	 * Steps keyed by name but also reached by position; execute relies on both lookups.
	 */
	private CTPHashtable actions = new CTPHashtable();

	private State state = null;

	private CTEStateMachine stateMachine = null;

	/**
	 * Only MCIAction children are kept, and other elements are silently ignored; a second action
	 * with an existing name is rejected with a CTEException.
	 */
	public void 	addElement(PersistentObject element) throws CTEException{
		if(element instanceof MCIAction){
			if(this.actions.isObjectExist(element.getName()))
				throw new CTEException("in "+"StateMachine "+this.getStateMachine().getName()+"'s state "+this.getState().getName()+",in actions opstep "+element.getName()+" defined duplicate!");
			else
				this.actions.addObject(element.getName(),element);
		}
	}

	public void execute(Context context) throws Exception{
		String sessionId=null;
		try{
			sessionId=(String)context.getValueAt("dse_sessionId");
		}catch (Exception e){
			sessionId=null;
		}
		// Start of the whole run; the total in milliseconds is logged after the loop ends.
		long curTime = System.currentTimeMillis();
		int idx = 0;
		String actionConditionLogic="";
		String actionConditionObjectAction="";
		// With no actions the method returns before any end or duration record is written.
		if(this.actions.getSize()<1)
			return ;
		String actionsResult="";
		CTPHashtable actionBizz=null;
		MCIAction action=null;
		// idx moves forward on "next" but can jump to any named step, including an earlier one, so
		// steps may repeat; "next" on the last step ends the loop because idx reaches the size.
		while(idx<this.actions.getSize()){
			action=(MCIAction)this.actions.getObject(idx).getValue();
			actionBizz=action.getActionBizz();

			//记录该交易opstep的执行状态
			CTEConstance.appendMCData("operation", this.getStateMachine().getName() , context, "交易步骤["+action.getName()+"]开始运行.....");
			long bt=System.currentTimeMillis();
			actionsResult=action.doAction(context);

			//根据配置信息设置action的返回路径
			if(action.isReturnCTRL()){
				try{
					context.setValueAt(
							"MCI_CTRL_NODE",
							action.getName()+"."+actionsResult);
				}catch (Exception ee){
					context.addElement(new DataElement(
							"MCI_CTRL_NODE",
							action.getName()+"."+actionsResult));
				}
			}
			CTEConstance.appendMCData("hsopstep","opStep:"+action.getName(), null,  String.valueOf(System.currentTimeMillis()-bt));

			//记录该交易opstep的执行结果
			CTEConstance.appendMCData("operation", this.getStateMachine().getName() , context, "交易步骤["+action.getName()+"] 运行结束,返回状态:"+actionsResult+".");

			// Branch key built from the result: result "ok" looks up "onokDo", whose value is
			// "next", "end", or another action's name.
			actionConditionLogic="on"+actionsResult+"Do";
			DataElement condField=null;
			try{
				condField=(DataElement)actionBizz.getObject(actionConditionLogic);
				actionConditionObjectAction=(String)condField.getValue();
			}catch (Exception e){
				try{
					condField=(DataElement)actionBizz.getObject("onOtherDo");
					actionConditionObjectAction=(String)condField.getValue();
				}catch (Exception ctpexp){
					actionConditionObjectAction="next";
				}
			}
			if(actionConditionObjectAction.equals("next"))
				idx++;
			else if(actionConditionObjectAction.equals("end"))
				break;
			else
				idx=this.actions.getObjectIndexByName(actionConditionObjectAction);
			// A -1 index from the name lookup stops the run.
			if(idx==-1)
				break;
		}
		//记录事件结束
		CTEConstance.appendMCData("operation", this.getStateMachine().getName() , context, " <<== 交易["+this.getStateMachine().getName()+"]运行结束。");
		long endTime=System.currentTimeMillis();
		CTEConstance.appendMCData("hsoperation","", context,  "交易["+this.getStateMachine().getName()+"]耗时："+String.valueOf(endTime-curTime)+"(ms)", String.valueOf(endTime-curTime));
	}

	public String getNodeAttributeValue(Node aNode,String attrName)
	{
		try
		{
			// Any failure, such as an absent attribute making getNamedItem return null, yields
			// null rather than an exception.
			return 	aNode.getAttributes().getNamedItem(attrName).getNodeValue();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public Object persistentFrom(Node aNode) throws CTEException
	{
		super.persistentFrom(aNode);
		// The tag name is kept so toString can open and close the same element.
		this.tagName =aNode.getNodeName();
		return this;
	}

	public void setState(State cteState)
	{
		this.state=cteState;
	}

	public State getState()
	{
		return this.state;
	}

	public void setStateMachine(CTEStateMachine stateMachine)
	{
		this.stateMachine=stateMachine;
	}

	public CTEStateMachine getStateMachine()
	{
		return this.stateMachine;
	}

	public String toString()
	{
		StringBuffer buffer=new StringBuffer();
		// Indentation comes from the static CTEStateMachine.tabCount shared with CTEState; it is
		// raised for the child steps and lowered afterwards so the caller's level is restored.
		for(int i=0;i<CTEStateMachine.tabCount;i++)
		{buffer.append("\t");}
		buffer.append("<"+tagName+">"+"\r\n");
		CTEStateMachine.tabCount++;
		for(int i=0;i<actions.getSize();i++){
			// A step that fails to cast or print is skipped silently.
			try
			{  MCIAction ac=(MCIAction)this.actions.getObject(i).getValue();
			buffer.append(ac.toString()+"\r\n");
			}catch (Exception e){}
		}
		CTEStateMachine.tabCount--;
		for(int i=0;i<CTEStateMachine.tabCount;i++)
		{buffer.append("\t");}
		buffer.append("</"+tagName+">"+"\r\n");
		return buffer.toString();
	}
}
