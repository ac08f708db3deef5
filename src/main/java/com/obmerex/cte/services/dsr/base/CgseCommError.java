/*
 * Maps numeric host and gateway error codes to fixed Chinese messages, using a static table of
 * code and text pairs that getErrInfo searches in order.
 */
package com.obmerex.cte.services.dsr.base;

final public class CgseCommError {
    final private static String[][] errorTable = { 
        { "-1", "主机和通用网关间没有活动的会话" }, 
        { "-2", "主机和通用网关间没有可用的活动会话" },
        { "-3", "无效交易代码，主机负回应" }, 
        { "-4", "主机处理失败，主机rollback" }, 
        { "-5", "主机超时" },
        { "-6", "等待主机交易回应时会话中断" }, 
        { "-7", "向主机发送交易请求时失败" }, 
        { "-8", "无效主机交易请求包" },
        { "-21", "通用网关例外" }, 
        { "-22", "发往通用网关时，信息头中包含非法type值(即应用号)" }, 
        { "-23", "发往通用网关时，信息头中包含非法datalen值" }, 
        { "-24", "通用网关认为的非法请求包" }, 
        { "-25", "通用网关等待队列息号灯超时" }, 
        { "-26", "通用网关向消息队列发送交易请求失败" },
        { "-27", "通用网关消息队列太小" }, 
        { "-8888", "主机程序出现DUMP" }, 
        { "-9999", "主机程序出现DUMP" }, 
        { "-9997", "数据项长度大于18位" }, 
        { "-9998", "通讯区数据错误" }, 
    };

    /**
     * 根据errorcode到表中查找错误信息
     * @param errorcode int 错误码
     * @return String	错误信息
     */
    public static String getErrInfo(int errorcode) {
        int len = errorTable.length;
        for (int i=0; i<len; i++) {
            // Each code is kept as a decimal string and parsed on every comparison, and the first
            // matching row is returned; -8888 and -9999 are distinct codes that give the same
            // text.
            if (new Integer(errorTable[i][0]).intValue() == errorcode)
                return errorTable[i][1];
        }

        // Any code not in the table, including 0, gets this generic unknown-error text.
        return "未知错误";
    }
}
