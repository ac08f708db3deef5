package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.Context;

import java.io.Serializable;

/**
 * Maintains the information of the stateMachine
 **/
public class StateMachineInfo implements Serializable {

	
	
/** The owner of the process */
	private String parentId=null;
	private String stateType;
	private String typeIdInfo=null;
	private Long timeStamp;  
	private Long timeOut;
	private boolean isExpired;
	/**
	 * Being a non-transient field, this Context is serialized along with the object, so it must
	 * itself be serializable whenever this object is.
	 */
	private Context stateMachinContext;
	private String StateMachineId;
	private String currentStateId;
/**
  * Returns the parent Id of the processor information object
  * @return String
  */
  public String getParentId() {
	return parentId;
  }

  public Long getStateMachineTimeOut(){
  	return timeOut;
  }

/**
  * Returns the time stamp of the processor information object
  * @return Long
  */
  public Long getTimeStamp() {
	return timeStamp;
  }

/**
  * Returns true if this processor information has expired
  * @return boolean
  */
  public boolean isExpired() {
	return isExpired;
  }

 /**
  * The expired flag changes only through this setter; nothing here derives it from timeStamp and
  * timeOut.
  */
 public void setExpired(boolean x){
 	 isExpired=x;
 }

/**
  * Sets the parent id for the processor information object
  * @param id The new parent id
  */
  public void setParentId(String id) {
	parentId = id;
  }
  
 /**
  * Both this setter and setTimeOut write the same timeOut field, and both getters read it, so
  * either pair can be used interchangeably.
  */
 public void setStateMachineTimeOut(Long time){
  	timeOut = time;

  }

/**
  * Sets the time stamp for the processor information object
  * @param time The new time stamp
  */

  public void setTimeStamp(Long time) {
	timeStamp = time;
  }
  
  public Context getStateMachinContext() {
	return stateMachinContext;
  }
  
  public void setStateMachinContext(Context stateMachinContext) {
	this.stateMachinContext = stateMachinContext;
  }
	
  public String getCurrentStateId() {
	return currentStateId;
  }
  
  public void setCurrentStateId(String value) {
	currentStateId = value;
  }
  
  public Long getTimeOut() {
	return timeOut;
  }
  
  public void setTimeOut(Long timeOut) {
	this.timeOut = timeOut;
  }
  
  public String getStateMachineId() {
	return StateMachineId;
  }
  
  public void setStateMachineId(String stateMahcineId) {
	this.StateMachineId = stateMahcineId;
  }
   
  public String getStateType(){
  	return stateType;
  }
  
  public void setStateType(String type){
  	stateType=type;
  }
  
  
  public String getTypeIdInfo() {
  	return typeIdInfo;
  }	
  
  public void setTypeIdInfo(String typeIdInfo) {
  	this.typeIdInfo = typeIdInfo;
  }
}
