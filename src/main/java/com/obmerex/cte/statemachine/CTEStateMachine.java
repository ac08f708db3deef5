/*
 * Runs a state machine that is built from an XML definition and drives a request through its
 * states. The public execute reads the current state and event from the context, fires the
 * matching transition, then keeps running states that need no user input, choosing each next
 * transition from the MCI_CTRL_NODE value. The run ends at an interactive, "subFlow" or "final"
 * state, or when no transition matches, and the state where it stopped is recorded as a
 * StateMachineInfo. What happens next depends on that state: a "subFlow" starts a child machine, a
 * "final" state resumes any parent machine, and any other state saves a clone of the context
 * through StateMachineManager. Definitions are loaded through a static XMLReader, which
 * setXMLReader must supply first, and the loaded machines are kept in CTEActionFlowCache.
 */
package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.CTEActionFlowCache;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.PersistentObject;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.XMLReader;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.mci.base.MCIActionFlow;

import org.w3c.dom.Node;

public class CTEStateMachine extends MCIActionFlow {
  /**
   * Shared by every instance; getXMLReader refuses to run until setXMLReader has stored a reader
   * here.
   */
  protected static XMLReader machineReader=null;
  protected String tagName;
  protected String implClass ;
  /**
   * Static, so every instance shares it; toString raises it before writing children and lowers it
   * afterwards.
   */
  public static int tabCount = 0;
  /**
   * States keyed by state name; addStates rejects a second state with the same name.
   */
  private  KeyedCollection states =new KeyedCollection();
  /**
   * Parsed from the definition's timeout attribute and left at 0 when that attribute is absent or
   * not a number; copied into every StateMachineInfo.
   */
  private long timeOut=0;
  public CTEStateMachine(){
  }
  /**
   * Changes no field: it only looks up a state by name, and the caller keeps the returned state as
   * its running state.
   */
  public State changeState(String newState) throws CTEException {
      return (State) getStates().getValueAt(newState);
  }
  /**
   * Fires the transition for eventName out of newState, then runs states until one stops the loop,
   * and stores the stop state's info under dse_stateMachineInfo.
   */
  private Object execute(Context context,String newState,String eventName)throws Exception{
	  CTEConstance.appendMCData("operation", this.getName(), context, "自动机[" + this.getName() + "]开始运行.....");
	  // Gives the context this machine's formats before any state runs.
	  context.setFormats(getFormats());
	  long begin = System.currentTimeMillis();
	  State runingSt = changeState(newState);
	  // The control value is "state.event", which is also the transition key. For example, state
	  // "initial" with event "submit" gives "initial.submit". If setting the value fails, the
	  // element is added instead.
	  try{
		  context.setValueAt("MCI_CTRL_NODE", newState+"."+eventName);
	  }catch(Exception ee){
		  context.addElement(new DataElement("MCI_CTRL_NODE", newState+"."+eventName));
	  }
	  // Any failure here, including a missing transition, is rethrown as a
	  // CTEStateMachineException that names the machine, the state and the event.
	  try{
		Transition tr = (Transition)runingSt.getTransitions()
		                .get(newState+"."+eventName);
		newState = tr.getTargetStateName();
	  }catch(Exception e){
		  throw new CTEStateMachineException("in StateMachine "+this.getName()+
		  		",with state "+newState+" and transition name "+
		  		eventName+",getTarget Name error:"+e.toString());
	  }
	  if(newState==null){
		  throw new CTEStateMachineException("in StateMachine "+this.getName()+
				  ",with state "+newState+" and transition name "+
				  eventName+",Target Name NUll");
		  
	  }
	  runingSt = changeState(newState);
	  // Runs states automatically until it reaches one that reports isInteractedState.
	  while (!runingSt.isInteractedState()) {
          // Binds the state to this machine before the state runs.
          runingSt.setStateMachine(this);
          CTEConstance.appendMCData("operation", this.getName(), context, "自动机状态["
                  + runingSt.getName() + "]开始运行.....");
          long bt = System.currentTimeMillis();
          // The control value is cleared, so whatever the state leaves there becomes its event,
          // and the state name is then put in front of it. For example, state "check" leaving "ok"
          // gives "check.ok". A state that sets nothing gives "check.null".
          if (!runingSt.getType().equals("final")) {
              context.setValueAt("MCI_CTRL_NODE", null);
              // Stops before running, so the subFlow state becomes the stop state that the public
              // execute acts on.
              if (runingSt.getType().equals("subFlow"))
                  break;
              // Operation states run the action flow named by their typeIdInfo; every other state
              // type runs its own activate.
              if (runingSt.getType().equals("operation")) {
                  executeActionFlow(context, (CTEState) runingSt);
              } else {
                  runingSt.activate(context);
              }
              context.setValueAt("MCI_CTRL_NODE", runingSt.getName() + "."
                      + context.getValueAt("MCI_CTRL_NODE"));
          }
          // Logs how long this one state took.
          CTEConstance.appendMCData("hsstate", "state:" + runingSt.getName(),
                  null, String.valueOf(System.currentTimeMillis() - bt));
          CTEConstance.appendMCData("operation", this.getName(), context,
                  "自动机状态[" + runingSt.getName() + "]运行结束.");
          // A final state is never run. It is only logged, and then it ends the run as the stop
          // state.
          if (runingSt.getType().equals("final"))
              break;
          String newStName = null;
          // A missing control value or a missing transition is swallowed here, which leaves
          // newStName null and ends the loop at the current state.
          try {
              Transition tr = (Transition) runingSt.getTransitions().get(
                      context.getValueAt("MCI_CTRL_NODE"));
              newStName = tr.getTargetStateName();
          } catch (Exception ee) {
          }
          if (newStName != null) {
              runingSt = changeState(newStName);
          } else
              break;
      }
	  // The public execute reads the stop state back from here.
	  DataElement element = context.getElementExt("dse_stateMachineInfo");
      element.setValue(this.stateMachineReturn(runingSt, context));
      long endTime = System.currentTimeMillis();
      // Logs the total time since begin.
      CTEConstance.appendMCData("hsoperation", "",
              context,
              "自动机[" + this.getName() + "]耗时："
                      + String.valueOf(endTime - begin) + "(ms)", String
                      .valueOf(endTime - begin));
      CTEConstance.appendMCData("operation", this.getName(), context,
              "自动机[" + this.getName() + "]运行结束.");
      CTEConstance.mcEnd("operation", this.getName(), context);
      return context;
  }
  /**
   * A missing or blank dse_processorState means the run starts from "initial". dse_nextEventName
   * is read without a guard.
   */
  public Object execute(Context context) throws Exception {
      String stateName = null;
      String nextEventName;
      nextEventName = (String) context.getValueAt("dse_nextEventName");
      try {
          stateName = (String) context.getValueAt("dse_processorState");
      } catch (CTEObjectNotFoundException ee) {
      }
      if (stateName == null || stateName.trim().length() == 0) {
          stateName = "initial";
      }
      execute(context,stateName,nextEventName);
      StateMachineInfo info = (StateMachineInfo) context
              .getValueAt("dse_stateMachineInfo");
      String type = info.getStateType();
      // Returns the child machine's context instead of this one.
      if (type.equals("subFlow")) {
          return startSubFlow(context, info);
      } else if (type.equals("final")) {
          // Drops this machine's saved record. If a parent machine exists, it reloads the parent's
          // saved context, chains it to the session's current context, saves a clone back, and
          // resumes the parent from its saved state.
          String sid = (String) context.getValueAt("dse_sessionId");
          StateMachineManager.removeStateMachine(sid, info
                  .getStateMachineId());
          if (info.getParentId() != null) {
              
              StateMachineInfo pInfo = StateMachineManager
                      .loadStateMachine(sid, info.getParentId());
              Context pCtx = pInfo.getStateMachinContext();
              pCtx.chainTo(MultiChannelSessionManager
                      .getCurrentContextForSession(sid));
              CTEStateMachine psm = (CTEStateMachine) readObject(info
                      .getParentId());
              Context c = (Context) pCtx.clone();
              pInfo.setStateMachinContext(c);
              StateMachineManager.saveStateMachine(sid, pInfo);
              // The child's last control value becomes the parent's event. For example, parent
              // state "wait" and value "sign.ok" form the key "wait.sign.ok".
              String mciCtrl = (String) context
                      .getValueAt("MCI_CTRL_NODE");
              context.unchain();
              psm.execute(pCtx, pInfo.getCurrentStateId(),mciCtrl);
          }
      } else {
          // The info element is removed before cloning so that it stays out of the saved snapshot.
          // The snapshot still carries dse_processorState set to the stop state.
          context.removeAt("dse_stateMachineInfo");
          Context c = (Context) context.clone();
          info.setStateMachinContext(c);
          StateMachineManager.saveStateMachine((String) context.getValueAt("dse_sessionId"), info);
      }
      return context;
  }
  /**
   * Loads the child machine named by the state's typeIdInfo and builds a fresh context from the
   * child's processorContext. That context is seeded with the session and application ids, an
   * empty reply page, the child's name, the state "initial" and the parent id. The parent is saved
   * before the child runs, so the child's final branch can reload it. Any failure is traced and
   * rethrown as a CTEException.
   */
  private Context startSubFlow(Context context, StateMachineInfo info) throws CTEException {
      try {
          CTEStateMachine subSM = (CTEStateMachine) this
                  .readObject(info.getTypeIdInfo());
          Context subCtx = Context.readObject(subSM.getActionFlowContext());
          String sid = (String) context.getValueAt("dse_sessionId");
          subCtx.addElement(new DataElement("dse_sessionId", sid));
          subCtx.addElement(new DataElement("dse_applicationId", (String) context
                  .getValueAt("dse_applicationId")));
          subCtx.addElement(new DataElement("dse_replyPage", ""));
          subCtx.addElement(new DataElement("dse_processorId", subSM.getName()));
          subCtx.addElement(new DataElement("dse_processorState", "initial"));
          subCtx.addElement(new DataElement("dse_parentId", info.getStateMachineId()));
          // Removes the info element and unchains from the session's current context before
          // cloning, so the saved parent snapshot holds neither.
          context.removeAt("dse_stateMachineInfo");
          context.unchain(MultiChannelSessionManager
                  .getCurrentContextForSession(sid));
          
          info.setStateMachinContext((Context) context.clone());
          StateMachineManager.saveStateMachine(sid, info);
          return (Context) subSM.execute(subCtx);
      } catch (Exception e) {
          Trace
                  .trace(
                          "->AUTO",
                          "H",
                          "E",
                          Configs.getTID(),
                          "An error occured while copying system data between the parent and child processors: "
                                  + e.getMessage());
          throw new CTEException(
                  "Exception caught while copying system data from the parent stateMachine to the child stateMachine: "
                          + e.getMessage());
      }
  }

  /**
   * If the action flow declares its own context, that context is created and, when the state asks
   * for it, chained to the machine's context. Otherwise the flow runs directly on the machine's
   * context. The private context is unchained and closed after the run. This always returns null.
   */
  private Object executeActionFlow(Context context, CTEState state)
          throws Exception {
      Context opc = null;
      MCIActionFlow operation = MCIActionFlow
              .readObject(state.getTypeIdInfo());
      if (operation.getActionFlowContext() != null) {
          opc = Context.readObject(operation.getActionFlowContext());
          if (state.isChainToMachine()) {
              opc.chainTo(context);
          }
      }
      operation.execute(opc != null ? opc : context);
      if (opc != null) {
          if (state.isChainToMachine()) {
              opc.unchain();
          }
          opc.close();
      }
      return null;
  }
  /**
   * Returns null when the node has no attributes or lacks the attribute, because the resulting
   * exception is caught.
   */
  public String getNodeAttributeValue(Node aNode,String attrName){
  	try{
  		return aNode.getAttributes().getNamedItem(attrName).getNodeValue();
  	}catch(Exception e){return null;}
  }
  /**
   * Reads the id and builds the context name as "<id>-<processorContext>". For example, id "loan"
   * and processorContext "ctx" give "loan-ctx". A validator class that fails to load or cast
   * leaves the validator unset, and a timeout that is not a number keeps the current value.
   */
  public Object persistentFrom(Node aNode) throws CTEException {
      tagName=aNode.getNodeName();
      setName(getNodeAttributeValue(aNode,"id"));
      setActionFlowContext(getName()+"-"+getNodeAttributeValue(aNode,"processorContext"));
      getNodeAttributeValue(aNode,"implClass");
      String xvalclass = getNodeAttributeValue(aNode,"xVal");
      if(xvalclass !=null){
          try{
              this.setXval((StateMachineXValidate)Class.forName(xvalclass).newInstance());
          }catch(Exception e){
          }
      }
      String timeoutStr = getNodeAttributeValue(aNode,"timeout");
      if(timeoutStr !=null){
          try{
              timeOut = Long.valueOf(timeoutStr).longValue();
          }catch(Exception e){
          }
      }
      return this;
  }
  /**
   * Returns the cached machine when caching is enabled and an entry exists. Otherwise it reads the
   * machine through getXMLReader and stores the result under its name.
   */
  public static MCIActionFlow readObject(String name) throws CTEException {
      CTEStateMachine stateMachine = null;
      Object operObject = null;
      if (operReader.isEnableCache()) {
          operObject = CTEActionFlowCache.operObject.get(name);
      }
      if (operObject != null) {
          return (CTEStateMachine) operObject;
      }
      stateMachine = (CTEStateMachine) getXMLReader().readObject(name);
      CTEActionFlowCache.operObject.put(name, stateMachine);
      return stateMachine;
  }
  /**
   * Writes an XML-like element with the id, the context, the xVal class and implClass, one
   * refFormat per format, and then each state's own text. Formats are paired with getFormatNames
   * by index. A state whose toString fails is left out.
   */
  public String toString() {
  	StringBuffer buffer = new StringBuffer();
  	buffer.append("<"+tagName+" id = \"" + getName() + "\"");
      if (getActionFlowContext() != null)
          buffer.append(" context=\"" + getActionFlowContext() + "\"");
      if (getXval() != null)
          buffer.append(" xVal=\"" + getXval().getClass().getName() + "\"");
      if (implClass != null)
          buffer.append(" implClass=\"" + implClass + "\"");
  	buffer.append(">\r\n");
      tabCount++;
      FormatElement pkrElement;
  	for (int i=0;i<getFormats().size();i++){
  	pkrElement =(FormatElement)getFormats().get(getFormatNames()[i]);
      buffer.append("	<refFormat refId=\"" + pkrElement.getName()+ "\" name=\"" 
      		+ getFormatNames()[i]+"\"/>\n");
  	}
  	for(int i = 0; i< getStates().getElementCount(); i++){
  		try{
  		buffer.append("	"+getStates().getElementAt(i).getValue().toString());
  		}catch(Exception e){}
  	}
  	tabCount--;
  	buffer.append("</"+tagName+">\r\n");
  	return buffer.toString();
  }
  /**
   * Takes child objects built by the definition reader: formats and CTEStates are stored, and any
   * other type is ignored.
   */
  public void addElement(PersistentObject element)
          throws CTEException, CTEBizRuleException {
  	if(element instanceof FormatElement){
  		addFormatElement(element.getName(), (FormatElement)element);
  	}else if(element instanceof CTEState){
  		addStates(element.getName(),(CTEState)element);
  	}
  }

  public void addStates(String name,CTEState state)throws CTEException,CTEBizRuleException{
  	if(getStates().isElementExist(name)){
  		throw (new CTEException("in StateMachine "+
  			this.getName()+",state "+name+" define duplicate!"));
  	}
  	getStates().addElement(new DataElement(name,state));
  }
  public KeyedCollection getStates() {
      return states;
  }

  /**
   * First checks that the request's state and event name a real transition, and throws if they do
   * not. It then copies the request values into the context and cross-validates them. A copy
   * failure stores an empty error array and returns false, and a cross-validation failure also
   * returns false.
   */
  public boolean updateContext(ChannelEntity channelEntity, String type,
          Context context) throws CTEException {
      boolean flag;
      KeyedCollection kColl = channelEntity.getRequestBizData();
      String nextEventName = (String) kColl.getValueAt("dse_nextEventName");
      String stateName = "initial";
      Transition transition = null;
      try {
          stateName = (String) kColl.getValueAt("dse_processorState");
      } catch (CTEObjectNotFoundException e) {
      }
      if (stateName == null || stateName.trim().length() == 0)
          stateName = "initial";
      // A state lookup that yields null ends in a NullPointerException, which is caught here so
      // that the null-transition check reports it.
      try {
          transition = (Transition) this.getState(stateName).getTransitions()
                  .get(stateName + "." + nextEventName);
      } catch (NullPointerException e) {
      }
      if (transition == null)
          throw new CTEException(
                  "in CTEStateMachine.updateContext(...),Unable to find a transition in the state: "
                          + stateName
                          + " corresponding with the event name: "
                          + nextEventName);
      try {
          flag = copyValues(channelEntity, context);
      } catch (Exception ex) {
          Trace
                  .trace("->AUTO", "H", "E", Configs.getTID(),
                          "Exception caught while validating data:"
                                  + ex.toString());
          try {
              context.setValueAt("dse_errorMessages", new String[0]);
          } catch (CTEObjectNotFoundException cofe) {
          }
          return false;
      }
      if (flag == false)
          return flag;
      try {
          xValidate(context, stateName, nextEventName);
      } catch (Exception ex) {
          Trace.trace("->HTML", "H", "E", Configs.getTID(),
                  "Exception caught while cross validating data:"
                          + ex.toString());
          return false;
      }
      return flag;
  }

  /**
   * Passes when no validator is set. Any non-null result counts as errors, even an empty array: it
   * is stored in dse_errorMessages and an exception is thrown.
   */
  public void xValidate(Context context, String stateName, String transitionName)
          throws Exception {
      String[] errors;
      StateMachineXValidate xValidate = (StateMachineXValidate)getXval();
      if (xValidate == null)
          return;
      errors = xValidate.xValidate(context, stateName, transitionName);
      if (errors != null) {
          context.setValueAt("dse_errorMessages", errors);
          throw new Exception(
                  "Cross validation of the business data produced errors");
      }
  }

  private State getState(String stateName) throws CTEObjectNotFoundException {
      return (State) this.getStates().getValueAt(stateName);
  }
  /**
   * Writes the stop state's name into dse_processorState, adding the element if it is missing. It
   * then builds the info object; the state must be a CTEState because of the cast. The parent id
   * is null when dse_parentId is absent.
   */
  public StateMachineInfo stateMachineReturn(State state, Context context)throws CTEException {
      try {
          context.setValueAt("dse_processorState", state.getName());
      } catch (CTEObjectNotFoundException e) {
          context.addElement(new DataElement("dse_processorState",
      state.getName()));
      }
      StateMachineInfo info = new StateMachineInfo();
      info.setCurrentStateId(state.getName());
      info.setExpired(false);
      info.setStateMachineId(this.getName());
      info.setStateType(state.getType());
      info.setTypeIdInfo(((CTEState) state).getTypeIdInfo());
      info.setTimeStamp(new Long(System.currentTimeMillis()));
      info.setStateMachineTimeOut(this.getStateMachineTimeOut());
      String pid = null;
      try{
      pid = (String)context.getValueAt("dse_parentId");
      }catch(Exception e){}
      info.setParentId(pid);
      return info;
  }

  public Long getStateMachineTimeOut(){
      return new Long(timeOut);
  }
  public static void setXMLReader(XMLReader aReader) {
      machineReader=aReader;
  }  
  public static XMLReader getXMLReader() throws CTEException {
      if (machineReader==null)
          throw new CTEException("XMLReader is null in CTEStateMachine",
                  "CTEStateMachine.getXMLReader()", "CTE Not initialized!");
      return machineReader;
  }

}
