/*
 * Sends an e-mail through the SendMailService registered in the flow context. SMTP host,
 * credentials, sender, recipient lists, subject, host type and attachment paths are read
 * indirectly: each action parameter names a context key, and the value under that key is used. The
 * body is produced by formatting the context with the mailFormat format. Recipient and attachment
 * strings are split on ";" into Vectors. The method then calls authSend when hostType is "1" and
 * send otherwise. Each failure stage stores a TranFailException under CTEException and returns its
 * own code: 7 for no service, -1 for formatting, 5 for a missing file, -2 for a send exception,
 * the service's code when it is non-zero, and 10 for anything unexpected.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.FormatElement;
import com.obmerex.cte.base.Trace;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.mail.SendMailService;

import java.io.File;
import java.util.Vector;

/**
 * <p>Description: 发送电子邮件Action </p>
 */
public class SendMailAction extends CTEAction{

    /**
     * Action执行方法
     * @param context 流程处理的上下文对象
     */
    public int execute(Context context) throws Exception {

        // This outer handler catches only exceptions that escape the inner handlers. It also
        // writes a trace entry before returning 10.
        try {

            String smtpHost = null;
            String userName = null;
            String password = null;
            String mailFrom = null;
            String mailTo = null;
            String mailcc = null;
            String mailbcc = null;
            Vector mailToList = null;
            Vector mailccList = null;
            Vector mailbccList = null;
            String hostType = null;
            String filePath = null;

            // 获取服务
            SendMailService service = null;
            try
            {
                service = (SendMailService)context.
                    getService("SendMailService");
            }
            catch(Exception e)
            {
                context.setValueAt("CTEException",
                                   new TranFailException("SendMailAction007",
                    "SendMailAction.execute()",
                    "Fail to get SendMailService." + e.getMessage(),
                    CTEConstance.getThrowableStackMsg(e)));
                return 7;
            }
            // A lookup that returns null instead of throwing is handled the same way, but no stack
            // text is attached.
            if(service == null)
            {
                context.setValueAt("CTEException",
                                   new TranFailException("SendMailAction007",
                    "SendMailAction.execute()",
                    "Fail to get SendMailService.",
                    null));
                return 7;
            }


            String content = "";
            String subject = "";

            try
            {
                // The parameter supplies a context key rather than the host itself. A failure at
                // either level leaves smtpHost null, and null is passed to the service unchanged.
                // The same applies to userName, password, mailFrom and filePath.
                smtpHost = (String)context.getValueAt((String)getParams().getValueAt("smtpHost"));
            }
            catch(Exception e)
            {
                smtpHost = null;
            }

            try
            {
                userName = (String)context.getValueAt((String)getParams().getValueAt("userName"));
            }
            catch(Exception e)
            {
                userName = null;
            }

            try
            {
                password = (String)context.getValueAt((String)getParams().getValueAt("password"));
            }
            catch(Exception e)
            {
                password = null;
            }

            try
            {
                mailFrom = (String)context.getValueAt((String)getParams().getValueAt("mailFrom"));
            }
            catch(Exception e)
            {
                mailFrom = null;
            }

            // 收件人以";"分隔
            try {
              mailTo = (String) context.getValueAt( (String) getParams().
                  getValueAt("mailTo"));
              if ( (mailTo != null) && ! (mailTo.trim().equals(""))) {
                String field = mailTo;
                mailToList = new Vector(1);
                field.trim();
                int nIdx = field.indexOf(";");
                if (-1 != nIdx) {
                  while (-1 != nIdx) {
                    // Segments before a ";" are added as written, including surrounding
                    // whitespace. Only an exactly empty segment is skipped.
                    String temp = field.substring(0, nIdx);
                    temp.trim();
                    if (temp.equals("") || temp.equals(";")) {
                      //跳过空项
                      field = field.substring(nIdx + 1);
                      nIdx = field.indexOf(";");
                    }
                    else {
                      mailToList.add(temp);
                      field.trim();
                      field = field.substring(nIdx + 1);
                      field.trim();
                      nIdx = field.indexOf(";");
                    }
                  }
                } //end of if(-1!=nIdx)
                // The text after the last ";" (or the whole string when there is no ";") is kept
                // only when it is longer than two characters. A value such as "a;" therefore adds
                // "a", and the empty tail is dropped.
                if (field.length() > 2) {
                  mailToList.add(field);
                }
              }
            }
            catch(Exception e)
            {
              mailTo = null;
            }


            // 抄送人以";"分隔
            try {
              mailcc = (String) context.getValueAt( (String) getParams().
                  getValueAt("mailcc"));
              // The Cc list is built with the same splitting rules as the To list.
              if ( (mailcc != null) && ! (mailcc.trim().equals(""))) {
                String field = mailcc;
                mailccList = new Vector(1);
                field.trim();
                int nIdx = field.indexOf(";");
                if (-1 != nIdx) {
                  while (-1 != nIdx) {
                    String temp = field.substring(0, nIdx);
                    temp.trim();
                    if (temp.equals("") || temp.equals(";")) {
                      //跳过空项
                      field = field.substring(nIdx + 1);
                      nIdx = field.indexOf(";");
                    }
                    else {
                      mailccList.add(temp);
                      field.trim();
                      field = field.substring(nIdx + 1);
                      field.trim();
                      nIdx = field.indexOf(";");
                    }
                  }
                } //end of if(-1!=nIdx)
                if (field.length() > 2) {
                  mailccList.add(field);
                }
              }
            }
            catch(Exception e)
            {
                mailcc = null;
            }


            // 密送人以";"分隔
            try
              {
                mailbcc = (String) context.getValueAt( (String) getParams().
                    getValueAt("mailbcc"));
                // The Bcc list uses the same splitting as well. A null or blank value leaves
                // mailbccList null.
                if ( (mailbcc != null) && ! (mailbcc.trim().equals(""))) {
                  String field = mailbcc;
                  mailbccList = new Vector(1);
                  field.trim();
                  int nIdx = field.indexOf(";");
                  if (-1 != nIdx) {
                    while (-1 != nIdx) {
                      String temp = field.substring(0, nIdx);
                      temp.trim();
                      if (temp.equals("") || temp.equals(";")) {
                        //跳过空项
                        field = field.substring(nIdx + 1);
                        nIdx = field.indexOf(";");
                      }
                      else {
                        mailbccList.add(temp);
                        field.trim();
                        field = field.substring(nIdx + 1);
                        field.trim();
                        nIdx = field.indexOf(";");
                      }
                    }
                  } //end of if(-1!=nIdx)
                  if (field.length() > 2) {
                    mailbccList.add(field);
                  }
                }
              }
              catch(Exception e)
            {
                mailbcc = null;
            }



            try
            {
                // "no title" replaces the subject only when the lookup throws. A null value from
                // the context is passed through as the subject.
                subject = (String)context.getValueAt((String)getParams().getValueAt("subject"));
            }
            catch(Exception e)
            {
                subject = "no title";
            }

            try
            {
                // When no host type can be read, "0" selects the plain send path without
                // credentials.
                hostType = (String)context.getValueAt((String)getParams().getValueAt("hostType"));
            }
            catch(Exception e)
            {
                hostType = "0";
            }
            try
            {
                filePath = (String)context.getValueAt((String)getParams().getValueAt("filePath"));
            }
            catch(Exception e)
            {
                filePath = null;
            }

            int retCode;

            //  构建消息内容
            try
          {
              // The body is the whole context formatted by the mailFormat format. This must
              // succeed before any attachment is examined or any mail is sent.
              FormatElement packer = context.getFormat("mailFormat");
              content = (String) packer.format(context);
              retCode = 0;
          }
          catch (Exception e)
          {
              context.setValueAt("CTEException",
                                 new TranFailException("SendMailAction100",
                  "SendMailAction.execute()",
                  "bad packer." + e.getMessage(),
                  CTEConstance.getThrowableStackMsg(e)));
              return -1;
          }



            //发送消息
            try
            {

                Vector attFiles = null;
                // Attachment paths use the same ";" splitting, but each segment is trimmed. A null
                // or empty filePath leaves attFiles null.
                if(filePath != null && !filePath.equals(""))
                {
                    // 附件路径以";"分隔，每个文件必须存在
                    String filePath2 = (String) filePath;
                    attFiles = new Vector(1);
                    filePath2.trim();
                    int nIdx = filePath2.indexOf(";");
                    if (-1 != nIdx) {
                      while (-1 != nIdx) {
                        String file = filePath2.substring(0, nIdx);
                        file = file.trim();
                        //跳过空字符串
                        if (file.equals("") || file.equals(";")) {
                          filePath2 = filePath2.substring(nIdx + 1);
                          nIdx = filePath2.indexOf(";");
                        }
                        else {
                          // Each segment that is followed by a ";" must exist on disk; otherwise
                          // the method returns 5 at once, before anything is sent.
                          File f = new File(file);
                          if (!f.exists()) {
                            context.setValueAt("CTEException",
                                new TranFailException("SendMailAction005",
                                                      "SendMailAction.execute()",
                                                      "file missed:" + file,
                                                      null));
                            return 5;
                          }
                          attFiles.add(file);
                          filePath2.trim();
                          filePath2 = filePath2.substring(nIdx + 1);
                          filePath2.trim();
                          nIdx = filePath2.indexOf(";");
                        }
                      }
                    } //end of if(-1!=nIdx)
                    // The trimmed final segment is added when it is longer than two characters. It
                    // goes through no File.exists check.
                    filePath2 = filePath2.trim();
                    if (filePath2.length() > 2) {
                      attFiles.add(filePath2);
                    }
                }



                // hostType为"1"时使用认证方式发送
                if(hostType.trim().equals("1"))
                    retCode = service.authSend(smtpHost,userName,password,mailFrom,mailToList,mailccList,mailbccList,subject,content,attFiles);
                else
                    retCode = service.send(smtpHost,mailFrom,mailToList,mailccList,mailbccList,subject,content,attFiles);
            }
            catch(Exception e)
            {
                context.setValueAt("CTEException",
                                   new TranFailException("SendMailAction200",
                    "SendMailAction.execute()",
                    "send mail error." + e.getMessage(),
                    CTEConstance.getThrowableStackMsg(e)));
                return -2;
            }

            // A non-zero service result is returned unchanged, and its exception code is built by
            // appending the number: for example, 3 becomes "SendMailAction003" and 12 becomes
            // "SendMailAction0012".
            if(retCode!=0)
            {
                context.setValueAt("CTEException",
                                   new TranFailException("SendMailAction00" + retCode,
                                                         "SendMailAction.execute()",
                    "send mail error.",
                    null));
            }
            return retCode;
        } catch (Exception e)
        {
            //unexpected internal error
            context.setValueAt("CTEException",
                               new TranFailException("SendMailAction010",
                                                     "SendMailAction.execute()",
                    "send mail error." + e.getMessage(),
                                                     CTEConstance.getThrowableStackMsg(e)));
            Trace.trace("->SENDMAILOPSTEP", "H", "E",
                        Configs.getTID(), e);
            return 10;
        }
    }
    /**
     * Action的打印接口，可以用于显示流程跟踪的跟踪信息。
     * 返回信息的格式为：
     * <actionName>
     */
    public String toString() {
        // This produces the action name in angle brackets; for example, an action named sendMail
        // gives "<sendMail>".
        String s = "<" + getName();

        s += ">";
        return s;
    }
}
