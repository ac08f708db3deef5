package com.obmerex.ctp.portal.actionflow;

import com.obmerex.cte.base.CTEAction;
import com.obmerex.cte.base.Context;

/**
 * 创建新客户,该类需子站点自行拓展实现
 */
public class PortalCreateCustomer extends CTEAction {
  /**
   * Does nothing. execute always returns 0, so the flow carries on.
   */
  public PortalCreateCustomer() {
  }

  /**
   * @param ctx 上下文
   * @return int 固定返回0
   * @exception Exception
   */
  public int execute(Context ctx) throws Exception {
    //请订制开发
    return 0;
  }
}
