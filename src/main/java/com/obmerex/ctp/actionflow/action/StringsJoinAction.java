/*
 * Builds a string from the context with the format named by formatName and stores it under the
 * item named by targetData. It returns 0 on success. A blank parameter and a formatting failure
 * both return 1; only the failure also puts a TranFailException under "CTEException", so that
 * entry is what tells the two apart.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.TranFailException;

/**
 * <p>
 * StringsJoinAction主要用于处理报文拼串的业务
 * </p>
 * <p>
 * <b>配置参数：</b>
 * <li>formatName：配置拼串格式化元素名称</li>
 * <li>targetData：此段字符串最终存放的数据变量名</li>
 * </p>
 *
 */
public class StringsJoinAction extends CTEAction
{

    /**
     * 针对传入的Context进行实质的运算
     * @param context Context 应用上下文
     * @throws Exception 应用错误
     * @return 程序的运行标志 0:正确;1:错误;
     */
    public int execute(Context context) throws Exception
    {
        try
        {
            //在Document中配置的Param参数
            String formatName = (String) this.getParams().getValueAt("formatName");
            String targetData = (String) this.getParams().getValueAt("targetData");
            // Blank means null or whitespace only; the names are used untrimmed, so surrounding
            // spaces stay part of the lookup key.
            if (formatName == null || formatName.trim().length() == 0 || targetData == null
                    || targetData.trim().length() == 0)
            {
                return 1;
            }

            FormatElement formatElement = context.getFormat(formatName);
            // The cast expects the format to return a String; any other result throws
            // ClassCastException and lands in the catch.
            String targetMessage = (String) formatElement.format(context);
            context.setValueAt(targetData, targetMessage);

            return 0;
        }
        catch (Exception e)
        {
            context.setValueAt("CTEException", new TranFailException("StringsJoinAction001",
                    "StringsJoinAction.execute()", "format data error.",
                    CTEConstance.getThrowableStackMsg(e), (String) context.getValueAt((String) Configs.getSettings()
                            .getValueAt("CTPKey.international"))));
            return 1;
        }
    }

}
