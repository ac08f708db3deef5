/*
 * Defines a transaction flow that is built from an XML node, holds named format elements and an
 * ordered table of actions, and runs those actions against a Context. persistentFrom reads the
 * node's attributes and, when the flow is not yet cached, copies formats and the action table from
 * a referenced flow obtained through readObject, which checks the shared cache before asking the
 * static XMLReader. execute sets trace timestamps and runs preExecute, then walks the action
 * table, picking each next step from the action's on<result>Do field, its onOtherDo field or a
 * positional default. After the loop it fires a stop event and writes the trace file and the event
 * trace. updateContext copies a channel's request data into the context and runs the optional
 * cross-field validator, and setXMLReader must be called before readObject can load any flow that
 * is not cached.
 */
package com.obmerex.mci.base;

import com.obmerex.cte.base.ActionFlowXValidate;
import com.obmerex.cte.base.CTEActionFlowCache;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEEventListener;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEInvalidRequestException;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.CTPHashtable;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.PersistentObject;
import com.obmerex.cte.base.Service;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.base.XMLReader;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.clientserver.ChannelEntity;
import com.obmerex.cte.services.jdbc.SqlAccessInteface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Node;

/**
 * Description: 交易流程的外层定义，主要包含业务字段定义文件的引用定义，并包含一个具体业务流程引用。
 */

public class MCIActionFlow extends PersistentObject implements ActionFlow{

	/**
	 * Shared by every instance; getXMLReader throws until setXMLReader has stored a reader, and
	 * readObject also asks this reader whether loaded flows may be cached.
	 */
	protected static XMLReader operReader = null;
	
	/**
	 * Maps format name to FormatElement; execute hands this table to the context while the actions
	 * run and sets the context's formats to null afterwards.
	 */
	private Hashtable Formats = new Hashtable();
	/**
	 * Keeps format names in insertion order, which the Hashtable does not; toString walks it up to
	 * the number of stored formats, and addFormatElement grows it in steps of 20.
	 */
	private String FormatNames[] = new String[20];	
	/**
	 * Current capacity of FormatNames, used by addFormatElement to decide when to grow and how
	 * many names to copy.
	 */
	private int nameBufSize = 20;
	private String name;
	private String tagName;
	private ActionFlowXValidate xval= null;
	/**
	 * Only the exact string "true" makes preExecute mark the session data as changed.
	 */
	private String updateSession = null;
	/**
	 * persistentFrom stores this as the id, a dash and the attribute value, e.g. id "pay" with
	 * operationContext "ctx" gives "pay-ctx"; it stays null when the attribute is absent.
	 */
	private String operationContext = null;
	private String serverActionFlowName;
	private String serverParentContextName;

	//locks for writing the trace log file and for readObject
	private static Object syncObj= new Object();
	/**
	 * syncObj1 makes the second cache check and the XMLReader read in readObject one step, so
	 * concurrent misses for the same name do not both read the flow.
	 */
	private static Object syncObj1 = new Object();
	/**
	 * the original action flow name
	 */
	private String origName=null;
	/**
	 * Actions keyed by name in definition order; execute addresses them by index when moving
	 * forward and by name when jumping.
	 */
	private CTPHashtable actions = new CTPHashtable();
	
	/**
	 * Format elements go to the format table, MCIAction instances go to the action table where a
	 * repeated name throws, and any other element type is ignored.
	 */
	public void addElement(PersistentObject element) throws CTEException, CTEBizRuleException{
		if(element instanceof FormatElement){
			addFormatElement(element.getName(), (FormatElement)element);
		}else if(element instanceof MCIAction){
			if(actions.isObjectExist(element.getName())) throw new CTEException("in MCIActionFlow "+this.getName()+",action "+element.getName()+" define duplicate!");
			actions.addObject(element.getName(), (MCIAction)element);
		}
	}
	
	/**
	 * A second format with the same name throws before anything is stored. When the name array is
	 * full it is enlarged first, e.g. with 20 formats stored, size is 20, a 40-slot array receives
	 * the 20 names and the new name goes into slot 20.
	 */
	public void addFormatElement(String name, FormatElement element) throws CTEException {
		if( getFormats().get(name)!=null ){
			throw new CTEException( "in operation "+getName()+",Format "+name+" define duplicate!");
		}
		int size = getFormats().size();
		if( size>=nameBufSize ){
			String[] tmp = new String[nameBufSize+20];
			System.arraycopy(getFormatNames(),0,tmp,0,nameBufSize);
			setFormatNames(tmp);
			nameBufSize += 20;
		}			
		getFormats().put(name,element);
		getFormatNames()[size] = name;
	
	}

	/**
	 * Returns the same context it was given. With no actions it returns right after preExecute, so
	 * no stop event, trace file or event trace is written and the formats are never set on the
	 * context.
	 */
	public Object execute(Context context) throws Exception {
		//set trace for actionFlow & update session initial value
		this.setupTrace(context);
		
		String sessionId=null;
		try {
			// A missing session id is tolerated; the start and stop events are then fired with a
			// null id.
			sessionId = (String) context.getValueAt("dse_sessionId");
		} catch (Exception ex2) {		
		}
		long curTime = System.currentTimeMillis();
		CTEConstance.appendMCData("operation",this.getName(),context," 交易["+this.getName()+"]开始运行 ==>>");
		preExecute(context);
		if(actions.getSize()<1) return context;
		
		String actionsResult = "";
		int idx=0;
		CTPHashtable actionBizz = null;
		MCIAction action = null;
		// Actions can reach this flow's formats through the context only while the loop runs.
		context.setFormats(getFormats());
		String actionConditionLogic = "";
		String actionConditionObjectAction = "";
		// idx is the position of the action to run; each pass resets it from the action's result,
		// and the loop stops on end or return, while a jump to a name that is not in the table
		// throws.
		while (idx<actions.getSize()) {
			action = (MCIAction)actions.getObject(idx).getValue();
			actionBizz = action.getActionBizz();
			
			CTEConstance.appendMCData("operation",this.getName(),context,"交易步骤["+action.getName()+"]开始运行.....");
			
			long bt = System.currentTimeMillis();
			actionsResult = action.doAction(context);
			// For actions that return control, MCI_CTRL_NODE records action name and result, e.g.
			// step "check" returning "0" stores "check.0"; setValueAt fails when the field does
			// not exist yet, so it is added instead.
			if (action.isReturnCTRL()){
				try{
					context.setValueAt("MCI_CTRL_NODE", action.getName()+"."+actionsResult);
				}catch(Exception ee){
					context.addElement(new com.obmerex.cte.base.DataElement("MCI_CTRL_NODE", action.getName()+"."+actionsResult));
				}
			}
			CTEConstance.appendMCData("hsopstep", "opStep:"+action.getName(), null, String.valueOf(System.currentTimeMillis()-bt));
			CTEConstance.appendMCData("operation",this.getName(),context,"交易步骤["+action.getName()+"] 运行结束,返回状态:"+actionsResult+".");
			DataElement condField = null;
			// Branch lookup example: result "0" reads field "on0Do" from the action's bizz table;
			// if that fails onOtherDo is tried, and if that fails too the default is next for
			// every action but the last and end for the last.
			actionConditionLogic="on"+actionsResult+"Do";
			try{
				condField = (DataElement)actionBizz.getObject(actionConditionLogic);
				actionConditionObjectAction = (String)condField.getValue();
			}catch(Exception e){
				try{
					condField = (DataElement)actionBizz.getObject("onOtherDo");
					actionConditionObjectAction=(String)condField.getValue();
				}catch(Exception ctpexp){
					if(idx+1<actions.getSize())
						actionConditionObjectAction="next";
					else
						actionConditionObjectAction="end";
				}	
			}
		
			// Comparisons ignore case, so "Next" or "END" also match; any other value is taken as
			// the name of the action to jump to, which may be an earlier one, so a flow can loop.
			if (actionConditionObjectAction.equalsIgnoreCase("next")) {
				idx++;
			}else if (actionConditionObjectAction.equalsIgnoreCase("end")||actionConditionObjectAction.equalsIgnoreCase("return")){
				break;
			}else{
				idx = actions.getObjectIndexByName(actionConditionObjectAction);
				if(idx==-1){
					throw new CTEObjectNotFoundException("MCIActionFlow.execute(Context):"+"action "+actionConditionObjectAction+" not Exist in actionFlow "+getName()+",please check action "+action.getName()+"'s on...Do values in actionFlow "+getName());
				}
			}
			
			if (idx==-1)
				break;
		}
		
		// only if OP stop, fire an event
		CTEEventListener.fireEvent(sessionId,"stop");
		// These trace steps run only when the loop finishes normally; an exception from an action
		// leaves execute before the stop event and tracing.
		this.traceToFile(context);
		this.traceToEventTrace(context);
		context.setFormats(null);
		CTEConstance.appendMCData("operation",this.getName(),context," <<== 交易["+this.getName()+"]运行结束。");
		CTEConstance.mcEnd("operation",getName(),context);
		long end = System.currentTimeMillis();
		// Elapsed time is measured from before preExecute, so it includes the start event and
		// every action step.
		CTEConstance.appendMCData("hsoperation","",context,"交易["+this.getName()+"]耗时："+String.valueOf( (end-curTime))+"(ms)",String.valueOf( (end-curTime)));
		return 	context;
	}

	public FormatElement getFormat(String name) {
		return (FormatElement)getFormats().get(name);
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Returns the value of the named attribute of the node, or null if it is absent.
	 * @param aNode the xml node
	 * @param attrName the attribute name
	 */
	public String getNodeAttributeValue(Node aNode, String attrName) {
		try {
			// Any exception, including a node with no attribute map or no such attribute, is
			// turned into null.
			return(aNode.getAttributes().getNamedItem(attrName).getNodeValue());
		}
		catch(Exception e) {
			return(null);
		}
	}

	public static XMLReader getXMLReader() throws CTEException{
		if(operReader==null)
			throw new CTEException("XMLReader is null in MCIActionFlow","MCIActionFlow.getXMLReader()","CTE Not initialized!");
		return operReader;
	}

	/**
	 * Parses the specified XML Node content to recreate a PersistentObject.
	 * @aNode xml Node object contains the error content
	 * @exception CTEException
	 */
	public Object persistentFrom(Node aNode) throws CTEException{
		// setName runs first because both the operationContext prefix and the cache check below
		// use the id.
		try{
			tagName = aNode.getNodeName();
			String id=getNodeAttributeValue(aNode, "id");
			setName(id);
			operationContext=getNodeAttributeValue(aNode,"operationContext");
			if( operationContext!=null ) operationContext=id+"-"+operationContext;
			updateSession=getNodeAttributeValue(aNode,"updateSession");
			// When a flow with this name is already cached, xVal and the referenced flow are not
			// loaded, so this instance keeps empty formats and actions.
			if( !CTEActionFlowCache.isActionFlowExist(this.getName()) ){
				String xvalclass=getNodeAttributeValue(aNode,"xVal");
				// A validator class that cannot be loaded, instantiated or cast is ignored and
				// xval stays null.
				if( xvalclass!=null){
					try{
						Class clazz = Class.forName(xvalclass);
						Object obj = clazz.newInstance();
						setXval((ActionFlowXValidate)obj);
					}catch(Exception e) {		
					}

				}
				String refFlow=getNodeAttributeValue(aNode,"operationFlow");
				if( refFlow!=null){ 
					// The referenced flow's formats are copied one by one, so a name already
					// present throws, while its action table is shared by reference through
					// setActions.
					MCIActionFlow operAct = MCIActionFlow.readObject(refFlow);			
					if( operAct.getFormats()!=null && !operAct.getFormats().isEmpty() ){
						Object obj;
						Enumeration e = operAct.getFormats().keys();
						while( e.hasMoreElements() ){
							obj = e.nextElement();
							addFormatElement((String)obj, (FormatElement)operAct.getFormats().get(obj));						
						}
					}
					setActions(operAct.getActions());
				}
			}
			
			
		}catch (Exception e){
			// Any failure, including a duplicate format or a missing reader, is rethrown as a
			// CTEException carrying the original message.
			throw new CTEException("MCIActionFlow catched exception","MCIActionFlow.persistentFrom(Node)", e.getMessage());
		}		
		// These two attributes are read after the try block, regardless of whether the flow was
		// cached or loaded from a reference.
		serverActionFlowName=getNodeAttributeValue(aNode,"serverActionFlow");
		serverParentContextName=getNodeAttributeValue(aNode,"serverActionFlowParentContext");
		return this;
	}

	/**
	 * Returns the action flow with the given name, from the cache if present,
	 * otherwise read by the XML reader.
	 * @param name java.lang.String the name specifying the object to create
	 * @return MCIActionFlow - the action flow
	 * @exception com.obmerex.cte.base.CTEException 
	 */
	public static MCIActionFlow readObject(String name) throws CTEException {
		//double-checked lookup in the action flow cache
		Object operObject;
		MCIActionFlow operation = null;

		// The unsynchronised first lookup lets cache hits proceed without the lock; on a miss the
		// lookup is repeated under the lock before reading.
		operObject   = CTEActionFlowCache.operObject.get(name);

		if (operObject!=null) {
			operation = (MCIActionFlow)operObject;
		}
		else {
			
			synchronized(syncObj1) {
				operObject = CTEActionFlowCache.operObject.get(name);
				if (operObject!=null)
					operation = (MCIActionFlow)operObject;			
				else {
					// getXMLReader throws a CTEException when no reader is set; the result is
					// cached only if the reader enables caching, otherwise each call reads the
					// flow again.
					operation = (MCIActionFlow)MCIActionFlow.getXMLReader().readObject(name);
					if (operReader.isEnableCache()) 
						CTEActionFlowCache.operObject.put(name,operation);
				}
			}			
		}
        
		return operation;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static void setXMLReader(XMLReader aReader) {
		operReader = aReader;
	}

	public String toString() {
		// Builds XML-like text: the opening tag with id, operationContext and an optional xVal
		// class name, one refFormat line per format in insertion order, each action's own text,
		// then the closing tag.
		String tmp ="<"+tagName+" id=\""+getName()+"\" operationContext=\""+operationContext+"\"";
		if(getXval()!=null)
			tmp += " xVal=\""+getXval().getClass().getName()+"\"";
		tmp += ">\n";
		for(int i=0;i< getFormats().size();i++){
			FormatElement fmtElement=(FormatElement)getFormats().get(FormatNames[i]);
			tmp += "\t<"+"refFormat" + " refId=\""+fmtElement.getName()+"\""+" name=\""+FormatNames[i]+"\"/>\n";			
		}
		for (int i=0;i<actions.getSize();i++){
			// An action whose text cannot be built is left out.
			try{
				MCIAction action = (MCIAction)actions.getObject(i).getValue();
				tmp += "\t"+action.toString();
			}catch (Exception e){
			}
		}
		tmp += "</"+tagName+">\n";
		return tmp;
	}
	/**
	 * Unchains the context and prunes it.
	 */
	public void unchain(Context context) throws CTEObjectNotFoundException, CTEInvalidRequestException{
		context.unchain();
		context.prune();
	}
	
	public String[] xValidate(Context context){
		// Returns null when no validator is set or the context is null; otherwise returns whatever
		// the validator returns.
		String[] as=(String[])null;
		if(getXval()!=null){
			Context ctx=context;
			if(ctx!=null)
				as=getXval().xValidate(ctx);
		}
		return as;
	}
	
	public void setXval(ActionFlowXValidate xv) {
		xval = xv;
	}
	public ActionFlowXValidate getXval() {
		return xval;
	}
	
	public void setActions(CTPHashtable actions) {
		this.actions = actions;
	}
	public CTPHashtable getActions() {
		return actions;
	}
/**
 * @param formatNames java.lang.String[]
 */
public void setFormatNames(String[] formatNames) {
	FormatNames = formatNames;
}
/**
 * @return java.lang.String[]
 */
public String[] getFormatNames() {
	return FormatNames;
}
/**
 * @param formats java.util.Hashtable
 */
public void setFormats(Hashtable formats) {
	Formats = formats;
}
/**
 * @return java.util.Hashtable
 */
public Hashtable getFormats() {
	return Formats;		
}
/**
 * Get the receive format for communication with server
 */
public FormatElement getHostReceiveFormat() throws CTEObjectNotFoundException{
	return( getFormat("hostReceiveFormat"));
}
/**
 * Get the send format for communication with server
 */
public FormatElement getHostSendFormat() throws CTEObjectNotFoundException{
	return( getFormat("hostSendFormat"));
}
/**
 * This is an optional preExecute operation.
 * It is called by execute()
 */
public void preExecute(Context context){
	String sessionId=null;
	try{
		sessionId=(String) context.getValueAt("dse_sessionId");
	}catch (Exception ex2){
	}
	
	// only if OP start, fire an event
	CTEEventListener.fireEvent(sessionId,"start");
	try{
		// When the current operation name differs from dynamicOpId, dynamicOpData is reset to
		// empty; a missing field or a null dynamicOpId ends this step without any change.
		String operationId = (String) context.getValueAt("dse_operationName");
		String opId = (String) context.getValueAt("dynamicOpId");
		if(!opId.equals(operationId)) {
			context.setValueAt("dynamicOpData","");
		}
	}catch (Exception e){
	}
	
	// only if session data changed, update this ActionFlow to Session
	try{
		// Adds session_data_changed to the session's keyed collection only once; later runs find
		// the field and leave it unchanged.
		if( updateSession!=null && updateSession.equals("true")){
			KeyedCollection sk = MultiChannelSessionManager.getCurrentContextForSession(sessionId).getKeyedCollection();
			if(!sk.isElementExist("session_data_changed"))
				try { sk.addDataField("session_data_changed", "changed"); } catch(Exception e) { }; 
		}
	}catch (Exception e){
	}
}
	/**
	 * Returns the operationContext.
	 * @return String
	 */
	public String getActionFlowContext() {
		return operationContext;
	}
	/**
	 * Sets the operationContext.
	 * @param operationContext The operationContext to set
	 */
	public void setActionFlowContext(String operationContext) {
		this.operationContext = operationContext;
	}
	/**
	 * Returns the request format.
	 * @return FormatElement
	 */
	public FormatElement getCSRequestFormat() {
		return getFormat("csRequestFormat");
	}

	public String getServerActionFlowName(){
	    return serverActionFlowName;
	}
	
	public String getServerActionFlowParentContext(){
	    return serverParentContextName;
	}
	
	public void close(Context context) throws CTEObjectNotFoundException, CTEInvalidRequestException {
		// A null context is ignored; otherwise it is unchained and then pruned.
		if( context==null ) return;
		unchain(context);
	}

	/**
	 * Returns the replyFormat.
	 * @return FormatElement
	 */
	public FormatElement getCSReplyFormat() {
		return getFormat("csReplyFormat");
	}

	public void runInSession(Context context) throws Exception {
		// Runs the flow directly on the given context and discards the returned value.
		this.execute(context);
	}

	/**
	 * Sets the replyFormat.
	 * @param fmtElement The replyFormat to set
	 * @throws CTEException
	 */
	public void setCSReplyFormat(FormatElement fmtElement) throws CTEException {
		// Goes through addFormatElement, so a second call throws on the duplicate name.
		addFormatElement("csReplyFormat",fmtElement);
	}
	
	public boolean updateContext(ChannelEntity channelentity, Context context)
	throws CTEObjectNotFoundException, CTEException
	{
		return updateContext(channelentity, "default", context);
	}
	
	public boolean updateContext(ChannelEntity channelentity, String s, Context context)
	throws CTEObjectNotFoundException, CTEException
	{
		// Copy errors propagate. Validation messages are stored under dse_errorMessages (null when
		// there is no validator), and any message makes the result false even though the values
		// have already been copied.
		boolean flag = copyValues(channelentity, context);
		String as[] = (String[])xValidate(context);
		try{
			context.setValueAt("dse_errorMessages", as);
		}catch (Exception e){
		}
		if(as!=null&&as.length>0)
			flag = false;
		channelentity = null;
		return flag;
	}

	public boolean copyValues(ChannelEntity channelentity, Context ctx)
	throws CTEObjectNotFoundException, CTEException
	{
		KeyedCollection keyedcollection = channelentity.getRequestBizData();
		boolean flag = true;
		Context context = ctx;
		DataElement dataelement1;
		// Only request fields that already exist in the context are copied: a dynamic keyed
		// collection is searched with getElementExt, others with getElementAt, and a field that is
		// not found is skipped.
		for(Enumeration enumeration = keyedcollection.getEnumeration(); enumeration.hasMoreElements();)
		{
			DataElement dataelement = (DataElement)enumeration.nextElement();
			dataelement1 = null;
			try
			{
				if(context.getKeyedCollection().isDynamic())
					dataelement1 = context.getElementExt(dataelement.getName());
				else
					dataelement1 = context.getElementAt(dataelement.getName());
			}
			catch(CTEObjectNotFoundException notFound)
			{
				continue;
			}
			try
			{
				dataelement1.setValue(dataelement.getValue());
			}
			catch(CTEException cteexception)
			{
				// A failing setValue stops the copy and rethrows, leaving the fields copied before
				// it set, so a normal return always yields true.
				flag = false;
				throw cteexception;
			}
		}

			return flag;
	}
	/**
	 * Returns the updateSession.
	 * @return String
	 */
	public String getUpdateSession() {
		return updateSession;
	}

	/**
	 * Sets the updateSession.
	 * @param updateSession The updateSession to set
	 */
	public void setUpdateSession(String updateSession) {
		this.updateSession = updateSession;
	}
	/**
	 * Returns the tagName.
	 * @return String
	 */
	public String getTagName() {
		return tagName;
	}

	/**
	 * Sets the tagName.
	 * @param tagName The tagName to set
	 */
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	/**
	 * To get and set up the trace items of this actionflow.
	 * It is called from MCIActionFlow.execute().
	 */
	public void setupTrace(Context context){
/*
 * Get setting value of traceToFile from Configs.getSettings()
 * and record the transaction start time.
 */
		try{
			/* Get sub-channel type for multi-product */
			String netType="";
			try{
				// netType picks the per-channel trace settings, e.g. netType "01" reads
				// TraceDef.CHL01.traceToFile, while a missing netType reads
				// TraceDef.CHL.traceToFile.
				netType = (String)context.getValueAt("netType");
			}catch (Exception eex){
				netType="";
			}

			/* Get trace settings */
			String traceToFile	 = (String)Configs.getSettings().getValueAt("TraceDef."+"CHL"+netType+".traceToFile");
			if(traceToFile!=null && traceToFile.equals("true")){
				SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
				long tms = System.currentTimeMillis();
				// Time text is HH:mm:ss followed by the unpadded millisecond part, e.g. 10:05:03
				// plus 7 ms gives "10:05:03 7".
				String tranStart = fmt.format(new Date(tms))+" "+(tms%1000);
				try{
					// traceTranEnd is cleared here and filled in by traceToFile; if the fields do
					// not exist yet they are added instead.
					context.getKeyedCollection().setValueAt("traceTranStart",tranStart);
					context.getKeyedCollection().setValueAt("traceTranEnd","");
				}catch (Exception ee){
					context.getKeyedCollection().addElement("traceTranStart",tranStart);
					context.getKeyedCollection().addElement("traceTranEnd","");
				}
			}
		}catch (Exception e){
		}
	}

	/** 
	 * @功能描述:提供处理交易的日志记录到指定的日志文件中...,
	 * @方法名 :traceToFile
	 * @参数 Context
	 * @返回类型 :void
	 */
	public void traceToFile(Context ctx){
		try{
			/* Get sub-channel type for multi-product */
			String netType="";
			try{
				netType = (String)ctx.getValueAt("netType");
			}catch (Exception eex){
				netType="";
			}

			// Get setting values of traceToFile etc. from Configs.getSettings()
			String traceToFile = null;
				try{
						traceToFile	 = (String)Configs.getSettings().getValueAt("TraceDef."+"CHL"+netType+".traceToFile");
				}catch (Exception e) {
			}
			// write trace log to file
			if(traceToFile!=null && traceToFile.equals("true")){
				TranFailException ex	= null;
				// Only a TranFailException stored under CTEException marks the transaction as
				// failed; any other value counts as success.
				java.lang.Object obj = ctx.getValueAt("CTEException");
				if(obj!=null && obj instanceof TranFailException)
					ex=(TranFailException)obj;

				String traceLevel = (String)Configs.getSettings().getValueAt("TraceDef."+"CHL"+netType+".traceLevel");
				// Level E writes only failed transactions, any other level writes every one; a
				// null level throws and the outer catch logs it.
				if(!traceLevel.equals("E") || ex!=null){
					SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
					long tms = System.currentTimeMillis();
					
					String tranEnd = fmt.format(new Date(tms))+" "+(tms%1000);
					ctx.getKeyedCollection().setValueAt("traceTranEnd",tranEnd);
					FileWriter fw=null;
					String logFile=getLogFileName(ctx);
					
					// Locked statement follow used for multithread logging
					synchronized(syncObj){
						// If opening the log fails, the directory taken from the configured file
						// name is created and the open is tried once more.
						try{
							fw	= new FileWriter(logFile, true);
						}catch(IOException e){
							String dirName=getLogDir(ctx);
							if(dirName==null){
								throw new Exception("The logfile path is error");
							}
							File file=new File(dirName);
							file.mkdirs();
							try{
								fw	= new FileWriter(logFile, true);
							}catch(Exception ee){
							}
						}
						// Error details are copied into the context before formatting so the
						// configured trace format can include them.
						if(ex!=null){
							addEL(ctx, "errorCode", ex.getErrorCode());
							addEL(ctx, "errorLocation", ex.getErrorLocation());
							addEL(ctx, "errorDescription", ex.getDisplayMessage());
							addEL(ctx, "errorMessage", ex.getErrorMsg());
							addEL(ctx, "errorStack", ex.getErrorStackMsg());
						}
				
						String pkName=(String)Configs.getSettings().getValueAt("TraceDef."+"CHL"+netType+".traceFormatName");
						com.obmerex.cte.base.FormatElement pkObject=com.obmerex.cte.base.FormatElement.readObject(pkName);
						fw.write((String)pkObject.format(ctx));
						// Level F or a failure also writes the parent context's data as session
						// data and this context's own data.
						if(traceLevel.equals("F") || ex!=null){
							fw.write("\n\nActionFlow Session Data: \n");
							fw.write(ctx.getParent().getKeyedCollection().toString());
							fw.write("\n");

							fw.write("\n\nActionFlow Data: \n");
							fw.write(ctx.getKeyedCollection().toString());
							fw.write("\n");
						}
						if(ex!=null){
							fw.write("\nError Code:\t\t"	+ex.getErrorCode());
							fw.write("\nError Message:\t"	+ex.getErrorMsg());
							fw.write("\n\nException Trace Stack Message：\n");
							ex.printStackTrace(new PrintWriter(fw));
							fw.write(ex.getErrorStackMsg());
						}else{
							fw.write("\nActionFlow Successed! ");
						}
						fw.close();
					}
				}
			}
		}catch (Exception e){
			// Trace failures are only logged here and are not passed on to execute.
			Trace.trace("true","H","E","","Exception from MCIActionFlow.traceToFile:"+e);
		}
	}
	
	/** 
	 * @功能描述:通过配置的事件服务保存ERROR LOG
	 * @方法名 :traceToEventTrace
	 * @参数 Context
	 * @返回类型 :void
	 */	
	public void traceToEventTrace(Context ctx){
	    try{
	    	/* Get sub-channel type for multi-product */
	    		String netType="";
	    		try{
	    			netType = (String)ctx.getValueAt("netType");
	    		}catch (Exception eex){
	    			netType="";
	    		}
			
			String traceToEvent = null;
			try{
			traceToEvent	 = (String)Configs.getSettings().getValueAt("TraceDef."+"CHL"+netType+".traceToEvent");
			}catch (Exception e) {
			}
			
			if(traceToEvent!=null && traceToEvent.equals("true")){
	        	// Only failed transactions reach the event service: the error fields are added to
	        	// the context and the SQL service named by eventServiceName executes with that
	        	// context.
	        	String traceLevel = (String)Configs.getSettings().getValueAt("TraceDef."+"CHL"+netType+".traceLevel");
	    		
	    	    TranFailException ex = null;
				java.lang.Object obj = ctx.getValueAt("CTEException");
				if(obj!=null && obj instanceof TranFailException)
					ex=(TranFailException)obj;
				if(!traceLevel.equals("E") || ex!=null){
				    try{				    
				    	if(ex!=null) {
							addEL(ctx, "errorCode", ex.getErrorCode());
							addEL(ctx, "errorLocation", ex.getErrorLocation());
							addEL(ctx, "errorDescription", ex.getDisplayMessage());
							addEL(ctx, "errorStack", ex.getErrorStackMsg());
							String srvName = (String)Configs.getSettings().getValueAt("TraceDef."+"CHL"+netType+".eventServiceName");
							SqlAccessInteface srv = (SqlAccessInteface)Service.readObject(srvName);
							srv.executeSQL(ctx);
				    	}
				    }catch (Exception e){
				    	throw e;
				    }
				}
			}
	    }catch (Exception e){
	        // Failures, including a missing traceLevel setting, are printed to standard output and
	        // not rethrown.
	        System.out.println("Exception from MCIActionFlow.traceToTraceEvent:"+e);
	    }
	}
		
	private String getLogFileName(Context ctx){
		/*
		 * Each "-$NAME" part of the configured file name, ended by '-' or '.',
		 * is replaced by "-" and the current date (yyyyMMdd) when NAME is "date",
		 * otherwise by "-" and the value of NAME read from the context.
		 * The result is prefixed with the ini path.
		 */
		 
		try{
			
			/* Get sub-channel type for multi-product */
			String netType="";
			try{
				netType = (String)ctx.getValueAt("netType");
			}catch (Exception eex){
				netType="";
			}		
			String traceFileName = (String)(Configs.getSettings().getValueAt("TraceDef."+"CHL"+netType+".traceFileName"));
			
		    // Example: "log/trace-$date.log" copies "log/trace", finds name "date" ended by '.',
		    // appends "-" and the yyyyMMdd date, then appends ".log", and the whole result is
		    // prefixed by the ini path.
		    StringBuffer fileStr = new StringBuffer();
		    int idx=0;
		    int offset=0;
			idx=traceFileName.indexOf("-$");
			if(idx==-1){
				fileStr.append(traceFileName);
			}else{
				fileStr.append(traceFileName.substring(0,idx));
			}
			while( idx!=-1 ){
				idx=traceFileName.indexOf("-$",offset);
				if (idx==-1){
					fileStr.append(traceFileName.substring(offset));
					break;
				}
				int idx1=traceFileName.indexOf('-',idx+2);
				if(idx1==-1) idx1=traceFileName.indexOf('.',idx+2);		
				if(idx1==-1){
					fileStr.append(traceFileName.substring(offset));				
				}			
				String paramName=traceFileName.substring(idx+2,idx1);
				//append the current date to the fileStr
				if(paramName.equals("date")){
					SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
					fileStr.append("-");
					fileStr.append(fmt.format(Calendar.getInstance().getTime()));
				}else{
					String value="null";
					try{
						value= (String)ctx.getValueAt(paramName);
					}catch(Exception e){
						Trace.trace("true","H","E","","Exception from MCIActionFlow.getLogFileName(), Exception:"+e);
					}
					// A context value containing '/' or '\' makes the method log and return null;
					// a value that is missing or fails to read is appended as the text "null".
					if(value!=null && (value.indexOf('/')!=-1 || value.indexOf('\\')!=-1)){
						throw new IOException("Invalid value of "+paramName+" for the log file name");
					}
					fileStr.append("-");
					fileStr.append(value);
				}
				// Scanning resumes at the character that ended the name, so that character and the
				// text after it are appended on a later pass.
				offset=idx1;
			}
			
			return Configs.getIniPath()+fileStr.toString();
		}
		catch (Exception e)
		{
			Trace.trace("true","H","E","","Exception from MCIActionFlow.getLogFileName, Exception: "+e);
			return null;
		}
	}
	
	/**获得LOG文件所在的目录
	 */
	private String getLogDir(Context ctx){
		try{
			/* Get sub-channel type for multi-product */
			String netType="";
			try{
				netType = (String)ctx.getValueAt("netType");
			}catch (Exception eex){
				netType="";
			}

			String traceFileName = (String)(Configs.getSettings().getValueAt("TraceDef."+"CHL"+netType+".traceFileName"));
			// The directory is the configured name up to its last '/', e.g. "log/trace-$date.log"
			// gives "log" after the ini path; a name without '/' returns null, which makes
			// traceToFile give up with an exception.
			if(traceFileName.lastIndexOf("/")==-1)
				return null;
			
			int idx=traceFileName.lastIndexOf("/");
			String dirName=traceFileName.substring(0,idx);
			return Configs.getIniPath()+dirName;

		}catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Updates the field when it exists and adds it when setValueAt reports it missing.
	 */
	private void addEL(Context context,String name,Object value) throws Exception{
		try{
			context.getKeyedCollection().setValueAt(name,value);
		}catch(CTEObjectNotFoundException eee){
			context.getKeyedCollection().addElement(name,value);
		}
	}
	
	/**
	 * method setter of origName
	 * @param origName The origName to set.
	 */
	public void setOrigName(String origName) {
		this.origName = origName;
	}

	/**
	 * method getter of origName
	 * @return origName.
	 */
	public String getOrigName() {
		return origName;
	}

}
