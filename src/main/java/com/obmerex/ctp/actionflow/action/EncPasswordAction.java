/*
 * Encrypts a password held in the context: it reads the field named by plainTextFieldName, passes
 * the value to JEncPassword.encIBankingPasswd and writes the result to the field named by
 * encTextFieldName. Returns 0, or 1 after recording a CTEException carrying the failure's stack
 * text and the value of the field named by the CTPKey.international setting.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.dataencrypt.JEncPassword;

public class EncPasswordAction extends CTEAction {
    public EncPasswordAction() {
    }

    public int execute(Context context) throws Exception {
        try {
            String plainFN = (String)this.getParams().getValueAt("plainTextFieldName");
            String encFN = (String)this.getParams().getValueAt("encTextFieldName");

            String plainPwd=(String)context.getValueAt(plainFN);
            String encPwd=JEncPassword.encIBankingPasswd(plainPwd);
            context.setValueAt(encFN,encPwd);
            return 0;
        } catch (Exception e) {
            context.setValueAt("CTEException",
            		new TranFailException("EncPasswordAction001",
                                          "EncPasswordAction.execute()",
                                          "Enc password error",
                                          CTEConstance.
                                          getThrowableStackMsg(e),
                                          (String)context.getValueAt( (String)Configs.getSettings().
                                  getValueAt("CTPKey.international"))));
            return 1;
        }
    }
}
