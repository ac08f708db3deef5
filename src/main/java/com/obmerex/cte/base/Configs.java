/*
 * Loads an ini XML file into static, process-wide configuration and wires the definition readers
 * the rest of the framework uses. reset(String) finds the ini directory from the file name and
 * clears the runtime context. It then reads the "settings" collection, merges in any linked
 * settings files, copies the "tags" section into name-to-value tables, and builds one XML reader
 * per definition kind. The file-name getters read "files.*" entries from settings, so they work
 * only after reset has filled it; before that, settings is null and they throw
 * NullPointerException.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.BizRuleDefReader;
import com.obmerex.cte.base.bizdata.CTEBizRule;
import com.obmerex.cte.cs.html.RequestValidationServices;
import com.obmerex.cte.statemachine.CTEStateMachine;
import com.obmerex.cte.statemachine.StateMachineDefReader;

import java.util.Hashtable;

public class Configs {
	/**
	 * Stays empty until reset stores the file name passed to it.
	 */
	private static String iniFileName = "";
	/**
	 * Null before the first reset; getXMLFilePath treats null and empty alike and falls back to
	 * "paths.entities".
	 */
	private static String iniPath = null;
	/**
	 * Null before reset, and again if reading the ini file fails inside reset.
	 */
	private static KeyedCollection settings;
	/**
	 * Each class table is replaced by a new Hashtable on every reset, so a reference fetched
	 * earlier keeps the old contents.
	 */
	private static Hashtable dataClassTable = new Hashtable();
	private static Hashtable formatClassTable = new Hashtable();
	private static Hashtable serviceClassTable = new Hashtable();
	private static Hashtable contextClassTable = new Hashtable();
	/**
	 * Holds both "operations" and "opSteps" entries, so a name found in both sections ends with
	 * the opSteps value.
	 */
	private static Hashtable operationClassTable = new Hashtable();
	private static Hashtable stateMachineClassTable = new Hashtable();
public static Hashtable getContextClassTable(){return contextClassTable;}
public static String getContextFileName()
	throws CTEObjectNotFoundException
{ return (String)settings.getValueAt("files.context");}
public static Hashtable getDataClassTable(){	return dataClassTable;}
public static String getDataFileName()
	throws CTEObjectNotFoundException
{
	return (String)settings.getValueAt("files.data");
}
public static Hashtable getFormatClassTable(){return formatClassTable;}
public static String getFormatFileName()
	throws CTEObjectNotFoundException
{return (String)settings.getValueAt("files.format");}
public static String getIniFileName(){return iniFileName;}
public static Hashtable getActionFlowClassTable(){return operationClassTable;}
public static String getActionFlowFileName()
	throws CTEObjectNotFoundException
{	return (String)settings.getValueAt("files.operation");}
//获取新建的实体类文件
public static String getSelfDefinedFileName(String tag,String tagName)
{
	String result;
	try{
	result = (String)getSettings().getValueAt("files."+tag+"."+tagName);
	result = CTEConstance.genFilePath(result);
	}
	catch(Exception e){
	result = null;
	}
	return result;
}
public static Hashtable getServiceClassTable(){	return serviceClassTable;}
public static String getServiceFileName()
	throws CTEObjectNotFoundException
{return (String)settings.getValueAt("files.service");}
public static KeyedCollection getSettings(){return settings;}
public static Hashtable getStateMachineClassTable(){return stateMachineClassTable;}
public static String getStateMachineFileName()
	throws CTEObjectNotFoundException
{return (String)settings.getValueAt("files.processor");}
/**
 * Always returns null.
 */
public static String getTID(){return null;}
public static String getTypeFileName()
	throws CTEObjectNotFoundException
{return (String)settings.getValueAt("files.type");}
/**
 * Prefers the ini file's own directory, e.g. "conf" for "conf/app.xml" on a "/" platform; a bare
 * file name leaves iniPath empty and the "paths.entities" setting is used.
 */
public static String getXMLFilePath()
	throws CTEObjectNotFoundException
{
	if(getIniPath() == null || getIniPath().length() == 0)
		return (String)settings.getValueAt("paths.entities");
	else
		return getIniPath();
}
// 重置参数文件信息
public static void reset(String aFileName)
	throws java.io.IOException,CTEException,Exception
{
       int aIdx = aFileName.indexOf("http://");
       // This initial value is always overwritten by one of the branches below.
       String fileSeparator="\\";

       if (aIdx != -1 )
       {
              fileSeparator = "/";
       }
       else
       {
              fileSeparator = System.getProperty("file.separator");
       }
       String tmpFileName = aFileName;

       int idx = tmpFileName.lastIndexOf(fileSeparator);
       if (idx != -1)
       {
       	// The directory excludes the trailing separator, because every reader path later inserts
       	// one between directory and file name.
       	Configs.setIniPath(tmpFileName.substring(0, idx));
        }
       else
       {
       	Configs.setIniPath("");
       }
	// reset Context store which save context data that is at runtime
	Context.reset();
	// iniFileName is updated before the read, so if readObject throws, iniFileName names the new
	// file while settings stays null.
	settings=null;
	iniFileName=aFileName;
	DataDefXMLReader aXMLReader=new DataDefXMLReader(aFileName);
	settings=(KeyedCollection)aXMLReader.readObject("settings");

	//Fetch LinkFile
	combinationLinkFiles();

	// resetClassTables removes "tags" from settings, so it runs once per freshly read settings
	// tree.
	resetClassTables();
	resetExternalizers();

	Trace.reset();
      try{
        // A missing or non-numeric "HTMLClient.minRequestResubmitTime" is ignored and leaves the
        // current age limit unchanged.
        RequestValidationServices.setAgeLimit(Integer.valueOf((String)getSettings()
                          .getValueAt("HTMLClient.minRequestResubmitTime")));
      }catch(Exception e){
      }
}
public static void reset(java.net.URL aURL) throws java.io.IOException,CTEException
{

}
/**
 * For each section under "tags", copies every child's name and value into the matching table,
 * skipping children whose value is null.
 */
private static void resetClassTables() throws java.io.IOException,CTEException,Exception
{
	// Initialize Class Tables
	dataClassTable=new Hashtable();
	formatClassTable=new Hashtable();
	serviceClassTable=new Hashtable();
	contextClassTable=new Hashtable();
	operationClassTable=new Hashtable();
	stateMachineClassTable=new Hashtable();

	DataElement aTmpDE=null;

	KeyedCollection tags=(KeyedCollection)settings.getElementAt("tags");

	KeyedCollection ctxs=(KeyedCollection)tags.getElementAt("contexts");
	for (int i=0;i<ctxs.getElementCount();++i)
	{
		aTmpDE=ctxs.getElementAt(i);
		if (aTmpDE.getValue()!=null)
		{contextClassTable.put(aTmpDE.getName(),aTmpDE.getValue());}
	}

	KeyedCollection svrs=(KeyedCollection)tags.getElementAt("services");
	for (int i=0;i<svrs.getElementCount();++i)
	{
		aTmpDE=svrs.getElementAt(i);
		if (aTmpDE.getValue()!=null)
		{	serviceClassTable.put(aTmpDE.getName(),aTmpDE.getValue());}
	}

	KeyedCollection dats=(KeyedCollection)tags.getElementAt("data");
	for (int i=0;i<dats.getElementCount();++i)
	{
		aTmpDE=dats.getElementAt(i);
		if (aTmpDE.getValue()!=null)
		{	dataClassTable.put(aTmpDE.getName(),aTmpDE.getValue());}
	}
	KeyedCollection os=null;
	// Only this loop tolerates a failing getElementAt; that index is skipped and the rest still
	// load.
	os=(KeyedCollection)tags.getElementAt("operations");
	for (int i=0;i<os.getElementCount();++i)
	{
		aTmpDE=null;
		try{
			aTmpDE=os.getElementAt(i);}
		catch(Exception e){}
		if (aTmpDE!=null && aTmpDE.getValue()!=null)
		{	operationClassTable.put(aTmpDE.getName(),aTmpDE.getValue());}
	}
	// Uses the same table as operations; put replaces an earlier entry with the same name.
	os=(KeyedCollection)tags.getElementAt("opSteps");
	for (int i=0;i<os.getElementCount();++i)
	{
		aTmpDE=os.getElementAt(i);
		if (aTmpDE.getValue()!=null)
		{	operationClassTable.put(aTmpDE.getName(),aTmpDE.getValue());}
	}

	KeyedCollection fs=(KeyedCollection)tags.getElementAt("formats");

	for (int i=0;i<fs.getElementCount();++i)
	{
		aTmpDE=fs.getElementAt(i);
		if (aTmpDE.getValue()!=null)
		{
			formatClassTable.put(aTmpDE.getName(),aTmpDE.getValue());
		}
	}
	KeyedCollection ss=(KeyedCollection)tags.getElementAt("processors");

	for (int i=0;i<ss.getElementCount();++i)
	{
		aTmpDE=ss.getElementAt(i);
		if (aTmpDE.getValue()!=null)
		{
			stateMachineClassTable.put(aTmpDE.getName(),aTmpDE.getValue());
		}
	}
	// After this, the tables are the only place the tag mappings remain.
	settings.removeElementAt("tags");
}
/**
 * Reads six cache flags and builds the readers. A flag counts as on only when its value is exactly
 * "true". A missing key defaults to "true", except services, which defaults to "false".
 */
private static void resetExternalizers()
	throws CTEException,Exception
{
	String fileSeparator=System.getProperty("file.separator");

	String opEnable=null;
	try{
	opEnable = (String)getSettings().getValueAt("initialization.enableActionFlowsCache");
	}
	catch(Exception e){
	opEnable="true";
	}

	String fmtEnable=null;
	try{
	fmtEnable = (String)getSettings().getValueAt("initialization.enableFormatsCache");
	}
	catch(Exception e){
	fmtEnable="true";
	}

	String srvEnable=null;
	try{
	srvEnable = (String)getSettings().getValueAt("initialization.enableServicesCache");
	}
	catch(Exception e){
	srvEnable="false";
	}

	String typeEnable=null;
	try{
	typeEnable = (String)getSettings().getValueAt("initialization.enableTypesCache");
	}
	catch(Exception e){
	typeEnable="true";
	}

	String ctxEnable=null;
	try{
	ctxEnable = (String)getSettings().getValueAt("initialization.enableContextsCache");
	}
	catch(Exception e){
	ctxEnable="true";
	}

	String machineEnable=null;
	try{
	machineEnable = (String)getSettings().getValueAt("initialization.enableProcessorsCache");
	}
	catch(Exception e){
	machineEnable="true";
	}

	// Every reader path is getXMLFilePath, the platform separator and the file name from settings;
	// no cache flag is set on the data reader.
	XMLReader aXMLDataReader=new DataDefXMLReader(getXMLFilePath()+fileSeparator+getDataFileName());
	DataElement.setXMLReader(aXMLDataReader);

	XMLReader aXMLServiceReader=new ServiceDefXMLReader(getXMLFilePath()+fileSeparator+getServiceFileName());
	aXMLServiceReader.setEnableCache(srvEnable!=null&&srvEnable.equals("true"));
	Service.setXMLReader(aXMLServiceReader);

	XMLReader aXMLContextReader=new ContextDefXMLReader(getXMLFilePath()+fileSeparator+getContextFileName());
	aXMLContextReader.setEnableCache(ctxEnable!=null&&ctxEnable.equals("true"));
	Context.setXMLReader(aXMLContextReader);

	XMLReader aXMLFormatReader=new FormatDefXMLReader(getXMLFilePath()+fileSeparator+getFormatFileName());
	aXMLFormatReader.setEnableCache(fmtEnable!=null&&fmtEnable.equals("true"));
	FormatElement.setXMLReader(aXMLFormatReader);

	XMLReader aXMLOperationReader=new FlowDefXMLReader(getXMLFilePath()+fileSeparator+getActionFlowFileName());
	aXMLOperationReader.setEnableCache(opEnable!=null&&opEnable.equals("true"));
	CTEActionFlow.setXMLReader(aXMLOperationReader);

	XMLReader aXMLTypeReader=new BizRuleDefReader(getXMLFilePath()+fileSeparator+getTypeFileName());
	aXMLTypeReader.setEnableCache(typeEnable!=null&&typeEnable.equals("true"));
	CTEBizRule.setXMLReader(aXMLTypeReader);

	XMLReader aXMLStateMachineReader=new StateMachineDefReader(getXMLFilePath()+fileSeparator+getStateMachineFileName());
	aXMLStateMachineReader.setEnableCache(machineEnable!=null&&machineEnable.equals("true"));
	CTEStateMachine.setXMLReader(aXMLStateMachineReader);

      // Each reader gets the operation and state-machine readers; the casts require both readers
      // to be FlowDefXMLReader instances.
      aXMLContextReader.operDefXMLReader=(FlowDefXMLReader)aXMLOperationReader;
      aXMLContextReader.stateMachineDefXMLReader=(FlowDefXMLReader)aXMLStateMachineReader;

      aXMLDataReader.operDefXMLReader=(FlowDefXMLReader)aXMLOperationReader;
      aXMLDataReader.stateMachineDefXMLReader=(FlowDefXMLReader)aXMLStateMachineReader;

      aXMLFormatReader.operDefXMLReader=(FlowDefXMLReader)aXMLOperationReader;
      aXMLFormatReader.stateMachineDefXMLReader=(FlowDefXMLReader)aXMLStateMachineReader;

      aXMLServiceReader.operDefXMLReader=(FlowDefXMLReader)aXMLOperationReader;
      aXMLServiceReader.stateMachineDefXMLReader=(FlowDefXMLReader)aXMLStateMachineReader;

      aXMLTypeReader.operDefXMLReader=(FlowDefXMLReader)aXMLOperationReader;
      aXMLTypeReader.stateMachineDefXMLReader=(FlowDefXMLReader)aXMLStateMachineReader;

      // The operation reader gets only the state-machine link, since it is itself the operation
      // reader.
      aXMLOperationReader.stateMachineDefXMLReader=(FlowDefXMLReader)aXMLStateMachineReader;
	((FlowDefXMLReader)aXMLOperationReader).loadLinkFiles();
}
public static void setIniPath(String aString)
{
  Configs.iniPath = aString;
}


public static String getIniPath()
{
  return Configs.iniPath;
}

	/**
	 * Merges each file named under "linkFiles" into settings in list order; when "linkFiles" is
	 * absent or its lookup throws, nothing is merged.
	 */
	private static void combinationLinkFiles() throws Exception{
		//get linkFiles tag
		KeyedCollection kLink = null;
		try{
			kLink = (KeyedCollection)settings.getElement("linkFiles");
		}catch(Exception e){
		}

		if (kLink != null){
			for (int i=0;i<kLink.size();i++){
				// Each child's value is taken as a file name and resolved through genFilePath.
				DataElement tempE = (DataElement)kLink.getElementAt(i);
				String fileName = (String)tempE.getValue();

				combinationLinkFile(fileName);
			}
		}else{
			return;
		}
	}
	private static void combinationLinkFile(String fileName) throws Exception{
		// The linked file must hold its own "settings" collection, which is merged into the main
		// settings.
		DataDefXMLReader aXMLDataReader=new DataDefXMLReader(CTEConstance.genFilePath(fileName));

		KeyedCollection subSettings = (KeyedCollection)aXMLDataReader.readObject("settings");

		combinationKColl((KeyedCollection)settings,subSettings);
	}
	// merge descK into srcK, recursing into collections that already exist in srcK
	private static void combinationKColl(KeyedCollection srcK,KeyedCollection descK) throws Exception{
		for (int i=0;i<descK.size();i++){
			DataElement element = descK.getElementAt(i);
			if (element instanceof KeyedCollection){
				// A collection whose name already exists is merged into the existing one
				// recursively, so linked "tags.services" entries join the main "tags.services"; a
				// new collection is attached whole.
				if (srcK.isElementExist(element.name)){
					combinationKColl((KeyedCollection)srcK.getElementAt(element.name),(KeyedCollection)element);
				}else{
					srcK.addElement(element);
				}
			}else{
				try{
				// Any exception from adding a plain element is ignored, and merging continues with
				// the next element.
				srcK.addElement(element);
				}catch(Exception e){
				}
			}
		}
	}
}
