/*
 * Stores one channel session as a KeyedCollection of named DataFields: type, timeStamp, session
 * (the id), TID, currentContext, expired and, when supplied, sessionObj. The full constructors
 * name the collection after the session id and then add those fields, with expired starting false.
 * Typed getters read the fields back by name and cast them, and setters write through setValueAt.
 * Marking the session expired announces a timeout through the CS server, and a new time stamp is
 * broadcast through CTEEventListener.
 */
package com.obmerex.cte.base.session;

import com.obmerex.cte.base.CTEEventListener;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.CTEObjectExistException;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.DataElement;
import com.obmerex.cte.base.DataField;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.bizdata.CTEBizRuleException;

public class ChannelSessionData extends KeyedCollection {

	public ChannelSessionData() {
		super();
	}

	/**
	 * @param name
	 *            java.lang.String
	 */
	public ChannelSessionData(String name) {
		super(name);
	}

	/**
	 * @param type
	 *            java.lang.String
	 * @param timeStamp
	 *            java.lang.Long
	 * @param sessionID
	 *            java.lang.String
	 * @param tid
	 *            java.lang.String
	 * @param currentContext
	 *            com.obmerex.cte.base.Context
	 */
	public ChannelSessionData(String type, Long timeStamp, String sessionID,
			String tid, Context currentContext)
			throws CTEObjectExistException, CTEBizRuleException {
		this();
		setName(sessionID);
		initialize(type, timeStamp, sessionID, tid, currentContext);
	}

	/**
	 * @param type
	 * @param timeStamp
	 * @param sessionID
	 * @param tid
	 * @param currentContext
	 * @param sessionObject
	 */
	public ChannelSessionData(String type, Long timeStamp, String sessionID,
			String tid, Context currentContext, Object sessionObject)
			throws CTEObjectExistException, CTEBizRuleException {
		this();
		setName(sessionID);
		initialize(type, timeStamp, sessionID, tid, currentContext, sessionObject);
	}

	/**
	 * @return com.obmerex.cte.base.Context
	 */
	public Context getCurrentContext() throws CTEException {
		return (Context) getValueAt("currentContext");
	}

	/**
	 *
	 * @return boolean
	 */
	public boolean getExpired() throws CTEException {
		// Unboxes the stored Boolean; the constructors seed it with false, and within this class
		// only setExpired changes it.
		return ((Boolean) getValueAt("expired")).booleanValue();
	}

	/**
	 * getSessionId and getSessionID both read the same "session" field.
	 */
	public String getSessionId() throws CTEException {
		return (String) getValueAt("session");
	}

	public String getSessionID() throws CTEException {
		return (String) getValueAt("session");
	}

	public String getTID() throws CTEException {
		return (String) getValueAt("TID");
	}

	public java.lang.Long getTimeStamp() throws CTEException {
		return (Long) getValueAt("timeStamp");
	}

	public String getType() throws CTEException {
		return (String) getValueAt("type");
	}

	private void initialize(String type, Long timeStamp,
			String sessionID, String tid, Context currentContext)
			throws com.obmerex.cte.base.CTEObjectExistException,
			com.obmerex.cte.base.bizdata.CTEBizRuleException {
		// Each field is a fresh DataField added through addElm, which discards any exception from
		// addElement, so a failed add leaves that field out instead of aborting construction.
		DataField field = new DataField();
		field.setName("type");
		field.setValue(type);
		addElm(field);
		field = new DataField();
		field.setName("timeStamp");
		field.setValue(timeStamp);
		addElm(field);
		field = new DataField();
		field.setName("session");
		field.setValue(sessionID);
		addElm(field);
		field = new DataField();
		field.setName("TID");
		field.setValue(tid);
		addElm(field);
		field = new DataField();
		field.setName("currentContext");
		field.setValue(currentContext);
		addElm(field);
		field = new DataField();
		field.setName("expired");
		field.setValue(new Boolean(false));
		addElm(field);
	}

	private void initialize(String type, Long timeStamp,
			String sessionID, String tid, Context currentContext,
			Object sessionObject) throws CTEObjectExistException,
			CTEBizRuleException {
		// Adds the same six fields as the other initialize plus sessionObj, so sessions built with
		// the five-argument constructor have no sessionObj field until setSessionObj adds one.
		DataField field = new DataField();
		field.setName("type");
		field.setValue(type);
		addElm(field);
		field = new DataField();
		field.setName("timeStamp");
		field.setValue(timeStamp);
		addElm(field);
		field = new DataField();
		field.setName("session");
		field.setValue(sessionID);
		addElm(field);
		field = new DataField();
		field.setName("TID");
		field.setValue(tid);
		addElm(field);
		field = new DataField();
		field.setName("currentContext");
		field.setValue(currentContext);
		addElm(field);
		field = new DataField();
		field.setName("expired");
		field.setValue(new Boolean(false));
		addElm(field);

		field = new DataField();
		field.setName("sessionObj");
		field.setValue(sessionObject);
		addElm(field);
	}

	public void setExpired(boolean expired) throws CTEException {
		// The flag is stored before the event fires, so a listener calling getExpired sees true;
		// setting false only stores the flag and fires nothing.
		setValueAt("expired", new Boolean(expired));
		if(expired){
			CSSessionTimeoutEvent event=new CSSessionTimeoutEvent(Context.getCSServer(),this.getSessionID());
			Context.getCSServer().fireCSSessionTimeoutEvent(event);
		}
	}

	/**
	 * @param timeStamp
	 *            java.lang.Long
	 */
	public void setTimeStamp(Long timeStamp) throws CTEException {
		// After storing, fires a "timeStamp" event keyed by this session's id through
		// CTEEventListener.
		setValueAt("timeStamp", timeStamp);
		CTEEventListener.fireEvent(getSessionID(),"timeStamp");
	}

	public void setType(String type) throws CTEException {
		setValueAt("type", type);
	}

	/**
	 * @param object
	 *            java.lang.Object
	 */
	public void setSessionObj(Object object) throws CTEObjectExistException,
			CTEBizRuleException {
		// If setValueAt throws for any reason, the value is added as a new sessionObj field
		// instead, through addElm, which itself ignores failures.
		try {
			setValueAt("sessionObj", object);
		} catch (Exception ee) {
			DataField field = new DataField();
			field.setName("sessionObj");
			field.setValue(object);
			addElm(field);
		}
	}

	/**
	 * Wraps addElement so the initializers and setSessionObj never throw from an add.
	 */
	private void addElm(DataElement el) {
		try {
			super.addElement(el);
		} catch (Exception ee) {
			// failures when adding an element are ignored
		}

	}
}
