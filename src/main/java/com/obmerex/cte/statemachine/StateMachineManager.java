package com.obmerex.cte.statemachine;

import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.base.session.SessionPersistentManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 *    This class is responsible of keeping track of the 
 *    processor objects associated with each client session. 
 *    It can retreive the information of a processor, or Delete the processor 
 *    information object, or save or put the processor information back.
 */
public class StateMachineManager {


  /**
    * Retreives from the current session table the processor information 
    * object that corresponds to the given processor id.
    * This method will return a null if such processor is not found in the table.
    * @param sessionId the Id of the current session
    * @param stateMahcineId the Id of the current stateMahcine
    * @return StateMachineInfo
    */
 
  private static StateMachineInfo getInfo(String sessionId, String stateMahcineId) {
  	StateMachineInfo processor = null;
	Hashtable procInfoTable;
	try {
		procInfoTable = getStateMachineInfoTable(sessionId);
		processor = (StateMachineInfo)procInfoTable.get(stateMahcineId);
	} catch(Exception ee) {
		Trace.trace("->AUTO", "T", "M", "", 
		            "StateMachineManager.getInfo: No persistent data could be loaded for given processor id: " + stateMahcineId);
	}
	return processor;
  }
  
    
    /**
    * Retreives from the current session/context the processor information 
    * object that corresponds to the given processor id.
    * This method will return a null if such processor is not found in the table.
    * @param sessionId the Id of the current session
    * @param stateMachineId the Id of the processor
    * @return StateMachineInfo
    */
 
  private static StateMachineInfo getPersistentInfo(String sessionId, String stateMachineId) {
       StateMachineInfo processor = null;
      if (SessionPersistentManager.usingCookies(sessionId, null)) {
        try { 
					HttpSession session = (HttpSession)MultiChannelSessionManager.getSessionObjectForSession(sessionId);
					processor = (StateMachineInfo)session.getAttribute(stateMachineId);
        } catch(Exception ee) {
            Trace.trace("->AUTO", "H", "E", Configs.getTID() , "StateMachineManager.getInfo: " +
                       "No persistent data could be loaded for given processor id: " + stateMachineId);
        }
      }
      return processor;
  }  
  
  /**
    * Returns the ids of all the processors stored in the session table
    * of the given session.
    * @param sessionId the Id of the current session
    * @return Vector
    */
  
  private static Vector getStateMachineIdsInSession(String sessionId) {
  	Vector procIds = new Vector();
  	// persistent machines of a cookie session are kept as attributes of the HTTP session (see saveStateMachinePersistent)
  	if(SessionPersistentManager.isSessionPersistent(sessionId,null) && SessionPersistentManager.usingCookies(sessionId, null)){
  		try {
  			HttpSession session = (HttpSession)MultiChannelSessionManager.getSessionObjectForSession(sessionId);
  			for(Enumeration names = session.getAttributeNames(); names.hasMoreElements();) {
  				String s = (String)names.nextElement();
  				if(session.getAttribute(s) instanceof StateMachineInfo)
  					procIds.addElement(s);
  			}
  		} catch(Exception ee) {
  		}
  		return procIds;
  	}
  	Hashtable hTable = getStateMachineInfoTable(sessionId);
	if(!hTable.isEmpty()) {
	  	Enumeration enumeration = hTable.keys();
	  	String s;
	  	while(enumeration.hasMoreElements()) {
	  		s = (String)enumeration.nextElement();
	  		procIds.addElement(s);
	  	}
	  	return procIds;
	  }
	  else
	  	return procIds;
  	
  }
  
  /**
    * Retreives the processor information table of the given session.
    * If no table is found associated with the given session Id, a new one is created,
    * added to the session context and returned.
    * @param sessionId the Id of the current session
    * @return Hashtable
    */
  
  private static Hashtable getStateMachineInfoTable(String sessionId)  {
      Hashtable procInfoTable = null;
      try {
      	procInfoTable = (Hashtable)MultiChannelSessionManager.getCurrentContextForSession(sessionId).getValueAt("procInfoTable");
      }catch(Exception ee) {
       //if not found create one
             Trace.trace("->AUTO", "H", "E", Configs.getTID(), 
          "Processors info table for session " + sessionId + " not found. Creating a new one");
         procInfoTable = new Hashtable(8);
         try {
         	DataField df = new DataField();
         	df.setName("procInfoTable");
         	df.setValue(procInfoTable);
            MultiChannelSessionManager.getCurrentContextForSession(sessionId).addElement(df);
         }catch(Exception ex){
         	Trace.trace("->AUTO", "H", "E", Configs.getTID(), 
          "Exception caught when adding the processors info table to the session: " + sessionId );
          Trace.trace("->AUTO", "H", "E", Configs.getTID(), ex.toString());
         }
           
      }
      return procInfoTable;
  }
  
  /**
    * Only for validating the session
    * @param sessionId
    * @return Hashtable
    */
 public static Hashtable getStateMachineInfoTableForCheckSession(String sessionId)  {
    Hashtable procInfoTable = null;
    try {
    	procInfoTable = (Hashtable)MultiChannelSessionManager.getCurrentContextForSession(sessionId).getValueAt("procInfoTable");
    }catch(Exception ee) {
            Trace.trace("->AUTO", "H", "E", Configs.getTID(), 
        "Processors info table for session " + sessionId + " not found.");
    }
	  return procInfoTable;
 }
  /**
    * Retreives the processor information object that corresponds to the
    * given processor id, from the session or from the session table.
    * @param sessionId the Id of the current session
    * @param stateMahcineId the Id of the current processor
    * @return StateMachineInfo
    * @throws CTEException if such processor is not found
    */
  
  public static StateMachineInfo loadStateMachine(String sessionId, String stateMahcineId)
    throws CTEException {
    if(SessionPersistentManager.isSessionPersistent(sessionId,null) && SessionPersistentManager.usingCookies(sessionId, null))
    	return loadStateMachinePersistent(sessionId,stateMahcineId);
    else
    	return loadStateMachineNonPersistent(sessionId,stateMahcineId);
  }

  public static Context getMachineContext(String sessionId, String stateMahcineId) {
  	try {
	  	StateMachineInfo proc = loadStateMachine(sessionId,stateMahcineId);
	  	return proc.getStateMachinContext();
	 } catch(Exception e){
	 	return null;
	 }
  }
  
  /**
    * Retreives the stateMahcine associated with the given session id ana processor id,
    * it inmediately updates the time stamp of the processor.
    * @param sessionId the Id of the current session
    * @param stateMahcineId the Id of the current stateMahcine
    * @return StateMachineInfo
    * @throws CTEException
    */
  
  private static StateMachineInfo loadStateMachineNonPersistent(String sessionId, String stateMahcineId)
    throws CTEException {
  	StateMachineInfo proc = null;
  	
  	try {
      proc = getInfo(sessionId, stateMahcineId);
      if(proc == null) {
      		throw new CTEObjectNotFoundException("It has not been possible to retrieve processor information " +
                "for sessionId: " + sessionId + " and stateMachineId: " + stateMahcineId);
      }
      proc.setTimeStamp(new Long(System.currentTimeMillis()));
      return proc;
     }catch(Exception ee) {
       Trace.trace("->AUTO", "E", "M", "", 
       "Exception caught while attempting to load stateMachine for given stateMachine id: " + stateMahcineId);
       throw new CTEException("Exception caught while attempting to load stateMachine for given stateMachine id: "
                              + stateMahcineId  + ": " + ee.toString() );
     }
  }
  
    
    /**
    * Retreives the stateMahcine associated with the given session id ana processor id,
    * it inmediately updates the time stamp of the processor.
    * @param sessionId the Id of the current session
    * @param stateMahcineId the Id of the current stateMahcine
    * @return StateMachineInfo
    * @throws CTEException
    */
  
  private static StateMachineInfo loadStateMachinePersistent(String sessionId, String stateMahcineId)
    throws CTEException {
  	StateMachineInfo proc = null;
      proc = getPersistentInfo(sessionId, stateMahcineId);
      if(proc == null) {
      		throw new CTEObjectNotFoundException("It has not been possible to retrieve stateMachineInfo information " +
                "for sessionId: " + sessionId + " and stateMachineId: " + stateMahcineId);
      }
      proc.setTimeStamp(new Long(System.currentTimeMillis()));
      return proc;
  }
  
  
   /**
    * Removes the given stateMachine from the session, without removing its parent.
    * @param sessionId the Id of the current session 
    * @param stateMahcineId the Id of the current stateMahcine
    */
  
  public static void removeStateMachine(String sessionId, String stateMahcineId) {
  	removeStateMachine(sessionId, stateMahcineId, false);
  }
  
  
  public static void removeStateMachine(String sessionId, String processorId, boolean recursive) {
    if(SessionPersistentManager.isSessionPersistent(sessionId,null) && SessionPersistentManager.usingCookies(sessionId, null)){
    	removeStateMachinePersistent(sessionId,processorId, recursive); 
    	markSessionUpdate(sessionId);
    }
    else {
    	removeStateMachineNonPersistent(sessionId, processorId, recursive);
    	markSessionUpdate(sessionId);
    }
  }
  
  
  
  private static void removeStateMachineNonPersistent(String sessionId, String stateMahcineId, boolean recursive) {
  	if(stateMahcineId == null)
  		return;
  	Hashtable procInfoTable = getStateMachineInfoTable(sessionId);
  	StateMachineInfo info = (StateMachineInfo)procInfoTable.get(stateMahcineId);
  	if(info == null)
  		return;
  	String parentId = info.getParentId();
  	procInfoTable.remove(stateMahcineId);
  	if(recursive) {
  		removeStateMachine(sessionId, parentId, recursive);
  	}
  }
  
  private static void removeStateMachinePersistent(String sessionId, String stateMahcineId, boolean recursive) {
  	if (stateMahcineId == null)
  		return;
	  HttpSession session=null;
		try {
     		session = (HttpSession)MultiChannelSessionManager.getSessionObjectForSession(sessionId);
      } catch(com.obmerex.cte.base.CTEException ee) {
				    Trace.trace("->AUTO", "H", "E", "", 
					          "Session object for session: " + sessionId + " not found. " + 
					          "The sessionPersistence value has set to true, but not able to find the session object.");
		  }   
	  if(session == null) return;
	  StateMachineInfo machineInfo=(StateMachineInfo)session.getAttribute(stateMahcineId);
	  if(machineInfo == null)
	  	return;
  	String parentId = machineInfo.getParentId();
  	session.removeAttribute(stateMahcineId);
  	if(recursive) {
  		removeStateMachine(sessionId, parentId, recursive);
  	}
  }
  
  
  
   /**
    * Removes all the stateMachines associated with the given session id
    * @param sessionId the Id of the current session
    */
  
  public static void removeStateMachinesInSession(String sessionId) {
  	Vector stateMachinesIds = getStateMachineIdsInSession(sessionId);
	  	if(stateMachinesIds.isEmpty())
	  		return;
	  	Enumeration elements = stateMachinesIds.elements();
	  	String stateMahcineId = null;
	  	while(elements.hasMoreElements()) {
	  		stateMahcineId = (String)elements.nextElement();
	  		removeStateMachine(sessionId, stateMahcineId);
	  	}
  }
  
  /**
    * It will add again the stateMahcine, using its stateMachine id,  so it can be retreived when required.
    * @param sessionId the Id of the current session
    * @param stateMahcineIf the stateMahcine information to be saved
    * @return void
    * @throws CTEException
    */
  
  public static void saveStateMachine(String sessionId, StateMachineInfo stateMahcineIf) throws CTEException {
    if(SessionPersistentManager.isSessionPersistent(sessionId, null) && SessionPersistentManager.usingCookies(sessionId, null)){
    	saveStateMachinePersistent(sessionId, stateMahcineIf);
    	markSessionUpdate(sessionId);
    }
    else{
    	saveStateMachineNonPersistent(sessionId, stateMahcineIf);
    	markSessionUpdate(sessionId);
    }
  }
  
    
  
  private static void saveStateMachineNonPersistent(String sessionId, StateMachineInfo stateMahcineIf) throws CTEException {
  	Hashtable procInfoTable;
  	try {
      removeStateMachine(sessionId, stateMahcineIf.getStateMachineId());
      procInfoTable = getStateMachineInfoTable(sessionId);
      stateMahcineIf.setTimeStamp(new Long(System.currentTimeMillis()));
      stateMahcineIf.setExpired(false);
      procInfoTable.put(stateMahcineIf.getStateMachineId(), stateMahcineIf);
    }catch(Exception ee) {
        Trace.trace("->AUTO", "H", "E", Configs.getTID() , "The stateMachine was not successfully saved: " + ee.toString());
        throw new CTEException("Exception caught while saving stateMachine: " + ee.getMessage());
    }
  }
  
  private static void saveStateMachinePersistent(String sessionId, StateMachineInfo stateMahcineIf) throws CTEException {
   try {
      removeStateMachine(sessionId, stateMahcineIf.getStateMachineId());
     	HttpSession session = (HttpSession)MultiChannelSessionManager.getSessionObjectForSession(sessionId);
      stateMahcineIf.setTimeStamp(new Long(System.currentTimeMillis()));
      stateMahcineIf.setExpired(false);
     	session.setAttribute(stateMahcineIf.getStateMachineId(), stateMahcineIf);
    }catch(Exception ee) {
          Trace.trace("->AUTO", "H", "E", Configs.getTID() , "The stateMachine was not successfully saved: " + ee.toString());
        throw new CTEException("Exception caught while saving stateMachine: " + ee.getMessage());
    }
  }
  
      
    
  /**
    * Removes all the stateMachines associated with the given session id,
    * together with their parents.
    * If the session has no stateMachine, it is only traced.
    * @param sessionId the Id of the current session
    */
  
   public static void removeAllStateMachinesInSession(String sessionId) {
   	
    Vector procIds = getStateMachineIdsInSession(sessionId);
	if(procIds.isEmpty()) {
	  	Trace.trace("->AUTO", "T", "L", "", 
	  	"An attempt has been made to remove the stateMachine associated with session: "
	        + sessionId + " but this session has no stateMachine running.");
	  	return;
	}
	String stateMahcineId = null;	
    Enumeration elements = procIds.elements();
	while(elements.hasMoreElements()) {
  		stateMahcineId = (String)elements.nextElement();
  		removeStateMachine(sessionId, stateMahcineId, true);
  	}
  }
    
  
  
  private static void markSessionUpdate(String sessionId){
  	try {
	  	KeyedCollection keyedCollection = MultiChannelSessionManager.getCurrentContextForSession(sessionId).getKeyedCollection();
	  	if(!keyedCollection.isElementExist("session_data_changed")) {
	  		try {
	 	 		keyedCollection.addDataField("session_data_changed", "changed");
	  		}catch(Exception e) {
	  		}
	  	}else if (!"new".equals(keyedCollection.getValueAt("session_data_changed"))) {
	  		keyedCollection.setValueAt("session_data_changed", "changed");
	  	}
  	}catch(Exception e) {
  	}
  }

}
