/*
 * Writes the current system time, formatted with a pattern, into the context key given by the
 * timeFieldName parameter. The pattern comes from timeFormat and defaults to yyyyMMddHHmmss, which
 * yields 14 digits, while yyyyMMdd yields 8. It returns 0 on success. Any failure, such as a
 * missing timeFieldName, stores SetTimeAction001 under CTEException and returns 1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

/**
 * <pre>
 *
 * <b>功能说明：</b>
 *    获得系统时间
 *
 * <b>使用示例：</b>
 *                 <!-- 网银当前系统时间 -->
 *                 <action name="act_orderdate"
 *                         class="com.obmerex.ctp.actionflow.action.SetTimeAction">
 *                     <params>
 *                         <!-- Context中，对象的Key-->
 *                         <item key="timeFieldName"><value>dse_Orderdate</value></item>
 *      	                 <item key="timeFormat"><value>yyyyMMdd</value></item>
 *                     </params>
 *                 </action>
 *
 * <b>参数说明：</b>
 *	 timeFieldName 将结果赋给Context中的key值
 *   timeFormat 时间格式，默认为yyyyMMddHHmmss.
 *
 *
 * </pre>
 */
public class SetTimeAction extends CTEAction
{
    /**
     * Action执行入口
     * @param context Context 流程上下文对象
     * @return 执行的返回消息
     */
    public int execute(Context context) throws Exception
    {
        try{
        //1取当前时间
        String timeFieldName = (String)getParams().getValueAt( "timeFieldName");

        String timeFormat="";
        try
        {
            // The default pattern is used only when this lookup throws. A null value from
            // getValueAt is passed on to getCurrentTime unchanged.
            timeFormat = (String)getParams().getValueAt( "timeFormat");
        }
        catch(Exception ee)
        {
            //默认以此为准
            timeFormat="yyyyMMddHHmmss";
        }
        // The time is read at this call and not before, so the stored value reflects the moment
        // this action runs.
        context.setValueAt(timeFieldName,CTEConstance.getCurrentTime(timeFormat));

        return 0;
        }catch (Exception e) {
            context.setValueAt("CTEException",
                               new TranFailException("SetTimeAction001",
                    "SetTimeAction.execute()",
                    "take AT system clock error"
                    , CTEConstance.getThrowableStackMsg(e),(String)context.getValueAt((String)Configs.getSettings().getValueAt("CTPKey.international"))));
            return 1;
        }

    }
}
