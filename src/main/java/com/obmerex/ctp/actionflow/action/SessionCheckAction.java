/*
 * Checks whether the caller's channel session still exists and has been active within the allowed
 * time. It clears the previous result fields, works out the timeout from the server's inactivity
 * setting or the "timeout" parameter, and looks up the session by dse_sessionId. When the session
 * is gone or stale, it stores a TranFailException and returns 1; otherwise it returns 0.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.base.session.ChannelSessionData;
import com.obmerex.cte.base.session.MultiChannelSessionManager;
import com.obmerex.cte.base.session.SessionPersistentManager;

/**
 * 用于检查Session是否已经超时
 */

public class SessionCheckAction extends CTEAction {

    /**
     * 检查Session环境是否已经超时
     * @param context 流程处理的上下文对象
     * @return int: 0-成功，1-session已移除或已超时
     */
    public int execute(Context context) throws Exception {

        long outoffTime = 600000;
        ///10分钟，这条命令可能会返回一个错误，但不表示Session超时

        try
        {
            // When the server lookup throws, the 600000 ms default stays in place.
            outoffTime = Context.getCSServer().getInactivityClientTimeout();
        }catch(Exception e)
        {
        }
        // These fields are cleared first so that results from an earlier step do not survive into
        // this check.
        context.setValueAt("GWRetCode", null);
        context.setValueAt("TranResult", null);
        context.setValueAt("CTEException", null);


        long outTime = outoffTime;
        try
        {
            // A "timeout" parameter, in milliseconds, overrides the server value. A non-numeric
            // value is ignored.
            String strOutTime = (String)getParams().getValueAt("timeout");
            if(strOutTime != null)
                outTime = new Long(strOutTime).longValue();
        }catch(Exception e)
        {
        }


        String sessionId = (String)context.getValueAt("dse_sessionId");
        ChannelSessionData sessionEntry = MultiChannelSessionManager.getSession(
                sessionId);
        //对session判空
        if (sessionEntry == null) {

            Trace.trace("->SCK", "H", "E", "",
                    "SESSION is null in SessionCheckAction  ");
            context.setValueAt("CTEException",
                    new TranFailException("SessionCheckAction002",
                    "SessionCheckAction.execute()",
                    "session has been removed", "", ""));
            return 1; //编号为1表示服务器端超时

        }
        long timeStamp = sessionEntry.getTimeStamp();
        long curTime = System.currentTimeMillis();
        long interval = curTime - timeStamp;

        // The check is strictly greater than. For example, a timestamp of 1000000 and a current
        // time of 1700001 give 700001, which exceeds 600000, so the session is timed out. An
        // interval exactly equal to the limit passes.
        if (interval > outTime) {

            SessionPersistentManager sessionManager = new SessionPersistentManager();

            // The persistent manager is told about the timeout before the entry is removed from
            // the in-memory session table.
            sessionManager.sessionTimeOut(sessionId);
            //从会话表中移除已超时的session
            MultiChannelSessionManager.getSessionTable().remove(sessionId);
            context.setValueAt("CTEException",
                    new TranFailException("SessionCheckAction001",
                    "SessionCheckAction.execute()",
                    "session has been timeout", "", ""));

            return 1; //编号为1表示服务器端超时
        }

        return 0;
    }

}
