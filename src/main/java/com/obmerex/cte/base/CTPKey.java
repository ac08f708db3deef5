/*
 * Shared constants: transaction type codes, action names, context key names mostly prefixed dse_,
 * channel and configuration tag names, and CSKeys, the set of reserved key names gathered from
 * them. Almost all are final; SESSIONIDNAME and COMPID are plain static fields and can be
 * reassigned at run time.
 */
package com.obmerex.cte.base;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CTPKey {
	private static final String COPYRIGHT = "(c) Copyright Sample Vendor 2002. ";
	/**
	 * Transaction type codes are consecutive ints from 0 to 3.
	 */
	public final static int trxType_Logon = 0;
	public final static int trxType_Default = 1;
	public final static int trxType_LogOff = 2;
	public final static int trxType_No_Session = 3;

	public static final String action_ON = "on";
	public static final String action_DO = "Do";
	public static final String action_OTHER = "Other";
	public static final String action_NEXT = "next";
	public static final String action_END = "end";
	public static final String action_RETURN = "return";

	/**
	 * Names of entries the client-server layer keeps in the context or session; most of them are
	 * members of CSKeys.
	 */
	public static final String SESSIONID = "dse_sessionId";
	public static final String HTTPSESSION = "dse_session";
	public static final String PAGEID = "dse_pageId";
	public static final String PARENTCONTEXTNAME = "dse_parentContextName";
	public static final String JSPBASEPATH = "dse_jspBasePath";
	public static final String EXTRAPATHINFO = "dse_extraPathInfo";
	public static final String CALLINGPAGEID = "dse_callingPageId";
	public static final String LASTPAGEIDPROCESSED = "dse_lastPageIdProcessed";
	public static final String REPLYPAGE = "dse_replyPage";
	public static final String EXCEPTION = "dse_exception";
	public static final String OPERATIONCONTEXT = "dse_operCtx";
	public static final String ERRORPAGE = "dse_errorPage";
	public static final String ERRORMESSAGES = "dse_errorMessages";

	public static final String HTMLEXCEPTION = "dse_htmlException";
	public static final String TYPEEXCEPTION = "dse_typeException";
	public static final String PROCESSOROPERATIONNAME = "dse_htmlProcessorOp";

	public static final String NEXTEVENTNAME = "dse_nextEventName";
	public static final String OPERATIONNAME = "dse_operationName";

	/**
	 * Unlike the keys around them, these two values carry no dse_ prefix, yet CSKeys includes
	 * both.
	 */
	public static final String AGINGEXCEPTIONCODE = "Aging";

	public static final String PENDINGEXCEPTIONCODE = "Pending";

	public static final String SETTINGSHOMEPAGEKEY = "HTMLClient.homePage";

	public static final String PROCESSORSTATE = "dse_processorState";
	public static final String PROCESSORID = "dse_processorId";

	public static final String MinLength = "minLength";
	public static final String MaxLength = "maxLength";

	/**
	 * Each DATA... key below is its plain counterpart prefixed with DATAKEY and a dot, such as
	 * data.TID beside TID.
	 */
	public static final String DATAKEY = "data";
	public static final String HEADERKEY = "header";
	/**
	 * Same value as SESSIONID, so either constant matches the same entry and the same member of
	 * CSKeys.
	 */
	public static final String SESSIONIDKEY = "dse_sessionId";
	public static final String DATASESSIONIDKEY = "data.dse_sessionId";
	public static String SESSIONIDNAME = "sesessionid";
	public static final String APPLICATIONIDKEY = "applicationId";
	public static final String DATAAPPLICATIONIDKEY = "data.applicationId";
	public static final String CREATESESSIONKEY = "createSession";
	public static final String DATACREATESESSIONKEY = "data.createSession";
	public static final String SERVERIDKEY = "serverID";
	public static final String DATASERVERIDKEY = "data.serverID";
	public static final String TIDKEY = "TID";
	public static final String DATATIDKEY = "data.TID";
	public static final String COOKIEKEY = "cookies";

	public static final String RUNINSESSION = "runInSession";

	public static final String LOWER_LIMIT = "lowerLimit";
	public static final String UPPER_LIMIT = "upperLimit";

	public static final String JAVA = "java";
	public static final String HTML = "html";
	public static final String WAP = "wap";
	public static final String PDA = "pda";
	public static final String XML = "xml";

	public static String COMPID = "->CS";
	public static final String IGNORE = "CTP_ignore";
	public static final String CTP_NOSESSIONREQ = "dse_NoSessionReq";
	public static final String CTP_ERRORFLAG = "dse_ErrorFlag";
	public static final String CTP_IGNORE = "dse_ignore";
	public static final String CTP_STATEMACHINEINFO = "dse_stateMachineInfo";
	public static final String CTP_APPLICATIONID = "dse_applicationId";
	public static final String CTP_PARENTID = "dse_parentId";
	public static final String CTP_NetType = "netType";
	public static final String CTP_pageInclude = "pageInclude";

	/**
	 * Several tag names come in pairs, where the _old constant holds an alternative spelling of
	 * the one above it, such as channelHandlers beside channelAdaptors.
	 */
	public static final String Channel_Adaptors = "channelAdaptors";
	public static final String Channel_Adaptors_old = "channelHandlers";
	public static final String Channel_responseHandler = "responseHandler";
	public static final String Channel_responseHandler_old = "presentationHandler";
	public static final String Channel_requestHandler = "requestHandler";
	public static final String ACTION_TAG = "action";
	public static final String ACTION_TAG_old = "opStep";
	public static final String LANGUAGE = "CTPKey.international";
	public static final String sessionCfg_logonActionFlow = "sessionCfg.logonActionFlow";
	public static final String sessionCfg_logonActionFlow_old = "sessionCfg.logonOperation";

	/**
	 * Built once at class load from 24 constants; the data.-prefixed keys and the CTP_ keys other
	 * than netType and pageInclude are not members, and a membership test on the HashSet is
	 * case-sensitive.
	 */
	public static final Set CSKeys= new HashSet(Arrays.asList(new String[]{SESSIONID,HTTPSESSION,
			PAGEID,PARENTCONTEXTNAME,JSPBASEPATH,EXTRAPATHINFO,CALLINGPAGEID,LASTPAGEIDPROCESSED,
			REPLYPAGE,EXCEPTION,OPERATIONCONTEXT,ERRORPAGE,ERRORMESSAGES,HTMLEXCEPTION,TYPEEXCEPTION,
			PROCESSOROPERATIONNAME,NEXTEVENTNAME,OPERATIONNAME,AGINGEXCEPTIONCODE,
			PENDINGEXCEPTIONCODE,PROCESSORSTATE,PROCESSORID,CTP_NetType,CTP_pageInclude}));
}
