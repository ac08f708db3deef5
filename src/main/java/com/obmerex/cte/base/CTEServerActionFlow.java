/*
 * Server-side action flow that exposes its named formats and copies request data into its context
 * with validation. updateContext is the entry point: validate copies each incoming element onto
 * the same-named context element, then the messages from xValidate are stored in the context, and
 * any message turns the result false.
 */
package com.obmerex.cte.base;

import com.obmerex.cte.base.bizdata.CTEBizRuleException;

import java.util.Enumeration;

public class CTEServerActionFlow extends CTEActionFlow {

	public CTEServerActionFlow() {
	}

	public void chainTo(Context aContext) throws CTEInvalidRequestException {
		super.chainTo(aContext);
	}

	public void close() throws CTEObjectNotFoundException, CTEInvalidRequestException {
		super.unchain();
	}

	public FormatElement getCSReplyFormat() {
		return getFormat("csReplyFormat");
	}

	public FormatElement getHostReceiveFormat() {
		return getFormat("hostReceiveFormat");
	}

	public FormatElement getHostSendFormat() {
		return getFormat("hostSendFormat");
	}

	/**
	 * The session id is not used; this behaves the same as calling execute directly.
	 */
	public void runInSession(String sessionId) throws Exception {
		execute();
	}

	public void setCSReplyFormat(FormatElement fmtElement) throws CTEException {
		addFormatElement("csReplyFormat", fmtElement);
	}

	public boolean updateContext(KeyedCollection dataColl) throws CTEObjectNotFoundException, CTEException {
		return updateContext(dataColl, "default");
	}

	public boolean updateContext(KeyedCollection dataColl, String type) throws CTEObjectNotFoundException, CTEException {
		// validate either returns true or throws, so success can only become false through the
		// cross-validation messages below.
		boolean success = validate(dataColl, type);
		String xMsgs[] = xValidate();
		try {
			// A failure to store the messages is ignored and does not change the result.
			setValueAt(CTPKey.ERRORMESSAGES, xMsgs);
		} catch (Exception e) {
		}
		if (xMsgs != null && xMsgs.length > 0)
			success = false;
		dataColl = null;
		return success;
	}

	public boolean validate(KeyedCollection keyedcollection, String type) throws CTEObjectNotFoundException, CTEBizRuleException {
		boolean flag = true;
		Context context = getContext();
		Enumeration enumeration = keyedcollection.getEnumeration();
		do {
			if (!enumeration.hasMoreElements())
				break;
			DataElement dataelement = (DataElement) enumeration.nextElement();
			DataElement dataelement1 = null;
			// A dynamic context collection is queried with getElementExt, any other with
			// getElementAt.
			if (context.getKeyedCollection().isDynamic())
				dataelement1 = context.getElementExt(dataelement.getName());
			else
				dataelement1 = context.getElementAt(dataelement.getName());
			// The first business-rule failure stops the loop and propagates; elements copied
			// before it keep their new values.
			try {
				dataelement1.setValue(dataelement.getValue());
			} catch (CTEBizRuleException e) {
				flag = false;
				throw e;
			}
		} while (true);
		return flag;
	}
}
