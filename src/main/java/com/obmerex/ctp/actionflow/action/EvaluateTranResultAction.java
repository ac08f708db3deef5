/*
 * Decides whether a transaction succeeded from two context values, the host return code
 * hostRetCode and the gateway return code GWRetCode. Success, returning 0, needs both codes
 * present and both parsing to 0; every other case records a CTEException and returns -1.
 */
package com.obmerex.ctp.actionflow.action;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.CTEConstance;
import com.obmerex.cte.base.CTEException;
import com.obmerex.cte.base.Configs;
import com.obmerex.cte.base.Context;
import com.obmerex.cte.base.TranFailException;

public class EvaluateTranResultAction extends CTEAction {

	/**
	 * 构造函数
	 */
	public EvaluateTranResultAction() {
		super();
	}

	public int execute(Context context) throws Exception {
		try {
			String tranResult = (String) context.getValueAt("hostRetCode");
			String gwRetCode = (String) context.getValueAt("GWRetCode");

			// With neither code present, the failure is reported as a network error in receiving
			// the reply.
			if (gwRetCode == null || gwRetCode.trim().length() == 0) {
				if (tranResult == null || tranResult.trim().length() == 0) {

					context.setValueAt("CTEException", new TranFailException("EvaluateTranResultAction001", "ReceiveTranInfoAction.execute()", "网络异常，接收数据包失败！",
							"",
							(String) context.getValueAt( (String) Configs.getSettings().getValueAt("CTPKey.international"))));
					return -1;
				}
			}

			if (tranResult != null && tranResult.trim().length() != 0) {

				// 判断主机返回码是否是数字
				if (gwRetCode != null && gwRetCode.trim().length() != 0) {
					int gwCode = 0, tranCode = 0;
					try {
						gwCode = new Integer(gwRetCode).intValue();
						tranCode = new Integer(tranResult).intValue();
						if (tranCode != 0) {
							context.setValueAt("CTEException", new TranFailException(tranResult, "ReceiveTranInfoAction.execute()", "主机错,主机返回错误码为："
									+ tranResult, "",
									(String) context.getValueAt( (String) Configs.getSettings().getValueAt("CTPKey.international"))));
							return -1;
						}
						if (gwCode != 0) {
							context.setValueAt("CTEException", new TranFailException(gwRetCode, "ReceiveTranInfoAction.execute()", "交易网关错,交易网返回错误码为：" + gwRetCode, "",
									(String) context.getValueAt( (String) Configs.getSettings().getValueAt("CTPKey.international"))));
							return -1;
						}
					} catch (CTEException e) {
						context.setValueAt("CTEException", e);
						return -1;
					}
				} else {
					context.setValueAt("CTEException", new TranFailException(tranResult, "ReceiveTranInfoAction.execute()", "主机错,主机返回错误码为：" + tranResult, "",
							(String) context.getValueAt( (String) Configs.getSettings().getValueAt("CTPKey.international"))));
					return -1;
				}
			} else {
				context.setValueAt("CTEException", new TranFailException(gwRetCode, "ReceiveTranInfoAction.execute()", "交易网关错,交易网返回错误码为：" + gwRetCode, "",
						(String) context.getValueAt( (String) Configs.getSettings().getValueAt("CTPKey.international"))));
				return -1;
			}

			return 0;

		} catch (Exception ex) {

			context.setValueAt("CTEException", new TranFailException("EvaluateTranResultAction002", "ReceiveTranInfoAction.execute()", "system error！Exception "
					+ ex.getMessage(), CTEConstance.getExceptionStackMsg(ex), (String) context.getValueAt( (String) Configs.getSettings().getValueAt("CTPKey.international"))));

			return -1;
		}
	}

}
