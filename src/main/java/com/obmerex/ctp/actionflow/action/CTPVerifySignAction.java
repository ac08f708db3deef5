/*
 * Verifies a signature by loading a PKIProcessor class named in params and passing it three
 * strings read from context fields that the params name. The processor's result is returned
 * unchanged.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.base.pki.PKIProcessor;

public class CTPVerifySignAction extends CTEAction
{
	public int execute(Context currentContext) throws CTEException
	{
		PKIProcessor pkiProcessor = null;
		String strSignData = "";
		String strSignedData = "";
		String strClientCert = "";
		String signDataFieldName = "";
		String signedDataFieldName = "";
		String clientCertFieldName = "";
		String processClassName = "";

		try
		{
			// The param key is signDataFileName as written; a lookup that throws, in any of these
			// three blocks, leaves the value empty, while one that returns null without throwing
			// leaves it null.
			signDataFieldName = (String) (this.getParams()).getValueAt("signDataFileName");
			strSignData = (String) currentContext.getValueAt(signDataFieldName);
		}
		catch (Exception tempE)
		{
			strSignData = "";
		}

		try
		{
			signedDataFieldName = (String) (this.getParams()).getValueAt("signedDataFieldName");
			strSignedData = (String) currentContext.getValueAt(signedDataFieldName);
		}
		catch (Exception tempE)
		{
			strSignedData = "";
		}

		try
		{
			clientCertFieldName = (String) (this.getParams()).getValueAt("clientCertFieldName");
			strClientCert = (String) currentContext.getValueAt(clientCertFieldName);
		}
		catch (Exception tempE)
		{
			strClientCert = "";
		}

		try
		{
			processClassName = (String) (this.getParams()).getValueAt("processClassName");
			// A new instance is made on each call through the no-argument constructor; a missing,
			// unloadable or non-PKIProcessor class is recorded as CTEException in the context and
			// yields -1.
			pkiProcessor = (PKIProcessor) (Class.forName(processClassName)).newInstance();
		}
		catch (Exception tempE)
		{
			currentContext.setValueAt("CTEException", new TranFailException("CTPVerifySignAction001", "CTPVerifySignAction.execute()", "No VerifyClass Found."
					+ tempE.getMessage(), CTEConstance.getThrowableStackMsg(tempE), (String) currentContext.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))));
			
			return -1; 
		}

		return pkiProcessor.verifySignData(strSignData, strSignedData, strClientCert);
	}
}
