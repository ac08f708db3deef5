/*
 * Copies the pageName parameter into dse_replyPage so that later steps know which page to reply
 * with. When the parameter lookup throws, it stores a TranFailException under CTEException and
 * returns -1 instead.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.KeyedCollection;
import com.obmerex.cte.base.TranFailException;

public class SetReplyPage extends CTEAction
{
    public final static String COMPID = "#SMPL";

    public SetReplyPage()
    {
    }


    public int execute(Context context) throws Exception
    {
        String pageName;
        KeyedCollection kc = getParams();
        try
        {
            pageName = (String)kc.getValueAt("pageName");
        }
        catch(Exception e)
        {
            context.setValueAt("CTEException",new TranFailException("SetReplyPage001","SocketPackage.execute()",e.getMessage(),CTEConstance.getThrowableStackMsg(e)));
            return -1;
        }
        context.setValueAt("dse_replyPage",pageName);
        return 0;
    }
}
