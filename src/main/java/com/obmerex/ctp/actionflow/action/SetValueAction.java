/*
 * Copies literal strings from the action's parameters into the context. dataName and dataValue are
 * split on "|" and paired by position, so each name gets the value at the same index. execute
 * returns 0 after setting them and 1 when either parameter is blank. On any other error it stores
 * a TranFailException under "CTEException" and returns -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

import java.util.StringTokenizer;

/**
 * <p>
 *  设置ContextElement值的Action，
 *  暂时支持设置String类型的值，可以设置一个值，也可以多个
 * </p>
 * <p>
 * <b>配置参数：</b>
 * <li>dataName: 数据项名称，例如：TranCode，如果要设置多个数据项，数据项之间请用"|" 分隔，例
 * 如：TranCode|RetCode</li>
 * <li>dataValue: 数据项值，多个值对应多个数据项，请用"|" 分隔，例如：销户|000000</li>
 * </p>
 *
 */
public class SetValueAction extends CTEAction
{
    public int execute(Context context) throws Exception
    {
        try
        {
            //在Document中配置的Param参数
            String dataName = (String)this.getParams().getValueAt("dataName");
            String dataValue = (String)this.getParams().getValueAt("dataValue");
            // A null or whitespace-only parameter on either side means there is nothing to set, so
            // the result is 1 rather than an error entry.
            if(dataName == null || dataName.trim().length() == 0 || dataValue == null || dataValue.trim().length() == 0)
            {
                return 1;
            }

            StringTokenizer stName = new StringTokenizer(dataName, "|");
            StringTokenizer stValue = new StringTokenizer(dataValue, "|");

            // Pairing stops at the shorter list: "A|B|C" with "x|y" sets A=x and B=y and leaves C
            // alone. StringTokenizer skips empty tokens, so "A||B" yields two names, not three.
            while(stName.hasMoreTokens() && stValue.hasMoreTokens())
            {
                String name = (String)stName.nextElement();
                String value = (String)stValue.nextElement();
                context.setValueAt(name, value);
            }

            return 0;
        }
        catch(Exception e)
        {
            context.setValueAt("CTEException", new TranFailException("SetValueAction001", "SetValueAction.execute()"
                    , "evaluate error", CTEConstance.getThrowableStackMsg(e)
                    , (String)context.getValueAt((String)Configs.getSettings().getValueAt(
                            "CTPKey.international"))));
            return -1;
        }
    }
}
