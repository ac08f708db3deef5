/*
 * Runs a CICS transaction for the flow. It formats the context into a request string, sends it
 * through CICSAccessService to a named resource pool with a timeout, and unformats the reply back
 * into the context. It then compares the host return code in rsHostCode with the configured
 * success flag. Each parameter has a built-in default that applies when its lookup throws. The
 * method returns 0 on success, the host's numeric code when it differs from the success flag, and
 * -1 for packing, communication, unpacking or other failures. Each failure leaves a
 * TranFailException under CTEException.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.cics.CICSAccessService;

/**
 * CICS交易Action<br>
 * 本Action组织CICS交易的请求报文，以及调用CICSAccessService完成CICS交易的操作,
 * 并且将CICS应答报文中的参数字段解析到上下文中<br>
 * 这个Action的输入参数有：
 *   <item key="sendFormatName">CICS请求报文的格式的名称</item>
 *   <item key="succFlag">CICS完成交易的成功返回码，如果与这个值一致，则Action成功</item>
 *   <item key="cicsResourceName">CICS资源池的名称，可以在CICSAccessService中找到</item>
 *   <item key="timeout">超时时间</item>
 *   <item key="receiveFormatName">CICS应答报文的格式名称</item><br>
 */
public class SendToCICSAction extends CTEAction {

    /**
     * 执行CICS交易，对结果进行适当处理
     * @param context Context
     * @return int
     * @throws Exception
     */
    public int execute(Context context) throws Exception {

        // These defaults are a 60000 ms timeout and the success flag "0". Like the format and
        // resource names below, each is replaced only when the matching parameter lookup does not
        // throw.
        long timeout = 60000;
        String sMessage = null;
        String rMessage = null;
        int retCode = 0;
        String succFlag = "0";
        try {

            String sendFormatName = "hostSendFormat";
            try {

                sendFormatName = (String) getParams().getValueAt(
                        "sendFormatName");
            } catch (Exception e) {
            }

            try {

                FormatElement sendFormatElement = context.getFormat(
                        sendFormatName);
                sMessage = (String) sendFormatElement.format(context);
            } catch (Exception ee) {

                // This exception is thrown rather than stored. The TranFailException handler near
                // the end stores it under CTEException and returns -1.
                throw new TranFailException("SendToCICSAction001",
                        "SendToCICSAction.execute()",
                        "pack data error: " + ee.getMessage(),
                        CTEConstance.getThrowableStackMsg(ee),
                        (String) context.getValueAt(
                        (String) Configs.getSettings().getValueAt(
                        "CTPKey.international")));
            }

            try {

                succFlag = (String) getParams().getValueAt("succFlag");
            } catch (Exception e) {
            }

            String cicsResourceName = "CICSResource";
            try {

                cicsResourceName = (String) getParams().getValueAt(
                        "cicsResourceName");
            } catch (Exception e) {
            }

            // The service lookup has no handler of its own. A failure here reaches the general
            // handler and produces SendToCICSAction004 with -1.
            CICSAccessService service = (CICSAccessService) context.getService(
                    "CICSAccessService");

            try {

                // A missing or non-numeric timeout throws inside this block, so the value stays at
                // 60000.
                timeout = Long.parseLong((String) getParams().getValueAt(
                        "timeout"));
            } catch (Exception e) {
            }


            long curTime = System.currentTimeMillis();
            // The context is passed along with the request string. Elapsed time for this call
            // alone is recorded under hscicssrv afterwards.
            rMessage = service.sendAndReceive(cicsResourceName, sMessage,
                    timeout, context);
            long intvl = System.currentTimeMillis() - curTime;
            CTEConstance.appendMCData("hscicssrv","",context,"CICS\u901a\u8baf["+getName()+"]\u8017\u65f6\uff1a"+String.valueOf(intvl)+"(ms)",String.valueOf(intvl));
            // A null reply is treated as a communication failure. Parsing is not attempted.
            if (rMessage == null) {

                context.setValueAt("CTEException",
                        new TranFailException("SendToCICSAction002",
                        "SendToCICSAction.execute()",
                        "CICS comm error.", "",
                        (String) context.getValueAt(
                        (String) Configs.getSettings().getValueAt(
                        "CTPKey.international"))));
                return -1;
            }

            String receiveFormatName = "hostReceiveFormat";
            try {

                receiveFormatName = (String) getParams().getValueAt(
                        "receiveFormatName");
            } catch (Exception e) {
            }

            try {

                FormatElement receiveFormatElement = context.getFormat(
                        receiveFormatName);
                receiveFormatElement.unformat(rMessage, context);
            } catch (Exception ee) {

                context.setValueAt("CTEException",
                        new TranFailException("SendToCICSAction003",
                        "SendToCICSAction.execute()",
                        "unpack data error.",
                        CTEConstance.getThrowableStackMsg(ee),
                        (String)context.getValueAt((String) Configs.getSettings().getValueAt(
                        "CTPKey.international"))));
                return -1;
            }

            // The reply format must fill rsHostCode. For example, with succFlag "0": "0" returns
            // 0, "12" returns 12 and "E01" returns -1. A null code also fails to parse, so it
            // returns -1.
            String ret = (String) context.getValueAt("rsHostCode");
            if (!succFlag.equals(ret)) {

                try {

                    retCode = Integer.parseInt(ret);
                    if (retCode == 0) {

                        // A code that parses to zero but does not equal the success flag (for
                        // example "0000" against "0") still counts as a failure, so it becomes -1.
                        retCode = -1;
                    }
                } catch (Exception e) {

                    retCode = -1;
                }

                if (retCode != 0) {

                    context.setValueAt("CTEException",
                            new TranFailException(String.valueOf(retCode),
                            "SendToCICSAction.execute()",
                            "error message from host", "",
                            (String) context.getValueAt(
                            (String) Configs.getSettings().getValueAt(
                            "CTPKey.international"))));
                }
            }

            // This is 0 only when rsHostCode equals succFlag. Otherwise it is the non-zero host
            // code or -1.
            return retCode;
        } catch (TranFailException te) {

            context.setValueAt("CTEException", te);
            return -1;
        } catch (Exception e) {

            context.setValueAt("CTEException",
                    new TranFailException("SendToCICSAction004",
                    "SendToCICSAction.execute()",
                    "host tran error",
                    CTEConstance.getThrowableStackMsg(e),
                    (String) context.getValueAt(
                    (String) Configs.getSettings().getValueAt(
                    "CTPKey.international"))));

            return -1;
        }
    }

}
