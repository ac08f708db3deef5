/*
 * Splits the '|'-separated generatePwdDataNames parameter into an ordered array of data names and
 * looks up the service named by genPayPwdServiceName. The password that service computes from the
 * context and those names is stored in the field named by savePayPwdDataName. Any failure stores a
 * TranFailException under CTEException and returns 1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.dataencrypt.GenPayPasswordService;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Generates a pay password from the '|'-separated data names and saves it
 * to the configured data name.
 */

public class GeneratePayPwdAction extends CTEAction {

    public int execute(Context context) throws Exception {
      String digestDataNames = "";
      String payPwdServiceName = "genPayPwdService";
      try{
          String dataNames = (String) getParams().getValueAt("generatePwdDataNames");
          String payPwdDataName = (String) getParams().getValueAt("savePayPwdDataName");
          String genPayPwdSrvName = (String) getParams().getValueAt("genPayPwdServiceName");

          ArrayList al = new ArrayList();
          // Empty tokens are skipped, so "a||b" gives the array {a, b}; the service receives the
          // names in the order they are written.
          StringTokenizer st = new StringTokenizer(dataNames, "|");
          while (st.hasMoreElements()) {
              al.add(st.nextElement());
          }

          String[] dataNameStrs = new String[al.size()];
          for (int i = 0; i < al.size(); i++) {
              dataNameStrs[i] = (String) al.get(i);
          }

          GenPayPasswordService paypwdsrv = (GenPayPasswordService) context.
              getService(genPayPwdSrvName);
          String generatePayPwd = paypwdsrv.getPayPassword(context,
              dataNameStrs);
          context.setValueAt(payPwdDataName, generatePayPwd);

      }catch(Exception e){
          // The location text uses the runtime class name, so a subclass reports its own name
          // here.
          TranFailException tfe = new TranFailException(
              "GeneratePayPwdAction001", this.getClass().getName() + ".execute()",
              "Generate Pay Password Error.", CTEConstance.
              getThrowableStackMsg(e), (String) (context.getValueAt((String)
              Configs.getSettings().getValueAt("CTPKey.international"))));

          context.setValueAt("CTEException", tfe);
          return 1;
      }

        return 0;
    }
}
