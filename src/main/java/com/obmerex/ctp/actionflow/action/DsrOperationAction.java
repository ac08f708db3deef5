/*
 * Runs a DSR transaction for a trade id and area code. The areaId parameter names the context
 * field holding the area code, while tradeId is the trade id itself. Missing settings throw
 * DsrException out of execute, whereas a failing callDSR returns -1 without recording a
 * CTEException; 0 means the call completed.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.services.dsr.DsrException;
import com.obmerex.cte.services.dsr.DsrOperation;

public class DsrOperationAction extends CTEAction {
    public int execute(Context context) throws Exception {

        DsrOperation dsrOp = new DsrOperation(context); 

        String areaIdRef = (String)getParams().getValueAt("areaId");
        
        if(areaIdRef==null||areaIdRef.equals("")){
        	throw new DsrException("DsrActionFlowAction中交易执行前的,areaId的地区代码没有定义");
        }
        String areaId=(String)context.getValueAt(areaIdRef);

        if(areaId==null||areaId.equals("")){
        	throw new DsrException("DsrActionFlowAction中交易执行前的,AREAID的地区号没有定义");
        }

        String tradeId = (String)getParams().getValueAt("tradeId");
        if(tradeId==null||tradeId.equals("")){
        	throw new DsrException("DsrActionFlowAction中交易执行前的,TRADEID的交易号没有定义");
        }
        
        try{
            dsrOp.callDSR(tradeId,areaId);
        }catch(Exception ex){
            return -1;
         }
        return 0;                        
    }
}
