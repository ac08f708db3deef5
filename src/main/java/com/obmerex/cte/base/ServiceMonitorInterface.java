package com.obmerex.cte.base;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Interface implemented by service monitoring classes.
 */
public interface ServiceMonitorInterface {

	/**
	 * COMMAND names a key in the table passed to executeCommand. The four constants after it are
	 * the command values.
	 */
	public static final String COMMAND = "cmd";
	public static final String RESET = "reset";
	public static final String RELEASE = "release";
	public static final String ENABLE = "enable";
	public static final String DISABLE = "disable"; 
	/**
	 * return the status of all service
	 */
	public Vector getServiceStatus();
	
	
	/**
	 * Lauch a operation 
	 */
	public String executeCommand(Hashtable hash);
}
