/*
 * Submits a message held in the context to a message queue through the "transactionSwitch"
 * service. Expiry, persistence and priority come from optional parameters that default to -1, 2
 * and -1. The message is read from the item named by packMsgGetFrom and the resource ID from the
 * item named by MQID. After submission the elapsed time is recorded with
 * CTEConstance.appendMCData, and MessageID and resourceId are written back. The result is 0 on
 * success and -1 on failure.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;
import com.obmerex.cte.services.mq.TransactionInfo;
import com.obmerex.cte.services.mq.TransactionSwitchService;

/**
 * 将数据域里的报文数据提交到消息队列中
 * <p>
 * <l> msgExpirty 超时时间 (默认：不限制 -1） </>
 * <l> msgPersitent 持久性 （默认：持久 2 ）</>
 * <l> msgPriority 优先级 （默认：不限制 -1）</>
 * <l> packMsgGetFrom 存放报文数据的数据项</>
 * </p>
 * 
 */
public class TransactionSubmitAction extends CTEAction

{
	/**
	 * 针对传入的Context进行实质的运算.
	 * 
	 * @param context
	 *            Context
	 * @throws Exception
	 *             Exception
	 * @return int
	 */
	public int execute(Context context) throws Exception
	{
		int msgExpirty = -1;
		int msgPersitent = 2;
		int msgPriority = -1;
		try
		{
			// Each setting is parsed in its own try, so one missing or non-numeric value falls
			// back to its default without affecting the other two.
			try
			{
				msgExpirty = new Integer((String) this.getParams().getValueAt(
						"msgExpirty")).intValue();
			}
			catch (Exception ce)
			{
				// do nothing, use the default value
			}

			try
			{
				msgPersitent = new Integer((String) this.getParams().getValueAt(
						"msgPersitent")).intValue();
			}
			catch (Exception ce)
			{
				// do nothing, use the default value
			}

			try
			{
				msgPriority = new Integer((String) this.getParams().getValueAt(
						"msgPriority")).intValue();
			}
			catch (Exception ce)
			{
				// do nothing, use the default value
			}

			String dataName = (String) this.getParams()
					.getValueAt("packMsgGetFrom");

			String message = (String) context.getValueAt(dataName);

			TransactionSwitchService service = (TransactionSwitchService) context
					.getService("transactionSwitch");
			TransactionInfo tranInfo = new TransactionInfo();
			tranInfo.setMessage(message);
			tranInfo.setResourceID(this.getMQResourceId(context));
			tranInfo.setMsgExpirty(msgExpirty);
			tranInfo.setMsgPersitent(msgPersitent);
			tranInfo.setMsgPriority(msgPriority);
			// Only submitTransaction is timed: a call taking 12 ms records the value "12" and a
			// label with this action's name.
			long curTime = System.currentTimeMillis();
			service.submitTransaction(tranInfo);
			long intvl = System.currentTimeMillis() - curTime;

			CTEConstance.appendMCData("hsmqsrv", "",
					context, 
					"MQ通讯[" + this.getName() + "]耗时：" + String.valueOf(intvl) + "(ms)",
					String.valueOf(intvl));

			// The ID is taken from tranInfo after submitTransaction returns, then stored as a byte
			// array under MessageID.
			byte[] messageID = tranInfo.getMessageID();

			context.setValueAt("MessageID",messageID);
			context.setValueAt("resourceId", tranInfo.getResourceID());

			return 0;
		}

		catch (TranFailException ee)
		{
			// A TranFailException is stored as is; any other exception is wrapped with code
			// TransactionSubmitAction001.
			context.setValueAt("CTEException", ee);
			return -1;
		}
		catch (Exception e)
		{
			context.setValueAt("CTEException", new TranFailException(
					"TransactionSubmitAction001",
					"TransactionSubmitAction.execute()", e.getMessage(), 
					CTEConstance.getExceptionStackMsg(e),
					(String) context.getValueAt((String) Configs.getSettings()
							.getValueAt("CTPKey.international"))));
			return -1;
		}
	}

	/**
	 * 用来获得MQ的ID参数
	 * 
	 * @param context
	 *            Context
	 * @return MQ的ID参数
	 */
	private String getMQResourceId(Context context)
	{
		String id = null;
		try
		{
			// If reading MQID or the context item throws, "-1" is returned; a lookup that returns
			// null yields null.
			id = (String) context
					.getValueAt((String) this.getParams().getValueAt("MQID"));

		}
		catch (Exception ke)
		{
			id = "-1";
		}
		return id;
	}

}
