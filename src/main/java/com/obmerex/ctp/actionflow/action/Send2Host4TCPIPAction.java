/*
 * Sends a formatted request to a host over a two-way TCP/IP comm service and parses the reply back
 * into the flow context. The steps run in order: pick the service, read the send format, receive
 * format and timeout from the parameters, format the context into a string, add a five-digit
 * byte-length header, call sendAndWait, then unformat the reply into the same context. The context
 * must already hold every field the send format reads. It returns 0 on success, 2 when no service
 * can be obtained and 3 when formatting, sending, waiting or parsing fails, and each failure
 * stores a TranFailException under CTEException.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.tcpip.TCPIPDualCommService;

/**
 * 此Action向HOST发送报文，并等待Host应答,调用前必须先设置好流程上下文，即将所有报文字段都填充好。
 * 配置过程：仅需提供要链接的项目的名称，如：
 * <action name="send2Host" invalidTest="SYS_ERROR==undefined"
 * class="com.obmerex.ctp.actionflow.action.Send2Host4TCPIPAction">
 * <params> <item key="HostCommClient"><value>HostCommClient</value></item>
 * <item key="SendFormatName"><value>sendHostFormat</value></item>
 * <item key="ReceiveFormatName"><value>receiveHostFormat</value></item>
 * <item key="TimeOut"><value>50000</value></item> </params> </action>
 * 其参数HostCommClient是要使用的HOST通讯服务的名称，
 * 如果没有此参数或没有指定的服务,代码会自动使用名为commService的服务
 * TimeOut 同样，如果没有提供此参数，代码会自动指定为5秒(5000毫秒)。
 * SendFormatName 是Context中用于发送数据到HOST的Format的Name，缺省为sendHostFormat
 * ReceiveFormatName 是Context中用于解析HOST数据的Format的Name，缺省为receiveHostFormat
 * 发送报文前会加上5位的报文长度头，不足5位左补0。
 */
public class Send2Host4TCPIPAction extends CTEAction {
    /**
     * Action执行方法 用指定的双通讯服务向HOST发送报文并等待接收
     * @param context 流程处理的上下文对象
     */
    public int execute(Context context) throws Exception {

        //双通讯服务器
        TCPIPDualCommService g_Service = null;
        // The outer handler also catches a failure of the fallback lookup, so reaching it means
        // neither the named service nor commService could be obtained and cast.
        try {
            //得到通讯服务器
            //	从参数中获取要连接的Host的名称
            try {
                // The HostCommClient parameter holds a service name, not the service itself. Any
                // lookup or cast failure on it falls back to commService.
                g_Service = (TCPIPDualCommService)
                        context.getService((String) getParams().getValueAt("HostCommClient"));
            } catch (Exception tempE) {
                //直接使用commService
                g_Service = (TCPIPDualCommService) context.getService("commService");
            }
        } catch (Exception e) {
            //not exists Host object
            context.setValueAt("CTEException",
                    new TranFailException("Send2Host4TCPIPAction002",
                            "Send2Host4TCPIPAction.execute()",
                            "Fail to get TCPIPDualCommService." + e.getMessage(),
                            CTEConstance.getThrowableStackMsg(e),
                            (String)context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international"))
                    )
            );
            return 2;
        }
        //得到send 和 receive 格式名字
        String sendFormatName = null;
        try {
            // The default is used only when getValueAt throws. ReceiveFormatName and TimeOut below
            // follow the same pattern.
            sendFormatName = (String) getParams().getValueAt("SendFormatName");
        } catch (Exception e) {
            //如果没有发送格式的设置，缺省为sendHostFormat
            sendFormatName = "sendHostFormat";
        }

        String receiveFormatName = null;
        try {
            receiveFormatName = (String) getParams().getValueAt("ReceiveFormatName");
        } catch (Exception e) {
            //如果没有接收格式的设置，缺省为receiveHostFormat
            receiveFormatName = "receiveHostFormat";
        }


        //等待应答时长
        String strTimeOut = null;
        try {
            // The timeout stays a string until sendAndWait, where it is parsed as milliseconds. A
            // non-numeric value fails there and ends in return 3.
            strTimeOut = (String) getParams().getValueAt("TimeOut");
        } catch (Exception e) {
            //如果没有超时时间的设置，缺省为5000毫秒
            strTimeOut = "5000";
        }

        //格式化发送报文
        try {
            FormatElement reqfmt = context.getFormat(sendFormatName);
            String sendPackage = (String) reqfmt.format(context);
            //添加报文长度头
            int contLength = sendPackage.getBytes().length;
            String tmpStr = new Integer(contLength).toString();
            String ooStr = "";
            // This loop pads to five digits. For example, a 123-byte body gives tmpStr "123", two
            // zeros and head "00123". A body of 100000 bytes or more skips the loop and gets a
            // header longer than five digits.
            for (int i = 0; i < 5 - tmpStr.length(); i++)
                ooStr = ooStr + "0";
            String head = ooStr + tmpStr;
            sendPackage = head + sendPackage;
            //发送,并等待应答
            byte[] reqMsg = sendPackage.getBytes();
            byte[] repMsg = (byte[]) null;
            long curTime = System.currentTimeMillis();
            //sendAndWait接收到FEP回应或Timeout后returns
            repMsg = g_Service.sendAndWait(reqMsg,
                    Long.parseLong(strTimeOut)
            );
            // The measured time covers only the send-and-wait round trip. It is recorded under
            // hstcpipsrv together with the action name.
            long intvl = System.currentTimeMillis() - curTime;
            CTEConstance.appendMCData("hstcpipsrv","",context,"TCPIP\u901a\u8baf["+getName()+"]\u8017\u65f6\uff1a"+String.valueOf(intvl)+"(ms)",String.valueOf(intvl));
            // The reply bytes are decoded with the platform default charset and handed whole to
            // the receive format.
            String receivePackage = new String(repMsg);
            FormatElement repFmt = context.getFormat(receiveFormatName);
            repFmt.unformat(receivePackage, context);
            return 0;
        } catch (Exception tempE) {
            //得到超时异常
            context.setValueAt("CTEException",
                    new TranFailException("Send2Host4TCPIPAction003",
                            "Send2Host4TCPIPAction.execute()",
                            "Fail to connect to host." + tempE.getMessage(),
                            CTEConstance.getThrowableStackMsg(tempE),
                            (String)context.getValueAt((String) Configs.getSettings().getValueAt("CTPKey.international")))
            );
            return 3;
        }
    }
}
