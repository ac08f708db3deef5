/*
 * Holds one session's identifier plus a Hashtable of named values. The no-argument constructor
 * draws a fresh id from JavaExtensions.getAlphaUniqueCode, while the other constructor adopts the
 * caller's id unchanged; values are then stored, read and removed by key.
 */
package com.obmerex.cte.base.session;

import com.obmerex.cte.base.JavaExtensions;
import com.obmerex.cte.clientserver.MultiChannelSession;

import java.util.Hashtable;

public class CTEMultiChannelSession implements MultiChannelSession {
	private String fieldSessionId = null;
	private Hashtable fieldSettings = new Hashtable();

	public CTEMultiChannelSession() {
		fieldSessionId = generateKey();
	}
	public CTEMultiChannelSession(String sessionId){
		fieldSessionId=sessionId;
	}
	protected static String generateKey(){
		return JavaExtensions.getAlphaUniqueCode();
	}
	public String getSessionId() {
		return fieldSessionId;
	}

	public Object getValue(String s) {
		return fieldSettings.get(s);
	}
	/**
	 * Hashtable rejects null keys and values, so putValue with either one null throws
	 * NullPointerException.
	 */
	public void putValue(String s, Object obj) {
		fieldSettings.put(s, obj);
		return;
	}

	public void removeValue(String s) {
		fieldSettings.remove(s);
		return;
	}
}
