/*
 * Declares parameter-key constants and the operations of a plugin that collects data for tasks
 * identified by an mgId and mlId pair. Callers register a descriptor, append key/value data, and
 * then call mcEnd. Tasks are removed per pair, per mgId, or all together. Server objects can be
 * added, removed and checked.
 */
package com.obmerex.mandc4ctp.plugin;

import java.util.Hashtable;

public interface MCInterface
{
  static String SRV_ADDR_KEY="mcServer";
  static String APP_KEY="appId";
  static String USER_ID_KEY="userId";
  static String MG_ID_KEY="mgId";
  static String ML_ID_KEY="mlId";
  static String OBJECT_NAME_KEY="objectName";
  /**
   * Shares the value "sysProc" with MC_PROCESS_KEY, so both name the same entry.
   */
  static String OBJECT_TYPE_KEY="sysProc";
  static String MC_TYPE_KEY="MCType";
  static String MC_START_TIME_KEY="bMCTime";
  static String MC_END_TIME_KEY="eMCTime";
  static String MC_PROCESS_KEY="sysProc";
  static String KEY_VALUE_KEY="keyValue";
  static String KEY_NAME_KEY="keyName";
  static String IO_TYPE_KEY="ioType";
  /**
   * Values for the ioType argument of the five-argument appendMCData.
   */
  static String IO_ASCII_STREAM_VALUE="asc";
  static String IO_OBJECT_STREAM_VALUE="bin";
  static String SERVER_ID_KEY="serverId";
  static String MC_LIMITED_KEY="MCLimited";
  static String MC_CONDITION="condition";
  static String MC_CONDITION_VALUE="conditionValue";
  
  public void registObjectDescriptor(String mgId,String mlId,String configContent);
	public void appendMCData(String mgId,String mlId,Object keyName,Object keyValue);
	public void appendMCData(String mgId,String mlId,Object keyName,Object keyValue,String ioType);
	public void mcEnd(String mgId,String mlId);
  public void remove(String mgId,String mlId);
  /**
   * Removes every entry under one mgId; the no-argument form removes all.
   */
  public void remove(String mgId);
  public void remove();
	public Hashtable getMCParams(String mgId,String mlId);
  public Hashtable getMCTask(String mgId,String mlId);
  public void removeSakerServer(Object server);
  public void addSakerServer(Object server);
  public boolean containServer(Object server);
}
