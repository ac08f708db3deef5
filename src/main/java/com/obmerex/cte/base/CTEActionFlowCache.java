/*
 * Process-wide static tables, each created with capacity 20 and shared by every caller.
 * isActionFlowExist checks only operClass, which CTEActionFlow.persistentFrom uses to skip
 * reloading a flow.
 */
package com.obmerex.cte.base;

import java.util.Hashtable;

/**
XML Config definition manager.(resource)
*/
public class CTEActionFlowCache {
	public static Hashtable hOpSteps = new Hashtable(20);
	public static Hashtable hFormats = new Hashtable(20);
	public static Hashtable hFormatsName = new Hashtable(20);
	public static Hashtable hXvalid = new Hashtable(20);
	public static Hashtable operClass = new Hashtable(20);
	public static Hashtable operObject = new Hashtable(20);

	public static boolean isActionFlowExist(String operationName){
		return operClass.containsKey(operationName);
	}
	
	public static void clear(){
		// Each table is cleared in its own try, so one failure does not stop the rest.
		try{hOpSteps.clear();}catch(Exception e){}
		
		try{hFormats.clear();}catch(Exception e){}
		try{hFormatsName.clear();}catch(Exception e){}
		
		try{hXvalid.clear();}catch(Exception e){}
		
		try{operClass.clear();}catch(Exception e){}
		try{operObject.clear();}catch(Exception e){}
	}	
	
}
