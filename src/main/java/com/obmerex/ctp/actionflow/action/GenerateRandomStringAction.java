package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEObjectNotFoundException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.util.algorithm.RandomStringUtils;

/**
 * Function description The Action is to generate a random string.
 * 
 * parameters:
 * 1.generateDataName: the data name to save the string to
 * 2.generateLength: the length of the string
 * 3.scope: the range of the characters, such as 0-9|A-Z|a-z (the default);
 *   '|' delimits the different ranges.
 * 4.delim: the delimiter passed to the generator, by default taken from
 *   the setting PwdIndexImage.delimit.
 * 
 */

public class GenerateRandomStringAction extends CTEAction{

    public int execute(Context ctx) throws Exception {
        try {
            String dateName =  (String)getParams().getValueAt("generateDataName");

            String delim ;
            try{
                // The delimiter is resolved in this order: the "delim" parameter, then the setting
                // PwdIndexImage.delimit, then null. Any exception from the parameter lookup
                // triggers the fallback.
                delim = (String) getParams().getValueAt("delim");
            }catch(Exception ex){
                try{
                    delim = (String) Configs.getSettings().getValueAt("PwdIndexImage.delimit");
                }catch(CTEObjectNotFoundException e){
                    delim = null;
                }
            }

            String len = (String) getParams().getValueAt("generateLength");

            String scope = "0-9|A-Z|a-z";
            try {
                // Only a missing "scope" keeps the default ranges. Any other exception goes to the
                // outer error path.
                scope = (String) getParams().getValueAt("scope");
            } catch (CTEObjectNotFoundException e) {
            }

            // A missing or non-numeric generateLength throws here and ends in the error path.
            String randomString = RandomStringUtils.random(Integer.
                parseInt(len), scope, delim);

            ctx.setValueAt(dateName, randomString);

            return 0;
        } catch (Exception e) {
            TranFailException tfe = new TranFailException(
                "GenerateRandomStringAction001", this.getClass().getName() +
                ".execute()",
                "Generate Random String Error.", CTEConstance.
                getThrowableStackMsg(e), null);

            ctx.setValueAt("CTEException", tfe);
            // This action reports errors as 1, not -1.
            return 1;
        }
    }


}
